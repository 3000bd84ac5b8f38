/*
 * Lets a user whose phone number arrives in the "username" extra set a new password. The click
 * listener checks the locked number field and both password fields, then resetPasswordSubmit shows
 * a waiting state and hands the number, password and handler to NetTool on a ThreadPoolManager
 * worker. handleMessage turns the result codes into toasts: on success it closes the screen two
 * seconds later, and on an error it stays open. userName and mPassword are fields so that the
 * worker reads the values that were validated at click time.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindPasswordActivity extends BaseActivity{

	private static final String tag = "FindPasswordActivity";
	private Context mContext;
	private Button mResetPassword,bt_back;
	private EditText mUserName, password_edit,	mEtPasswordAgain;
	private String userName, mPassword;	
	private TextView tv_titile;
	
	/**
	 * Message codes that handler understands. TIME_OUT is only referenced to clear pending
	 * messages of that code, and resetPasswordSubmit posts Exception when the network call throws.
	 */
	public static final int TIME_OUT=6;
	public static final int Exception=13;
	public static final int reset_pass_ok = 20;
	public static final int reset_pass_fail = 21;
	private Toast mToast;

	@Override
	protected void loadViewLayout() {
		mContext = this;
		setContentView(R.layout.activity_findpassword);
		
	}


	@Override
	protected void findViewById() {
		tv_titile=(TextView) findViewById(R.id.tv_titile);
		bt_back=(Button) findViewById(R.id.bt_back);
		mUserName =(EditText)findViewById(R.id.login_user_edit);
		// The number is handed over by the previous screen and locked, so the format checks in the
		// click listener validate that passed-in value.
		mUserName.setEnabled(false);
		mUserName.setText(getIntent().getStringExtra("username"));
		password_edit=(EditText)findViewById(R.id.password_edit);
		mEtPasswordAgain = (EditText) findViewById(R.id.password_edit_again);
		mResetPassword=(Button)findViewById(R.id.btn_reset_password);		
	}

	@Override
	protected void setListener() {
		tv_titile.setText("找回密码");
		bt_back.setOnClickListener(mOnClickListener);
		mResetPassword.setOnClickListener(mOnClickListener);
		
	}

	@Override
	protected void processLogic() {
		
	}
	
	
    private View.OnClickListener mOnClickListener=new View.OnClickListener(){
	     
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.bt_back:
				finish();
				break;
				
			case R.id.btn_reset_password:
									
				userName=mUserName.getText().toString().trim();
				mPassword=password_edit.getText().toString().trim();
				
				if(TextUtils.isEmpty(userName)){
					showToast("电话号码不能为空");
					return;
				}
				
				// 验证手机号码
				Pattern pMobile = Pattern.compile("^1\\d{10}$");
				Matcher matcher = pMobile.matcher(userName);
				if (!matcher.matches()) {
					showToast("请输入正确的手机号码");
					return;
				}
				

				if (TextUtils.isEmpty(mPassword)) {
					showToast("请输入新密码");
					return;
				}
				
				if (TextUtils.isEmpty(mEtPasswordAgain.getText().toString())) {
					showToast("密码不能为空");
					return;
				}

				// The second field is trimmed before comparing, matching the trimmed mPassword, so
				// trailing spaces alone don't count as a mismatch.
				if (!mPassword.equals(mEtPasswordAgain.getText().toString().trim())) {
					showToast("两次输入密码不一致");
					return;
				}		
				
				hideInputKeyboard();				
				resetPasswordSubmit();				
			
				break;
				
			case R.id.sms_send:
				hideInputKeyboard();

				userName = mUserName.getText().toString().trim();
				if (TextUtils.isEmpty(userName)) {
					showToast("请输入电话号码");
					return;
				}

				if (!CommonUtils.isMobileNO(userName)) {
					showToast("请输入正确的手机号码");
					return;
				}

				ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						try {
							NetTool.getInstance().getValidateCode(userName,"2",handler);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				});	
				
				break;
				
			default:
				break;
			}
		
			
		}
    	
    };	
    
    private void showToast(String content) {
		// Cancels the previous toast so that quick repeated errors replace each other instead of
		// queueing up.
		if (mToast != null) {		
			mToast.cancel();
		}

		mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		mToast.show();
	}
    
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any reply other than a timeout cancels a pending TIME_OUT, so a late timeout can't
			// fire after a result has arrived.
			if (msg.what != TIME_OUT) {
				handler.removeMessages(TIME_OUT);
			}
			
			// Runs for every message and closes the waiting state opened by resetPasswordSubmit.
			DisWaiting(); 
			switch (msg.what) {
			case reset_pass_ok:
				showToast("密码重置完成,请重新登录");
				// The delayed finish keeps the success toast visible for two seconds before the
				// screen closes.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);
				break;	
								
			case reset_pass_fail:
				showToast((String) msg.obj);		
				break;
				
			case Exception:
				//服务器异常的返回
				Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();	
				break;
			default:
				break;
			}
		}
	};
	
	protected void resetPasswordSubmit(){
		showWaiting("正在重置密码...");
		ThreadPoolManager.getInstance().addTask(new Runnable() {	
			@Override
			public void run() {
				try {
					// Runs off the main thread, and NetTool receives the handler so the outcome
					// can reach handleMessage above.
					NetTool.getInstance().reSetAccountPassword(userName,mPassword,handler,mContext);
				} catch (Exception e) {
					e.printStackTrace();
					// Here Exception names the int constant 13, not the type in the catch clause,
					// so the handler dismisses the waiting state and shows the server-error toast.
					handler.sendEmptyMessage(Exception);
				}
			}
		});			
	}
	
	/**
	 * 隐藏软盘
	 */
	public void hideInputKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}
   

}
