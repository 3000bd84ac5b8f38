/*
 * Shows the login screen, pre-fills the last saved account and password, and swaps the avatar
 * image as the account text changes. A login tap checks the network and that both fields are
 * non-empty, then shows a progress dialog, schedules a 15-second timeout message and runs the
 * login request on a pool thread with the handler. The handler cancels the timeout for any other
 * message, closes the dialog and acts on the result code. On success it saves the credentials,
 * opens the main screen and finishes.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.BusinessUtil;
import com.gartaro.mingjiaonline_patient.util.ScreenUtil;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.io.File;

/**
 * 登陆界面
 */
public class LoginActivity extends Activity  {
	
	
	/**
	 * Message codes read by the handler; EXCEPTION_LONGIN and TIME_OUT both end in the same
	 * "network busy" toast.
	 */
	public static final int EXCEPTION_LONGIN = 3;
	public static final int LOGIN_SUCCESS = 4;
	public static final int LOGIN_FAIL = 12;
	public static final int Exception = 13;
	private static final String tag = "LoginActivity";
	private MyApplication application;
	/**
	 * Sent to the handler delayed by 15 s from submit, so it is handled only if no other message
	 * cancels it first.
	 */
	public static final int TIME_OUT = 99;
	private String showstr;
	private Dialog mDialog = null;// 圆形进度条
	private Button mLoginBtn;//登录按钮
	private TextView mRegister;//注册按钮
	private TextView mFindPassword;//找回密码按钮
	
	private Context mContext;	//上下文对象
	private EditText mUser;
	private EditText mPassword;
	private ScreenUtil util;
	private ImageView userpic;
	public String userName;
	private String passWord;
	private Bitmap bitmap;
	private Toast mToast;
	private String defaultusername;
	private String defaultpassword;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any existing main screen is closed before the login screen is built.
        ifMainActivityExistClose();
        //设置竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //获得整个应用的instace对象
		application = MyApplication.getInstance();
		//将本activity加入activity列表
		application.addActivity(this);
        setContentView(R.layout.activity_login);
        
        // Must run after setContentView, because setTranslucent takes the first child of the
        // content frame, which exists only once the layout is set.
        setTranslucent(this);
        // Screen width from this helper sizes the progress dialog in createRequestDialog.
        util = ScreenUtil.getInStance(this);
        mContext = LoginActivity.this;
        
        mFindPassword = (TextView) findViewById(R.id.find_password_btn);
        mUser = (EditText) findViewById(R.id.login_user_edit);
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
    	mLoginBtn = (Button) findViewById(R.id.login_login_btn);
        mRegister = (TextView) findViewById(R.id.register_btn);
		userpic = (ImageView) findViewById(R.id.iv_login_logo);
        //登录按钮
    	mLoginBtn.setOnClickListener(mOnClickListener);
        //注册按钮
        mRegister.setOnClickListener(mOnClickListener);
        //找回密码按钮
        mFindPassword.setOnClickListener(mOnClickListener);
        
        //显示用户上次登录的账号
        defaultusername = SharedPreferencesUtil.getShareString("username", mContext);
        // These values come from the preferences written by saveUserInfo when a login succeeds.
        defaultpassword = SharedPreferencesUtil.getShareString("password", mContext);
        
        if(!TextUtils.isEmpty(defaultusername)){
        	mUser.setText(defaultusername);
        }
        if(!TextUtils.isEmpty(defaultpassword)){
        	mPassword.setText(defaultpassword);
        }
        // The watcher is only added on the next line, so text pre-filled above would not trigger
        // it; the avatar for the saved account is loaded here instead.
        checkUserIcon(mUser.getText().toString());
        /**输入账号检查头像*/
		mUser.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit repeats the file lookup and may decode a new bitmap.
				checkUserIcon(mUser.getText().toString());
			}
		});
    }
    
    /**点击事件共用OnClickListener*/
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//登录按钮
			case R.id.login_login_btn:
				// Without a network no request is sent and no timeout is scheduled.
				if (MyApplication.getInstance().isNetAvailable()) {
					loginSubmit();//提交登录信息
				} else {
					showToast("当前网络不可用请稍后重试");
				}
				break;
			//找回密码的按钮
			case R.id.find_password_btn:
				// Password recovery and registration both open GetValidateCodeActivity; only the
				// come_from extra tells them apart, and only registration checks the network
				// first.
				Intent findPassWordIntent = new Intent();
				findPassWordIntent.putExtra("come_from", "FindPasswordActivity");
				findPassWordIntent.setClass(mContext, GetValidateCodeActivity.class);
				startActivity(findPassWordIntent);
				break;
			//注册按钮
			case R.id.register_btn:
				if(MyApplication.getInstance().isNetAvailable()){
					Intent regisetIntent = new Intent();
					regisetIntent.putExtra("come_from", "RegisterActivity");
					regisetIntent.setClass(mContext, GetValidateCodeActivity.class);
					startActivity(regisetIntent);
				}else{
					showToast("当前网络不可用请稍后重试");
				}
				break;
			default:
				break;
			}
		}
	};
    /**登录前检查账号密码是否为空*/
    private void loginSubmit() {
		// Trimmed values are kept in fields because the handler saves these same values when
		// LOGIN_SUCCESS arrives.
		userName = mUser.getText().toString().trim();
		passWord = mPassword.getText().toString().trim();
		
		if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(passWord)){
			showToast("账号密码不能为空");
			return;
		}else{
			submit();	//登录提交
		}
	}
    /**登陆提交*/
    private void submit() {
    	// The timeout is queued before the task starts, so even a very fast reply finds it queued
    	// and removes it.
    	handler.sendEmptyMessageDelayed(TIME_OUT, 15000);
    	showRequestDialog();
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				try {
					// 即将发送登陆请求
					NetTool.getInstance().loginByHttp(userName, passWord, handler, mContext);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception from the request is reported as EXCEPTION_LONGIN, which shows
					// the same busy toast as a timeout.
					handler.sendEmptyMessage(EXCEPTION_LONGIN);
				}
			}
		});
    }
    
	/**
     * 使状态栏透明
     * 兼容到4.4
     */
        @TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setTranslucent(Activity activity) {      
        // Only on API 19 and above; older systems keep the normal status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup rootView = (ViewGroup) ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.setFitsSystemWindows(true); 
            rootView.setClipToPadding(true);
        }
    }
    
    @SuppressLint("ShowToast")
	@Override
    protected void onDestroy() {
    	//关闭提示框
		if (mDialog !=null && mDialog.isShowing()) {
			// Closing the dialog here keeps a still-showing dialog from outliving its activity's
			// window.
			mDialog.dismiss();
		}
    	//回收bitmap
		if (bitmap != null && !bitmap.isRecycled()) {
			// Frees only the most recently decoded avatar; bitmap is set to null so it is not
			// reused.
			bitmap.recycle();
			bitmap = null;
		}
		// Matches addActivity in onCreate, so the application's activity list does not keep this
		// instance.
		application.removeActivity(this);    	
		super.onDestroy();  
    }
    
    /** 登录界面处理登录时handler*/
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			// A reply cancels the pending timeout. If the timeout fires first, for example at 15 s
			// with a reply at 16 s, both messages are still handled.
			if (msg.what != TIME_OUT) {
				handler.removeMessages(TIME_OUT);
			}
			// Runs for every code, including unknown ones, so any message closes the progress
			// dialog.
			dismissDialog();
			switch (msg.what) {
			//登陆完成
			case LOGIN_SUCCESS:
				//保存登录信息
				SharedPreferencesUtil.saveUserInfo(userName, passWord, mContext);
				//登录完成转跳到首页
				Intent intent = new Intent();
				intent.setClass(mContext, MainActivity.class);
				startActivity(intent);
				LoginActivity.this.finish();
				break;
			case LOGIN_FAIL:
				// For failure codes, msg.obj is cast to a String holding the text to show.
				showstr = (String) msg.obj;
				showToast(showstr);
				break;
			case Exception:
				showstr = (String) msg.obj;
				showToast(showstr);
				break;
			case EXCEPTION_LONGIN:
			case TIME_OUT:
				showToast(getString(R.string.net_is_busy));
				break;
			default:
				break;
			}
		}
		/**关闭提示框*/
		private void dismissDialog() {
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		}
	};
	
	/**显示进度条*/
	private void showRequestDialog() {
		// Replaces any earlier dialog so repeated submits never stack two progress dialogs.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		mDialog = createRequestDialog(this, getString(R.string.is_logining));
		mDialog.show();
	}
	
	/**初始化进度条，可定制*/
	public Dialog createRequestDialog(Context context, String tip) {

		Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_layout);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Sets the width to 60% of the screen width; for example, 1080 px gives (int) 648.0 = 648
		// px.
		lp.width = (int) (0.6 * util.getWidth());
		TextView titleTxtv = (TextView) dialog.findViewById(R.id.tvLoad);
		// A null or empty tip falls back to the generic sending-request text.
		if (tip != null && tip.length() != 0) {
			titleTxtv.setText(tip);
		} else {
			titleTxtv.setText(R.string.sending_request);
		}
		return dialog;
	}
	/**设置个人头像*/
	@SuppressLint("SdCardPath")
	private void checkUserIcon(String userName) {
		// The file name is "myphoto_" plus the typed account, so each account maps to its own
		// picture and empty input gives just "myphoto_".
		String path = BusinessUtil.getPicpath("myphoto_"+ userName);
		File iconFile = new File(path);
		String sdState = Environment.getExternalStorageState();
		// If external storage is not mounted, the current image is left unchanged.
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			if (iconFile.exists()) {
				bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
				userpic.setImageBitmap(bitmap);
			} else {
				userpic.setImageResource(R.drawable.logo);
			}
		}
	}
	
	 /**显示Toast的方法*/
	private void showToast(String content){
		// Cancelling the previous toast makes a new message replace it at once instead of queuing
		// behind it.
		if(mToast != null){
			mToast.cancel();
		}
		mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		mToast.show();
	}
	/**
	 * 如果首页已经存在，则将其关闭
	 */
	private void ifMainActivityExistClose(){
		MyApplication.getInstance().finishMainActivity();
	}
}
