/*
 * Sign-up screen for a patient account whose phone-number user name arrives in the intent and is
 * shown in a disabled field. The hooks inherited from BaseActivity set the layout and user name,
 * bind the views, wire the click listeners and agreement link, and build the pickers; findViewById
 * relies on loadViewLayout having already set userName and the content view. Pressing register
 * checks the network and the inputs, then registerSubmit shows a waiting dialog, posts a 15-second
 * timeout and runs NetTool.registerAccount on a pool thread. The Handler receives the outcome on
 * the main thread: success closes the screen, failure shows the message from the message object,
 * and timeout shows a network warning.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.NetConstant;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity {
	private final static String tag = "RegisterActivity";

	/**
	 * Message codes that the Handler switches on; Register_ok and Register_fail are sent with the
	 * handler given to NetTool.registerAccount, TIME_OUT by registerSubmit itself.
	 */
	public static final int Register_ok = 19;
	public static final int Register_fail = 20;
	public static final int TIME_OUT = 99;
	/**
	 * Page opened in WebViewActivity when the agreement link at the end of mAgreeTv is tapped.
	 */
	private static final String AGREEMENT_URL=NetConstant.base_root_url+"/public/patientLicence.html";
	private Context mContext;
	private EditText mUserName;// 注册输入框
	private EditText password_edit;// 密码输入框
	private EditText mEtPasswordAgain;// 再次密码输入框
	private RelativeLayout mRlGenderSelector;//性别选择器
	private RelativeLayout mBirthdaySelector;//生日选择器
	private TextView mTvGenderSelected;
	private TextView mTvBirthdaySelected;
	private DatePickerDialog mDatePickDialog;
	private Calendar mCalendar;
	private OptionsPickerView mPickerView;
	private List<String> mDataList;
	private AlertDialog.Builder mBuilder;
	
	private Button bt_back;
	private String userName;// 获取传递过来的用户名
	private String mPassword;
    private TextView mAgreeTv;//用户协议
    private Toast mToast;
    private Button mRegister;
    private TextView tvTitle;
    
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any result message cancels the pending timeout, so a reply within 15 seconds
			// suppresses the timeout toast. If the timeout fires first, a reply that comes later
			// is still handled.
			if (msg.what != TIME_OUT) {
				handler.removeMessages(TIME_OUT);
			}
			RegisterActivity.this.DisWaiting();
			switch (msg.what) {
			case Register_ok:
				showToast("注册成功！请返回登录");
				// The 1200 ms delay leaves the success toast visible before the screen finishes.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						RegisterActivity.this.finish();
					}
				}, 1200);
				break;
			case Register_fail:
				// msg.obj is cast to String, so a failure message has to carry its error text
				// there.
				Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case TIME_OUT:
				showToast("网络不给力,请稍后再试!");
				break;
			}
		}

	};
	@Override
	protected void loadViewLayout() {
        setContentView(R.layout.activity_register);
        mContext=this;
        userName = getIntent().getStringExtra("username");
	}

	// 提交
	/**
	 * 发送网络请求
	 */
	protected void registerSubmit() {
		showWaiting("正在注册...");
    /*--------- 发送消息  ----------*/
		handler.sendEmptyMessageDelayed(TIME_OUT, 15000);
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				try {
					NetTool.getInstance().registerAccount(userName,mPassword,handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void findViewById() {
		tvTitle = (TextView) findViewById(R.id.tv_titile);//头布局
		mAgreeTv = (TextView) findViewById(R.id.agree_tv);
        mRegister = (Button) findViewById(R.id.btn_register_sure);//注册按钮
		bt_back = (Button) findViewById(R.id.bt_back);//返回按钮
		mUserName = (EditText) findViewById(R.id.login_user_edit);//用户名
		// The field is locked to the number passed in; a missing "username" extra leaves it empty,
		// and isAbleToRegister then rejects the form.
		mUserName.setEnabled(false);
		mUserName.setText(userName);
		password_edit = (EditText) findViewById(R.id.password_edit);//密码
		mEtPasswordAgain = (EditText) findViewById(R.id.password_edit_again);//确认密码
		mRlGenderSelector = (RelativeLayout) findViewById(R.id.rl_gender_selector);//性别选择器
		mBirthdaySelector = (RelativeLayout) findViewById(R.id.rl_birthday_selector);//生日选择器
		mTvGenderSelected = (TextView) findViewById(R.id.tv_gender_selected);//性别值
		mTvBirthdaySelected = (TextView) findViewById(R.id.tv_birthday_selected);//生日值
	}

	@Override
	protected void setListener() {
		tvTitle.setText("注册");
        mAgreeTv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text=mAgreeTv.getText();
        // The link styling applies only when the layout text is already Spannable; plain text is
        // left without a clickable link.
        if (text instanceof Spannable) {
            int end = text.length();
            SpannableStringBuilder style=new SpannableStringBuilder(text);
            style.clearSpans();//should clear old spans
            // The clickable span covers the last 8 characters, so the agreement text must be at
            // least 8 characters long or setSpan throws. clearSpans first removes any styling that
            // came from the resource.
            style.setSpan(new myNoUnderlineSpan(), end-8, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            mAgreeTv.setText(style);
        }
        mRegister.setOnClickListener(mOnClickListener);
		bt_back.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void processLogic() {
		mCalendar = Calendar.getInstance();
		mPickerView = new OptionsPickerView<>(this);
		mBuilder=new AlertDialog.Builder(this);
		mDatePickDialog=new DatePickerDialog(mContext, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based, hence +1. Parts are not zero-padded, so month index 2
				// and day 5 show as "…-3-5".
				mTvBirthdaySelected.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
			}
		}, mCalendar.get(Calendar.YEAR),mCalendar.get(Calendar.MONTH) ,mCalendar.get(Calendar.DAY_OF_MONTH));
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_gender_selector://性别选择器
				mDataList = new ArrayList<String>();
				mDataList.add("男");
				mDataList.add("女");
				//条件选择器
				mPickerView.setTitle("选择性别");
				mPickerView.setPicker((ArrayList<String>) mDataList);
				// Preselects index 1, the second entry in mDataList.
				mPickerView.setSelectOptions(1);
				mPickerView.setCyclic(false);
				mPickerView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					
					@Override
					public void onOptionsSelect(int options1, int option2, int options3) {
						//返回的分别是三个级别的选中位置
						mTvGenderSelected.setText(mDataList.get(options1));
					}
				});
				mPickerView.show();
				break;
			case R.id.rl_birthday_selector://生日选择器
				mDatePickDialog.show();
				break;
			case R.id.bt_back://返回 
				RegisterActivity.this.finish();
				break;
			case R.id.btn_register_sure://点击注册按钮，判断输入框内容的合法性
				if(MyApplication.getInstance().isNetAvailable()){
					if(isAbleToRegister()){
						// userName and mPassword are stored trimmed and sent as such.
						// isAbleToRegister compared the raw text, so the trimmed values are
						// compared again here.
						userName=mUserName.getText().toString().trim();
						mPassword=password_edit.getText().toString().trim();
						if (mPassword.equals(mEtPasswordAgain.getText().toString().trim())) {
							registerSubmit();
							hideInputKeyboard();
						} else {
							showToast("两次输入密码不一致");
						}
					}
				}else{
					showToast("当前为网络不可用请稍后重试",true);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 隐藏软键盘
	 */
	public void hideInputKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
    /**
     * 注册：判断手机号码是否合法
     */
    private boolean isAbleToRegister() {
        // Checks run in order: non-empty number, mobile format, non-empty password, matching
        // confirmation. The first failure shows one toast and returns false.
        if (!TextUtils.isEmpty(mUserName.getText().toString())) {
            String userName = mUserName.getText().toString();
            if (CommonUtils.isMobileNO(userName)) {
                if (!TextUtils.isEmpty(password_edit.getText().toString())) {
                    if (password_edit.getText().toString().equals(mEtPasswordAgain.getText().toString())) {
                        return true;
                    } else {
                        showToast("两次密码输入不一致");
                    }
                } else {
                    showToast("请输入密码");
                }
            } else {
                showToast("请输入正确的电话号码");
            }

        } else {
            showToast("电话号码不能为空");
        }
        return false;
    }
    /**
     * Clicking opens AGREEMENT_URL in WebViewActivity. updateDrawState draws the link in the
     * agreement colour without an underline.
     */
    private class myNoUnderlineSpan extends ClickableSpan{
        @Override
        public void onClick(View v) {
            Intent intent=new Intent();
    		intent.putExtra("open_url_data", AGREEMENT_URL);
    		intent.setClass(mContext,WebViewActivity.class );
    		startActivity(intent);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.agreeapmient));
            ds.setUnderlineText(false);//remove underLine
        }
    }
    private void showToast(String content) {
        // Cancelling the previous toast makes a new message replace it at once instead of queueing
        // behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
