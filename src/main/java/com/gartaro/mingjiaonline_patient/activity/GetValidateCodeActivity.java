/*
 * Runs the SMS-code step before registration or password recovery, with the flow chosen by the
 * COME_FROM extra: "RegisterActivity" gives type "1", and anything else gives type "2". Send
 * requests a code for the entered number on a pool thread, and a success reply starts a 100-second
 * countdown that keeps the send button disabled. Confirm sends the number, the code and the type
 * for checking, with a 15-second TIME_OUT queued on handler. On a pass, handler opens
 * RegisterActivity or FindPasswordActivity with the number in the "username" extra and closes this
 * screen.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.ScreenUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

public class GetValidateCodeActivity extends BaseActivity {

	private static final String tag = "GetValidateCodeActivity";
	/**
	 * Intent extra key naming the screen that launched this one; loadViewLayout reads it, and
	 * setListener and handler branch on it.
	 */
	public static final String COME_FROM = "come_from";
	private String comefrom_ui;
	private Context mContext;
	private String type;
	public static final int TIME_OUT = 6;
	public static final int getValidateCode_pass = 10;
	public static final int getValidateCode_pass_FAIL = 11;
	public static final int getValidateCode_ok = 21;
	public static final int getValidateCode_fail = 22;
	private EditText mUserName;
	private EditText rgs_sms_edit;
	private Button mRegister, bt_back, mSmsSendButton;
	private String userName,mRecetiveSMS;
	private TextView tv_titile;
	private Toast mToast;

	private Dialog mDialog;

	private TimeCount time;

	/**
	 * Drives the resend button: each tick greys out and disables it and shows the whole seconds
	 * left, and the finish restores the normal look and makes it clickable again.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 如果计时器正常结束，则执行此代码
			mSmsSendButton
					.setBackgroundResource(R.drawable.btn_style_register_sms_send);
			mSmsSendButton.setText("重新发送验证");
			mSmsSendButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mSmsSendButton
					.setBackgroundResource(R.drawable.btn_style_register_sms_gray);
			mSmsSendButton.setClickable(false);
			// Integer division truncates, so 99500 ms left shows as 99.
			mSmsSendButton.setText("重发(" + millisUntilFinished / 1000 + ")");
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_validatecode);
		mContext = this;
		comefrom_ui = getIntent().getStringExtra(COME_FROM);
	}
	
	protected void authValidateCode() {		
		// This is queued before the worker starts. If no other message arrives within 15 s,
		// handler shows the timeout toast; any earlier reply removes it.
		handler.sendEmptyMessageDelayed(TIME_OUT, 15 * 1000);
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				NetTool.getInstance().ValidateCode(userName, mRecetiveSMS,type,"patient",handler);
			}
		});		
	}

	@Override
	protected void findViewById() {
		tv_titile = (TextView) findViewById(R.id.tv_titile);
		mRegister = (Button) findViewById(R.id.btn_register_sure);
		bt_back = (Button) findViewById(R.id.bt_back);
		mSmsSendButton = (Button) findViewById(R.id.sms_send);
		mUserName = (EditText) findViewById(R.id.login_user_edit);
		rgs_sms_edit = (EditText) findViewById(R.id.rgs_sms_edit);
	}

	@Override
	protected void setListener() {
		// Needs the COME_FROM extra, and only the exact string "RegisterActivity" selects the
		// registration title and type "1".
		if(comefrom_ui.equals("RegisterActivity")){
			tv_titile.setText("注册");
			type="1";
			}
		else{
			tv_titile.setText("找回密码");
			type="2";
		}

		mSmsSendButton.setOnClickListener(mOnClickListener);
		mRegister.setOnClickListener(mOnClickListener);
		bt_back.setOnClickListener(mOnClickListener);

	}

	@Override
	protected void processLogic() {

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;			

			case R.id.sms_send:
				hideInputKeyboard();

				userName = mUserName.getText().toString().trim();
				if (TextUtils.isEmpty(userName)) {
					showToast("请输入电话号码");
					return;
				}

				if (!CommonUtils.isMobileNO(userName)) {
					showToast("请输入正确的电话号码!");
					return;
				}
				// Unlike authValidateCode, this request queues no TIME_OUT message.
				ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						try {
							NetTool.getInstance().getValidateCode(userName,type,handler);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				});			

				break;
			
			
				//验证验证码
			case R.id.btn_register_sure:
				
				mRecetiveSMS=rgs_sms_edit.getText().toString().trim();
				
				// Only emptiness is checked here; whether the code matches is decided by the
				// ValidateCode call in authValidateCode.
				if (TextUtils.isEmpty(mRecetiveSMS)) {
					showToast("请输入验证码");
					return;
				}	
				
					authValidateCode();
				
				break;
			default:
				break;
			}

		}

	};

	public Dialog creatRequestDialog(Context context, String tip) {
		Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_layout);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog takes 60% of the screen width, e.g. 648 px on a screen 1080 px wide; a null
		// or empty tip falls back to the sending_request string.
		lp.width = (int) (0.6 * ScreenUtil.getInStance(this).getWidth());
		TextView titleTxtv = (TextView) dialog.findViewById(R.id.tvLoad);
		if (tip == null || tip.length() == 0) {
			titleTxtv.setText(R.string.sending_request);
		} else {
			titleTxtv.setText(tip);
		}
		return dialog;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply other than the timeout cancels the pending 15-second TIME_OUT queued by
			// authValidateCode.
			if (msg.what != TIME_OUT) {
				handler.removeMessages(TIME_OUT);
			}
			switch (msg.what) {
			case getValidateCode_ok:				
				showToast((String) msg.obj);
				// Each successful send builds a new timer of 100000 ms with 1000 ms steps, so the
				// button counts down from about 100 seconds.
				time = new TimeCount(100000, 1000);
				time.start();
				break;

			case getValidateCode_fail:
				showToast((String) msg.obj);
				break;

			case getValidateCode_pass:
				dissMissWaitDialog();  
				Intent regisetIntent=new Intent();
				
				regisetIntent.putExtra("username",userName);
				// The next screen is picked by the launching screen's name and receives the
				// verified number as "username", which FindPasswordActivity shows in its locked
				// field.
				if(comefrom_ui.equals("RegisterActivity"))
				regisetIntent.setClass(mContext, RegisterActivity.class);
				else if(comefrom_ui.equals("FindPasswordActivity"))
				regisetIntent.setClass(mContext, FindPasswordActivity.class);
				startActivity(regisetIntent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				// Finishing takes this screen off the back stack, so pressing back from the next
				// screen skips it.
				finish();
				
				break;
				
			case getValidateCode_pass_FAIL:
				dissMissWaitDialog(); 
				Toast.makeText(mContext, (String) msg.obj,Toast.LENGTH_SHORT).show();
				break;
				
			case TIME_OUT:
				showToast("网络超时,请稍后重试!");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 隐藏软盘
	 */
	public void hideInputKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showToast(String content) {
		if (mToast != null) {
			mToast.cancel();
		}

		mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the countdown so no tick or finish callback touches the button after the
		// activity is destroyed.
		if (time != null) {
			time.cancel();
		}
		super.onDestroy();
	}

	private void dissMissWaitDialog() {
		// Does nothing when no dialog exists or it is already hidden.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

}
