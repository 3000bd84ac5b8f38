/*
 * Shows the patient's linked medical cases in a swipe list and lets each case be unbound by
 * swiping to a delete item. Loading and unbinding run as ThreadPoolManager tasks that call NetTool
 * with handler. Each result comes back to handler on the main thread, which updates the list or
 * adapter and the empty-state view. A case bound on another screen arrives through onNewIntent and
 * is appended to the list. Any change sets ischange, so leaving with back reports RESULT_OK to the
 * calling screen.
 */
package com.gartaro.mingjiaonline_patient.activity.caseinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.gartaro.mingjiaonline_patient.Adapter.MyCaseInfoAdapter;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.BaseActivity;
import com.gartaro.mingjiaonline_patient.db.bean.CaseInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 我关联的病历列表
 */
public class MyCaseActivity extends BaseActivity {
	/**
	 * Set in loadViewLayout; the handler, the menu creator and the network calls all use it.
	 */
	private Context mContext;
	private Button bt_back;// 返回
	private ImageView tv_plus;
	private RelativeLayout srl;
	private List<CaseInfo> mCaseLists = new ArrayList<CaseInfo>();
	private MyCaseInfoAdapter adapter;

	private CaseInfo bindedCase;
	private SwipeMenuListView cardlist_listview;
	/**
	 * Set once the list has changed through an unbind or a newly bound case; onBackPressed reads
	 * it to choose the result code.
	 */
	private boolean ischange;
	/**
	 * Message codes that handleMessage switches on; every code in this class must have a distinct
	 * value.
	 */
	public static final int get_data_ok = 7;// 读取数据
	public static final int get_data_null = 8;// 没有读取到数据
	public static final int get_data_fail = 9;// 读取有异常

	public static final int unbindMedical_ok = 10;// 解绑病历成功
	public static final int unbindMedical_fail = 11;// 解绑病历没有成功，错误信息

	public static final int TIME_OUT = 6;// 超时
	public static final int Exception = 13;// 服务器数据异常
	private RelativeLayout no_data_rl;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply of any other kind cancels the pending 15 s timeout that unbindMedical
			// posted, so "超时了" is not shown after an answer has arrived.
			if (msg.what != TIME_OUT) {
				handler.removeMessages(TIME_OUT);
			}
			// Runs for every code, including TIME_OUT, so the waiting dialog closes whichever
			// message comes first.
			DissSystemWaiting();
			switch (msg.what) {
			case get_data_ok:// 成功
				no_data_rl.setVisibility(View.GONE);
				// The loaded list replaces mCaseLists, and the adapter is rebuilt on it.
				// Swipe-menu positions index into mCaseLists.
				mCaseLists = (List<CaseInfo>) msg.obj;
				adapter = new MyCaseInfoAdapter(mContext, mCaseLists);
				cardlist_listview.setAdapter(adapter);
				break;
			case get_data_fail:// 获取数据服务器异常
				Toast.makeText(mContext, R.string.net_is_busy, Toast.LENGTH_SHORT).show();
				break;
			case get_data_null:// 没有数据或者是没有网络
				no_data_rl.setVisibility(View.VISIBLE);
				break;
			case unbindMedical_ok:// 解绑病历成功
				String unbindId = (String) msg.obj;
				// Every entry whose medical id equals the unbound id is removed, not only the
				// first. The empty-state view is shown once no entries are left.
				Iterator<CaseInfo> ites = adapter.lists.iterator();
				while (ites.hasNext()) {
					CaseInfo caseInfo = ites.next();
					if (caseInfo.getMedicalid().equals(unbindId)) {
						ites.remove();
					}
				}
				adapter.notifyDataSetChanged();
				if (adapter.lists.size() == 0) {
					no_data_rl.setVisibility(View.VISIBLE);
				}
				// Makes onBackPressed return RESULT_OK so the caller knows the list differs from
				// before.
				ischange = true;
				break;
			case unbindMedical_fail:// 解绑失败
				String msgerror = (String) msg.obj;
				Toast.makeText(mContext, msgerror, Toast.LENGTH_SHORT).show();
				break;
			case Exception:// 返回异常
				Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
				break;
			case TIME_OUT:
				Toast.makeText(mContext, "超时了", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				onBackPressed();
				break;
			case R.id.iv_plus:
				Intent searchCaseIntent = new Intent();
				searchCaseIntent.setClass(mContext, SearchMyCaseInfoActivity.class);
				startActivity(searchCaseIntent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void loadViewLayout() {
		mContext = this;
		setContentView(R.layout.activity_my_caseinfo_list);
	}

	@Override
	protected void findViewById() {

		bt_back = (Button) findViewById(R.id.bt_back);
		cardlist_listview = (SwipeMenuListView) findViewById(R.id.cardlist_listview);
		tv_plus = (ImageView) findViewById(R.id.iv_plus);
		srl = (RelativeLayout) findViewById(R.id.srl);
		no_data_rl = (RelativeLayout) findViewById(R.id.no_data_rl);
	}

	@Override
	protected void setListener() {
		bt_back.setOnClickListener(mOnClickListener);
		tv_plus.setOnClickListener(mOnClickListener);
		cardlist_listview.setMenuCreator(creator);
		cardlist_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		cardlist_listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The tapped row's position picks the case to unbind. The menu has only the delete
				// item, so index is not checked.
				unbindMedical(mCaseLists.get(position));
			}
		});
	}

	private void unbindMedical(final CaseInfo caseInfo) {
		showSystemWaiting("正在解绑");
		// If no reply reaches handler within 15000 ms, TIME_OUT shows the toast and closes the
		// dialog. Any earlier reply removes this message first.
		handler.sendEmptyMessageDelayed(TIME_OUT, 15000);
		ThreadPoolManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				// Runs on a pool thread. NetTool reports the outcome through handler codes such as
				// unbindMedical_ok or unbindMedical_fail.
				NetTool.getInstance().unbindMedical(MyApplication.getInstance().accountID, caseInfo.getMedicalid(), handler, mContext);
			}
		});
	}

	@Override
	protected void processLogic() {
		getDatasFromNet();
	}

	/**
	 * No timeout message is posted for loading. An exception thrown by the call is only printed
	 * and sends nothing to handler, so the list stays as it is.
	 */
	public void getDatasFromNet() {
		ThreadPoolManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				try {
					NetTool.getInstance().getMycaseInfo(MyApplication.getInstance().accountID, handler, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A case that arrives before the list has loaded starts a new adapter on mCaseLists.
		// Otherwise the case is appended to the existing adapter's list.
		bindedCase = intent.getParcelableExtra("bindedcase");
		if(bindedCase!=null){
			if(adapter==null){
				mCaseLists.add(bindedCase);
				adapter = new MyCaseInfoAdapter(mContext, mCaseLists);
				cardlist_listview.setAdapter(adapter);
			}else{
				adapter.lists.add(bindedCase);
				adapter.notifyDataSetChanged();
			}
			ischange = true;
		}
		// Runs even when the intent holds no case, so the empty-state view is hidden either way.
		no_data_rl.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (ischange) {
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	// 创建侧滑删除菜单
	SwipeMenuCreator creator = new SwipeMenuCreator() {

		@Override
		public void create(SwipeMenu menu) {
			SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
			deleteItem.setIcon(R.drawable.delete_case);
			deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
			// 105 dp becomes 210 px on a screen with density 2.0.
			deleteItem.setWidth(dp2px(105));
			deleteItem.setTitle("删除");
			deleteItem.setTitleSize(17);
			deleteItem.setTitleColor(Color.WHITE);
			menu.addMenuItem(deleteItem);
		}
	};

	/**
	 * applyDimension multiplies dp by the display density. The cast drops any fraction, so 105 dp
	 * at density 1.5 gives 157 px, not 157.5.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
}
