/*
 * Edits one field of the stored account, the real name or the address, chosen by the "comefrom"
 * extra. processLogic loads the account from AccountInfoDbHelper and fills the edit box. A tap on
 * tv_right starts a 15-second TIME_OUT message and queues NetTool.editUserInfo on the thread pool
 * with handler. On upload_ok the handler writes the value into the account, saves it and finishes
 * with RESULT_OK.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

public class ModifyTrueNameActvity extends BaseActivity {

	/**
	 * Message codes handled by handler; upload_ok and upload_fail use the same values, 10 and 11,
	 * as MyInfoActivity, and TIME_OUT is posted here as a delayed message.
	 */
	protected static final int TIME_OUT = 99;
	public static final int upload_ok = 10;
	public static final int upload_fail = 11;
	private EditText mEditText;
	private TextView tvRight, tv_titile;
	private Context mContext;
	private Toast mToast;
	private String comefrom, input;
	private Button btBack;
	private AccountInfo user;
	private long beginTime;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_modify_truename);
		// processLogic, onClick and the handler all call equals on this, so the launching intent
		// must carry it; any value other than "truename" selects the address case.
		comefrom = getIntent().getStringExtra("comefrom");
	}

	@Override
	protected void findViewById() {
		mContext = this;
		mEditText = (EditText) findViewById(R.id.edt_info);
		tvRight = (TextView) findViewById(R.id.tv_right);
		tv_titile = (TextView) findViewById(R.id.tv_titile);
		btBack = (Button) findViewById(R.id.bt_back);
	}

	@Override
	protected void setListener() {
		btBack.setOnClickListener(mOnClickListener);
		tvRight.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void processLogic() {
		if (comefrom.equals("truename")) {
			tv_titile.setText("修改姓名");
		} else {
			tv_titile.setText("修改地址");
		}

		// Falls back to the saved "username" preference when the application field is empty; the
		// account found is kept in user for the upload and the handler.
		String userName = MyApplication.getInstance().userName;
		if (TextUtils.isEmpty(userName)) {
			userName = SharedPreferencesUtil.getShareString(
					"username", mContext);
		}

		user = AccountInfoDbHelper.getInstance().getAccountInfo(userName,
				mContext);
		if (comefrom.equals("truename")) {
			if (!TextUtils.isEmpty(user.getTruename())) {
				mEditText.setText(user.getTruename());
				mEditText.setSelection(mEditText.getText().length());
			} else {
				mEditText.setText("");
			}
		} else {
			if (!TextUtils.isEmpty(user.getAddress())) {
				mEditText.setText(user.getAddress());
				mEditText.setSelection(mEditText.getText().length());
			} else {
				mEditText.setText("");
			}
		}

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;
			case R.id.tv_right:
				// Kept in a field because the handler stores this trimmed value on upload_ok; an
				// empty or all-space entry stops here with a prompt.
				input = mEditText.getText().toString().trim();
				if (TextUtils.isEmpty(input)) {
					if (comefrom.equals("truename")) {
						showToast("请输入姓名");
					} else {
						showToast("请输入地址");
					}
					return;
				}
				beginTime = System.currentTimeMillis();
				// Any other message reaching the handler cancels this, so the timeout toast
				// appears only if no reply comes within 15 seconds.
				handler.sendEmptyMessageDelayed(TIME_OUT, 15000);//发送消息
			ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						try {
							// 上传修改信息
							if (comefrom.equals("truename")) {
								// The name goes in the third argument and the address in the
								// sixth. The other fields are sent as empty strings.
								NetTool.getInstance().editUserInfo(
										user.getPatientid(), user.getMobile(),
										input, "", "", "", "", handler);
							} else {
								NetTool.getInstance().editUserInfo(
										user.getPatientid(), user.getMobile(),
										"", "", "", input, "", handler);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
			}
		}
	};


	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != TIME_OUT) {
				handler.removeMessages(TIME_OUT);
			}
			switch (msg.what) {
			case upload_ok:
				if (comefrom.equals("truename")) {
					user.setTruename(input);
					MyApplication.getInstance().trueName = input;
				} else {
					user.setAddress(input);
				}
				AccountInfoDbHelper.getInstance().updateAccountInfo(user,
						mContext);
				showToast("修改成功");
				// RESULT_OK makes MyInfoActivity reload the account from the database in
				// onActivityResult.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						finish();
					}
				}, 500);
				break;
			case upload_fail:
				String showstr = (String) msg.obj;
				Toast.makeText(mContext, showstr, Toast.LENGTH_SHORT).show();
				break;
			case TIME_OUT:
				Toast.makeText(mContext, "网络开小差了，请稍后重试", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Cancels the previous toast from this helper so repeated taps show only the newest; the
	 * handler's own toasts are not tracked here.
	 */
	private void showToast(String content) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		mToast.show();
	}
}
