/*
 * Lets a patient create a health record: they pick one of two record types, enter a note and
 * attach one to six pictures, then submit. Submitting has two background stages. uploadingMypics
 * first sends the adapter's picture paths. When mhandler gets the upload-success message with the
 * returned URL list, createHealthRecord sends the account ID, type code, note and URLs. NetTool
 * reports each stage back as a message code from the constants below. The handler closes the
 * waiting dialog and either finishes with a result or makes the submit button clickable again.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.gartaro.mingjiaonline_patient.Adapter.PatientChoosePicsGridAdapter;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

//创建健康档案界面
public class CreateHealthFilesActivity extends BaseActivity {
	/**
	 * Request code for the image picker. The public ints are the message codes that mhandler
	 * switches on, and delete_IMAGE is also the request code for the photo viewer.
	 */
	private static final int REQUEST_IMAGE = 2;
	public static final int delete_IMAGE = 13;
	public static final int up_load_IMAGE_ok = 14;
	public static final int up_load_IMAGE_fail = 15;
	public static final int creat_ok = 16;
	public static final int creat_fail = 17;
	public static final int up_load_IMAGE_exception = 18;
	public static final int Exception = 22;
	public static final int TIME_OUT = 99;
	private OptionsPickerView mPickerView;
	private TextView mDocumentTypeSelected;
	private EditText patient_desc_edit;
	private Button btn_sure;
	/**
	 * Captured on the UI thread when the user submits, and read later by the background creation
	 * task.
	 */
	private String desc;
	private PatientChoosePicsGridAdapter adapter;
	private Context mContext;
	/**
	 * Stays null until the picker first returns a result. Each new result replaces the whole list.
	 */
	private ArrayList<String> mSelectPath;// 选择后的图片地址
	private RelativeLayout mTypeSelector;
	private MyGridView mChooseGridview;
	private RelativeLayout mSelectButtom;
	private String[] imagePaths; // 看大图需要传的字符串数组
	/**
	 * Replaced by the list carried in the upload-success message, then passed to the creation
	 * call.
	 */
	private List<String> uploadpics_url = new ArrayList<String>();
	private Toast mToast;
	private Button bt_back;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_create_health);
		mContext = this;
	}

	// 创建健康档案订单
	protected void createHealthRecord() {
		// The type code is "1" when the shown text equals the first picker entry and "2"
		// otherwise. The outcome reaches mhandler as creat_ok or creat_fail.
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				try {
					NetTool.getInstance().addHealthRecord(
							MyApplication.getInstance().accountID,
							mDocumentTypeSelected.getText().equals("门诊记录") ? "1"
									: "2", desc, uploadpics_url, mhandler,
							mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	// 上传图片
	protected void uploadingMypics() {
		showWaiting("正在提交...");
		// Schedules a timeout 20 * 1000 = 20000 ms from now. It is removed as soon as any other
		// message reaches mhandler.
		mhandler.sendEmptyMessageDelayed(TIME_OUT, 20 * 1000);
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				try {
					NetTool.getInstance().uploadMultiplePicPath(mhandler,
							adapter.getPicList(), mContext);
				} catch (Exception e) {
					// An exception here is only printed, so the pending TIME_OUT is what later
					// closes the dialog and re-enables the button.
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	protected void findViewById() {
		mTypeSelector = (RelativeLayout) findViewById(R.id.rl_document_type_selector);
		patient_desc_edit = (EditText) findViewById(R.id.patient_desc_edit);
		bt_back = (Button) findViewById(R.id.bt_back);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		mDocumentTypeSelected = (TextView) findViewById(R.id.tv_document_type_selected);
		mChooseGridview = (MyGridView) findViewById(R.id.choose_pics_grid);

	}

	@Override
	protected void setListener() {
		mTypeSelector.setOnClickListener(mOnClickListener);
		btn_sure.setOnClickListener(mOnClickListener);
		bt_back.setOnClickListener(mOnClickListener);
	}

	/**
	 * One listener is shared by the type row, the submit button and the back button, and it
	 * dispatches on the view ID.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_document_type_selector:
				mPickerView.show();
				break;
			case R.id.btn_sure:
				// The checks run in order: type, then note, then at least one picture. A failed
				// check shows a toast and leaves the button clickable.
				if (TextUtils.isEmpty(mDocumentTypeSelected.getText())) {
					showToast("请选择一个类型");
					return;
				} else {
					desc = patient_desc_edit.getText().toString().trim();
					if (TextUtils.isEmpty(desc)) {
						showToast("请输入备注信息!");
						return;
					}
					if (adapter.getPicList().size() > 0) {
						// The button stays disabled until an upload failure, a creation failure,
						// an error or the timeout turns it back on.
						btn_sure.setClickable(false);
						uploadingMypics();
					} else {
						showToast("请上传至少一张图片!");
					}
				}
				break;
			case R.id.bt_back:
				finish();
				break;
			default:
				break;
			}

		}

	};

	@Override
	protected void processLogic() {
		// 选择框
		final ArrayList<String> dataList = new ArrayList<String>();
		dataList.add("门诊记录");
		dataList.add("体检报告");
		mPickerView = new OptionsPickerView(CreateHealthFilesActivity.this);
		mPickerView.setTitle("选择类型");
		mPickerView.setPicker(dataList);
		// Starts the wheel on index 1. The text view stays empty until the select listener fires,
		// so the type check still applies.
		mPickerView.setSelectOptions(1);
		mPickerView.setCyclic(false);
		mPickerView
				.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2,
							int option3) {
						// options1 indexes dataList, so 0 gives the outpatient entry and 1 gives
						// the checkup entry.
						mDocumentTypeSelected.setText(dataList.get(options1));
					}
				});

		mChooseGridview.setNumColumns(4);
		adapter = new PatientChoosePicsGridAdapter(mContext);
		adapter.clearData();
		mChooseGridview.setAdapter(adapter);
		mChooseGridview.setOnItemClickListener(new GridOnItemClickListner());
	}

	private class GridOnItemClickListner implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 隐藏键盘
			hideInputKeyboard();
			Log.e("zuihouyige", "lastone");
			// The last cell of the grid acts as the add button. For example, with a count of 4,
			// position 3 opens the picker and positions 0 to 2 open the viewer.
			if (position + 1 == parent.getAdapter().getCount()) {
				// This cap matches the EXTRA_SELECT_COUNT of 6 passed to the picker.
				if (adapter.getPicList().size() >= 6) {
					showToast("最多只能上传6张图片");
				} else {
					// 打开图片选择器
					Intent intent = new Intent(mContext,
							MultiImageSelectorActivity.class);
					// 是否显示调用相机拍照
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA,
							true);
					// 最大图片选择数量
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT,
							6);
					// 设置模式为多选
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE,
							MultiImageSelectorActivity.MODE_MULTI);
					// 默认选择
					if (mSelectPath != null && mSelectPath.size() > 0) {
						// Passes the earlier choice so the picker reopens with those images
						// ticked. Its result then replaces that choice rather than adding to it.
						intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST,
								mSelectPath);
					}
					startActivityForResult(intent, REQUEST_IMAGE);
				}
			} else {
				// Uses position as an index into mSelectPath, so the picture cells must come first
				// and in the same order as that list.
				imagePaths = mSelectPath.toArray(new String[mSelectPath.size()]);
				imageBrower(position, imagePaths);// 跳去看大图
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 相册选择返回
			case REQUEST_IMAGE:
				// The returned list becomes the adapter's list and also the default selection for
				// the next picker launch.
				mSelectPath = data
						.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
				adapter.setPicList(mSelectPath);
				adapter.notifyDataSetChanged();
				break;
			case delete_IMAGE:
				adapter.notifyDataSetChanged();
				break;
			}
		} else {
			// 看大图返回
			if (requestCode == delete_IMAGE) {
				// When the viewer returns, the grid is redrawn whether or not the result is
				// RESULT_OK.
				adapter.notifyDataSetChanged();
			}
		}
	}

	// 看大图
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(mContext, PhotoViewActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivityForResult(intent, delete_IMAGE);
	}

	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			// A real result clears the pending timeout. The TIME_OUT message itself dismisses the
			// waiting dialog and gives the button back.
			if (msg.what != TIME_OUT)
				mhandler.removeMessages(TIME_OUT);
			// Closes the waiting dialog for every message, including TIME_OUT.
			DisWaiting();
			switch (msg.what) {
			// 创建健康档案订单
			case creat_ok:
				showToast("创建成功!");
				// The 1200 ms delay keeps the success toast visible before finishing. The result
				// carries the same "1"/"2" code that was sent.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = getIntent();
						intent.putExtra("type", mDocumentTypeSelected.getText()
								.equals("门诊记录") ? "1" : "2");
						setResult(RESULT_OK, intent);
						finish();
					}
				}, 1200);
				break;
			case creat_fail:
				DisWaiting();
				btn_sure.setClickable(true);
				break;
			// 上传图片成功
			case up_load_IMAGE_ok:
				// Unchecked cast of the URL list produced by the upload call.
				uploadpics_url = (List<String>) msg.obj;
				// Creation starts only when at least one URL came back.
				if (uploadpics_url.size() > 0)
					createHealthRecord();
				break;
			case up_load_IMAGE_fail:
				DisWaiting();
				btn_sure.setClickable(true);
				showToast((String) msg.obj);
				break;
			// 出现异常
			case up_load_IMAGE_exception:
			case Exception:
				DisWaiting();
				btn_sure.setClickable(true);
				Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
				break;
			// Reached only when no other message arrived within the 20 seconds.
			case TIME_OUT:
				btn_sure.setClickable(true);
				showToast("请求超时,请稍后重试...");
				break;
			default:
				break;
			}
		}
	};

	/** 隐藏键盘 */
	public void hideInputKeyboard() {
		// 没有获得焦点的控件时无需隐藏
		View focus = this.getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from.
		if (focus == null) {
			return;
		}
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(focus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

	}

	private void showToast(String content) {
		// Cancels the previous toast so that a new message replaces it instead of queuing behind
		// it.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
}
