/*
 * Lets the user look up their medical cases by a typed record number and open a result on the
 * case-binding screen. Pressing the keyboard's search action clears the list and calls
 * searchCaseViaMedicalno, which shows a waiting dialog, saves the text in keyword and runs the
 * request on a pool thread. NetTool reports back through mHandler on the UI thread with one of the
 * four message codes, and the handler fills mDataList, which mAdapter shares. processLogic must
 * run before any search or text change, because it creates that list and adapter. Tapping a
 * result, or the reload button on the placeholder, starts BindCasenfoActivity with the case or the
 * typed number.
 */
package com.gartaro.mingjiaonline_patient.activity.caseinfo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.Adapter.SearchCaseAdapter;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.BaseActivity;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.db.bean.CaseInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

public class SearchMyCaseInfoActivity extends BaseActivity implements TextWatcher,View.OnClickListener {
	private SearchCaseAdapter mAdapter;
	private EditText mEtInput;
	private TextView mTvCancel;
	private ImageView iv_no_found;
	private RelativeLayout mNetErrorContainer;
	private TextView mReloadSure;
	private InputMethodManager mImm;
	private Toast mToast;
	private Context mContext;
	private ListView mLvDoctor;
	private ImageView mIvClear;
	private CaseInfo mClickCase;
	private List<CaseInfo> mDataList;
	private Dialog mProgressDialog;
	private String mTaskId;
	/**
	 * Every message, whatever its code, first dismisses the waiting dialog shown by
	 * searchCaseViaMedicalno. Codes other than the four below change nothing else.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			DissSystemWaiting();
			switch (msg.what) {
			case get_data_ok:
				mNetErrorContainer.setVisibility(View.GONE);
				mLvDoctor.setVisibility(View.VISIBLE);
				@SuppressWarnings("unchecked")
				List<CaseInfo> list = (List<CaseInfo>) msg.obj;
				// A non-null list is appended rather than replacing the old rows, so callers must
				// clear mDataList first, as the search action does. A null list shows a toast and
				// empties the view.
				if (list != null) {
					mDataList.addAll(list);
					mAdapter.setKeyword(keyword);
					mAdapter.notifyDataSetChanged();
				} else {
					showToast("无医生数据");
					mDataList.clear();
					mAdapter.notifyDataSetChanged();
				}
				break;
			case get_data_fail:
				showToast((String) msg.obj);
				break;
			case Exception:
				Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
				break;
			case get_data_null:
				// An empty result reuses the error container as a "not found" panel.
				// afterTextChanged swaps its image back to no_default.
				iv_no_found.setImageResource(R.drawable.no_found);
				mNetErrorContainer.setVisibility(View.VISIBLE);
				mLvDoctor.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * These values are matched against msg.what in mHandler, so the network layer must post these
	 * codes.
	 */
	public static final int get_data_ok = 7;
	public static final int get_data_null = 8;
	public static final int get_data_fail = 9;
	public static final int Exception = 13;
	private String keyword;
	private AccountInfo user;
	private String comefrom;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_search_doctor);
		// comefrom may be null. It is passed on to BindCasenfoActivity only when non-empty.
		comefrom=getIntent().getStringExtra("comefrom");
	}

	@Override
	protected void findViewById() {
		mContext = this;
		mEtInput = (EditText) findViewById(R.id.et_search_input);
		mIvClear = (ImageView) findViewById(R.id.iv_clear);
		iv_no_found=(ImageView) findViewById(R.id.iv_no_found);
		mTvCancel = (TextView) findViewById(R.id.tv_cancel);
		mLvDoctor = (ListView) findViewById(R.id.lv_doctor_list);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		String userName=MyApplication.getInstance().userName;
        user=AccountInfoDbHelper.getInstance().getAccountInfo(userName, mContext);
		mNetErrorContainer = (RelativeLayout) findViewById(R.id.rl_net_error_container);
		mReloadSure = (TextView) findViewById(R.id.tv_reload_sure);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void setListener() {
		mEtInput.addTextChangedListener(this);
		mEtInput.setOnClickListener(this);
		mIvClear.setOnClickListener(this);
		mTvCancel.setOnClickListener(this);
		mReloadSure.setOnClickListener(this);
		// 软键盘搜索按钮的点击事件
		mEtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed. Returning false lets the EditText handle
				// other actions in its usual way.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 软键盘中搜索按钮被点击，隐藏软键盘
					if (mImm.isActive())
						mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// 判断输入框是否为空
					if (TextUtils.isEmpty(mEtInput.getText().toString())) {
						showToast("请输入病历号");
						return true;
					}
					// 先清楚原有数据
					mDataList.clear();
					searchCaseViaMedicalno();
					return true;
				}
				return false;
			}
		});
		mLvDoctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The case is read from the adapter so that it matches the row shown at that
				// position.
				mClickCase = (CaseInfo) parent.getAdapter().getItem(position);
				Intent bindmycaseintent=new Intent();
				bindmycaseintent.putExtra("CaseInfo", mClickCase);
				if (!TextUtils.isEmpty(comefrom)) {
				bindmycaseintent.putExtra("comefrom", comefrom);
				}
				bindmycaseintent.setClass(mContext, BindCasenfoActivity.class);
				startActivity(bindmycaseintent);
			}
		});
	}

    
	@Override
	protected void processLogic() {
		mDataList = new ArrayList<CaseInfo>();
		// The adapter holds this same list instance, so later changes to mDataList only need
		// notifyDataSetChanged. keyword is still null until the first search.
		mAdapter = new SearchCaseAdapter(mDataList, keyword,this);
		mLvDoctor.setAdapter(mAdapter);
	}

	@Override
	public void onClick(android.view.View v) {
		switch (v.getId()) {
		case R.id.iv_clear:
			mEtInput.setText("");
			break;
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.tv_reload_sure:
				Intent bindmycaseintent=new Intent();
				if (!TextUtils.isEmpty(comefrom)) {
				bindmycaseintent.putExtra("comefrom", comefrom);
				}
				// The raw typed number goes to the bind screen as searchNo. If the box is empty,
				// this is an empty string.
				bindmycaseintent.putExtra("searchNo", mEtInput.getText().toString());
				bindmycaseintent.setClass(mContext, BindCasenfoActivity.class);
				startActivity(bindmycaseintent);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The clear icon shows only while there is text. Emptying the box resets the placeholder
		// and drops all rows.
		if (s.length() > 0) {
			if(mIvClear.getVisibility() != View.VISIBLE){
				mIvClear.setVisibility(View.VISIBLE);
			}
		} else {
			if(mIvClear.getVisibility() != View.GONE){
				mIvClear.setVisibility(View.GONE);
			}
			iv_no_found.setImageResource(R.drawable.no_default);
			mNetErrorContainer.setVisibility(View.VISIBLE);
			mLvDoctor.setVisibility(View.GONE);
			mDataList.clear();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/** 通过病历号搜索病例 */
		private void searchCaseViaMedicalno() {
			showSystemWaiting("正在搜索...");
			// keyword changes only here, so the handler marks results with the searched text even
			// if the box is edited before they arrive.
			keyword = mEtInput.getText().toString();
			ThreadPoolManager.getInstance().addTask(new Runnable() {
				public void run() {
					NetTool.getInstance().SearchcaseInfo(MyApplication.getInstance().accountID, MyApplication.getInstance().trueName, keyword, mHandler, mContext);
				}
			});
		}

	private void showToast(String content) {
		// Cancelling the previous toast makes a new message replace it at once instead of waiting
		// in a queue.
		if(mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		mToast.show();
	}
}
