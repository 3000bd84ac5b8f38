/*
 * Lets the user change the password for the current account. Through BaseActivity hooks it sets
 * the layout, binds the fields and the back and save buttons, and loads the local account record.
 * On save it validates the three fields and shows a wait dialog. It then queues a 15-second
 * timeout message and sends the change request on a pool thread with the handler. On success the
 * handler stores the new password in the local account database, clears the application's login
 * info and sends the user back to the login screen.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.content.Context;
import android.content.Intent;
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
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.CustomDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改密码界面
 */
public class ModifyPassWordActivity extends BaseActivity {

	private EditText mOldPasswordEdit;//旧密码
	private Context mContext;//上下文
	private EditText mNewPasswordEdit;//新密码
	private EditText mConfirmPasswordEdit;//确认新密码
	private Button btBack;//返回按钮
	private TextView tvRight;//保存按钮
	/**
	 * Result codes handled in handleMessage; upload_ok and upload_fail are the success and failure
	 * of the change.
	 */
	public static final int Exception = 13;//异常通信报错
	protected static final int TIME_OUT = 99;
	public static final int upload_ok = 20;
	public static final int upload_fail = 21;
	/**
	 * Set when the request starts; disMissWaitDialog compares against it to decide whether to
	 * pause.
	 */
	private long beginTime;	//请求开始时间
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;
	/**
	 * Supplies the patient id for the request and receives the new password on success.
	 */
	private AccountInfo user;
	
	@Override
	//加载布局
	protected void loadViewLayout() {
		setContentView(R.layout.activity_modify_password);
	}
	
	@Override
	protected void findViewById() {
		mContext = this;
		mOldPasswordEdit = (EditText) findViewById(R.id.edt_info);		//旧密码
		mNewPasswordEdit = (EditText) findViewById(R.id.edt_info2);	//新密码
		mConfirmPasswordEdit = (EditText) findViewById(R.id.edt_info3);	//确认新密码
		tvRight = (TextView) findViewById(R.id.tv_right);
		btBack = (Button) findViewById(R.id.bt_back);
	}
	
	@Override
	protected void setListener() {
		btBack.setOnClickListener(mOnClickListener);
		tvRight.setOnClickListener(mOnClickListener);
	}

	@Override
	/**获取当前用户名（为空时从sp中读取），再从本地数据库获取账号信息*/
	protected void processLogic() {
		// Falls back to the username saved in preferences when the application field is empty,
		// then looks that name up in the local database.
		String userName = MyApplication.getInstance().userName;
		if(TextUtils.isEmpty(userName)){
			userName = SharedPreferencesUtil.getShareString("username", mContext);
		}
		user = AccountInfoDbHelper.getInstance().getAccountInfo(userName, mContext);

	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;
			case R.id.tv_right:
				// Fields are trimmed, so leading or trailing spaces are never part of a submitted
				// password.
				oldPassword = mOldPasswordEdit.getText().toString().trim();
				newPassword = mNewPasswordEdit.getText().toString().trim();
				confirmPassword = mConfirmPasswordEdit.getText().toString().trim();
				
				if (TextUtils.isEmpty(oldPassword)) {
					Toast.makeText(mContext, "旧密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if (TextUtils.isEmpty(newPassword)) {
					Toast.makeText(mContext, "新密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if (TextUtils.isEmpty(confirmPassword)) {
					Toast.makeText(mContext, "确认密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Checks run in order and stop at the first failure. Because confirmPassword must
				// equal newPassword here, testing it for Chinese on the next check covers the new
				// password too; the old password is not tested.
				if(!newPassword.equals(confirmPassword)){
					Toast.makeText(mContext, "两次填写的密码不一致,请检查", Toast.LENGTH_SHORT).show();
					return;
				}
				if (isContainChinese(confirmPassword)) {
					Toast.makeText(mContext, "密码不能使用中文", Toast.LENGTH_SHORT).show();
					return;
				}
				beginTime = System.currentTimeMillis();
				showWaiting("正在修改密码...");
				// If the request throws below, only the stack trace is printed and no message is
				// sent, so this timeout is what closes the wait dialog.
				handler.sendEmptyMessageDelayed(TIME_OUT, 15000);
				ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						try {
							NetTool.getInstance().editPassWord(user.getPatientid(), oldPassword, newPassword, handler, mContext);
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
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// As on the login screen, any reply removes the queued timeout so it does not also
			// fire.
			if (msg.what != TIME_OUT) {
				handler.removeMessages(TIME_OUT);
			}
			// Called before the switch, so every message, including unknown ones, closes the wait
			// dialog, possibly after a short pause.
			disMissWaitDialog();
			switch (msg.what) {
			case TIME_OUT:
				Toast.makeText(mContext, "网络开小差了，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case upload_ok:
				// The local record takes the new password before the re-login prompt, so the
				// database matches the server change.
				user.setPassword(newPassword);
				AccountInfoDbHelper.getInstance().updateAccountInfo(user, mContext);
				CustomDialog dialog = new CustomDialog(ModifyPassWordActivity.this) {
					
					@Override
					protected void onSure() {
						dismiss();
						// Application login info is cleared before LoginActivity starts, and this
						// screen finishes, so the user must sign in with the new password.
						CommonUtils.clearMyApplicationInfo(ModifyPassWordActivity.this);
						Intent intent = new Intent(ModifyPassWordActivity.this, LoginActivity.class);
						ModifyPassWordActivity.this.startActivity(intent);
						ModifyPassWordActivity.this.finish();
					}
				};
				dialog.show();
				dialog.setmContent("密码修改成功,请重新登录");
				break;
			case upload_fail:
				String showstr = (String) msg.obj;
				Toast.makeText(mContext, showstr, Toast.LENGTH_SHORT).show();
				break;
			case Exception:
				Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**判断密码中是否包含汉字*/
	public static boolean isContainChinese(String str) {
		// The range U+4E00 to U+9FA5 covers common CJK ideographs; find succeeds on any single
		// match, so "abc中" returns true and "abc123" false.
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(str);
		if (m.find()) {
			return true;
		}
		return false;
	}
	
	public void disMissWaitDialog(){
		long tempTime = System.currentTimeMillis();
		// A reply within 2 s of the start makes the calling thread, the main thread here, sleep
		// 500 ms first. For example, a reply at 800 ms closes the dialog at about 1300 ms, while
		// the 15 s timeout closes it without a pause.
		if(tempTime - beginTime < 2000){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		DisWaiting();
	}

}
