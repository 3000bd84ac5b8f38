/*
 * Shows the signed-in user's profile and lets each item be changed. refreshUiData reads the
 * account from AccountInfoDbHelper, fills the labels and rebuilds the date dialog and the options
 * picker. It runs on start, after upload_fail, and when ModifyTrueNameActvity returns RESULT_OK.
 * Name and address are edited in that activity. Gender and birthday are chosen here and sent at
 * once through NetTool.editUserInfo on the thread pool, with mHandler as the reply target. On
 * upload_ok, mHandler copies the chosen labels into user, recomputes age with getAge and saves the
 * account locally.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.gartaro.mingjiaonline_patient.util.StringUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyInfoActivity extends BaseActivity {

	private RelativeLayout rl_birthday_selector, rl_gender_selector,
			rl_address, rl_truename;
	private TextView tv_my_truename, tv_titile,
			tv_my_phone, tv_gender_selected, tv_birthday_selected, tv_address;
	private ImageView iv_pic;
	private Button btBack;
	/**
	 * Birthday as a timestamp from StringUtil.getTimestamp, used to move mCalendar so the date
	 * dialog opens on the stored date.
	 */
	private long birthtime;
	private Calendar mCalendar;
	private Context mContext;
	private List<String> mDataList;
	private OptionsPickerView mPickerView;
	private AccountInfo user;
	private DatePickerDialog mDatePickDialog;
	/**
	 * Both are read by worker tasks and by mHandler; birthdaystr starts as the stored birthday in
	 * refreshUiData and is replaced by each date picked.
	 */
	private String selectSexstr, birthdaystr;

	/**
	 * Shared request code for the name and address edits; onActivityResult reloads only when it
	 * comes back with RESULT_OK.
	 */
	protected static final int REQUEST_MODIFY_USER = 4;

	public static final int upload_ok = 10;
	public static final int upload_fail = 11;

	public static final int TIME_OUT = 99;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_edit_my_info);
	}


	@Override
	protected void findViewById() {
		mContext = this;
		btBack = (Button) findViewById(R.id.bt_back);
		iv_pic = (ImageView) findViewById(R.id.img_userpic);
		tv_titile = (TextView) findViewById(R.id.tv_titile);
		tv_my_truename = (TextView) findViewById(R.id.tv_my_truename);
		tv_my_phone = (TextView) findViewById(R.id.tv_my_phone);
		tv_gender_selected = (TextView) findViewById(R.id.tv_gender_selected);
		tv_birthday_selected  = (TextView) findViewById(R.id.tv_birthday_selected);
		tv_address = (TextView) findViewById(R.id.tv_address);
		rl_truename = (RelativeLayout) findViewById(R.id.rl_truename);
		rl_gender_selector = (RelativeLayout) findViewById(R.id.rl_gender_selector);
		rl_birthday_selector = (RelativeLayout) findViewById(R.id.rl_birthday_selector);
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);

	}


	@Override
	protected void setListener() {
		btBack.setOnClickListener(mOnClickListener);
		rl_truename.setOnClickListener(mOnClickListener);
		rl_gender_selector.setOnClickListener(mOnClickListener);
		rl_birthday_selector.setOnClickListener(mOnClickListener);
		rl_address.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void processLogic() {
		tv_titile.setText("个人信息");
		refreshUiData();

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;
			case R.id.rl_truename:
				Intent editTrueNameIntent = new Intent();
				editTrueNameIntent.putExtra("comefrom", "truename");
				editTrueNameIntent.setClass(mContext,
						ModifyTrueNameActvity.class);
				startActivityForResult(editTrueNameIntent,
						REQUEST_MODIFY_USER);
				break;
			case R.id.rl_gender_selector:
				// Rebuilt on each tap; the select listener below indexes into this list with
				// options1.
				mDataList = new ArrayList<String>();
				mDataList.add("男");
				mDataList.add("女");
				mPickerView.setTitle("选择性别");
				mPickerView.setPicker((ArrayList<String>) mDataList);
				// Preselects index 1, so the wheel opens on the second entry whatever the stored
				// gender is.
				mPickerView.setSelectOptions(1);
				mPickerView.setCyclic(false);
				mPickerView
						.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
							@Override
							public void onOptionsSelect(int options1,
														int option2, int options3) {
								selectSexstr = mDataList.get(options1);
								tv_gender_selected.setText(selectSexstr);
								ThreadPoolManager.getInstance().addTask(new Runnable() {
									@Override
									public void run() {
										try {
												// Gender goes in the fourth argument and the other
												// profile fields are sent empty; the label already
												// shows the new choice before any reply.
												NetTool.getInstance().editUserInfo(
														user.getPatientid(), user.getMobile(),
														"", selectSexstr, "" , "", "", mHandler);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								
							}
						});
				mPickerView.show();
				break;
			case R.id.rl_birthday_selector:
				if (mDatePickDialog != null) {
					mDatePickDialog.show();
				}
				break;
			case R.id.rl_address:
				Intent editAddressIntent = new Intent();
				editAddressIntent.putExtra("comefrom", "address");
				editAddressIntent.setClass(mContext,
						ModifyTrueNameActvity.class);
				startActivityForResult(editAddressIntent,
						REQUEST_MODIFY_USER);
				break;

			
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any reply removes a pending TIME_OUT message before it is handled.
			if (msg.what != TIME_OUT) {
				mHandler.removeMessages(TIME_OUT);
			}
			switch (msg.what) {
			case upload_ok:
				// The placeholder labels are not stored. Without a birthday the age is kept as it is.
				if(!tv_gender_selected.getText().toString().equals("请选择性别")){
					user.setSex(tv_gender_selected.getText().toString());
				}
				if(!tv_birthday_selected.getText().toString().equals("请选择出生年月")){
					user.setBirthday(tv_birthday_selected.getText().toString());

					// birthdaystr holds the stored birthday or the last date picked here. Age is then
					// recomputed from it.
					long updateTime = StringUtil.getInstance().getTimestamp(
							birthdaystr);
					Date birthDate = new Date(updateTime);
					int updateAge = getAge(birthDate);
					user.setAge(updateAge);
				}
				// Saves user whether or not either label changed.
				AccountInfoDbHelper.getInstance().updateAccountInfo(user,
						mContext);
				break;
			case upload_fail:
				// Not saved: the labels show the stored values again.
				refreshUiData();
				break;
			}
		}
	};

	private void refreshUiData() {
		String userName = MyApplication.getInstance().userName;
		if (TextUtils.isEmpty(userName)) {
			userName = SharedPreferencesUtil.getShareString(
					"username", mContext);
		}

		user = AccountInfoDbHelper.getInstance().getAccountInfo(userName,
				mContext);
		iv_pic.setImageResource(R.drawable.my_setting_avatar);
		if (TextUtils.isEmpty(user.getTruename())) {
			tv_my_truename.setText("未设置");
		} else {
			tv_my_truename.setText(user.getTruename());
		}

		tv_my_phone.setText(user.getMobile());
		if(TextUtils.isEmpty(user.getSex())){
			tv_gender_selected.setText("请选择性别");
		}else{
			tv_gender_selected.setText(user.getSex());
		}
		// A stored birthday starting with "0000" counts as unset; the date dialog then starts on
		// today, otherwise on the stored date.
		mCalendar = Calendar.getInstance();
		if(user.getBirthday().startsWith("0000")){
			tv_birthday_selected.setText("请选择出生年月");
		}else{
			tv_birthday_selected.setText(user.getBirthday());
			birthdaystr = user.getBirthday();
			birthtime = StringUtil.getInstance().getTimestamp(user.getBirthday());
			mCalendar.setTimeInMillis(birthtime);
		}
		// A new dialog is built on each refresh so its start date follows the latest stored
		// birthday; Calendar.MONTH is zero-based, as DatePickerDialog expects.
		mDatePickDialog = new DatePickerDialog(mContext,
				DatePickerDialog.THEME_HOLO_LIGHT,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, hence the +1, and parts are not zero-padded:
						// picking 5 March 2001 gives "2001-3-5".
						birthdaystr = year +"-"+(monthOfYear + 1)+"-" + dayOfMonth;
						tv_birthday_selected.setText(birthdaystr);
						ThreadPoolManager.getInstance().addTask(new Runnable() {
							@Override
							public void run() {
								try {
									// The birthday goes in the fifth argument; on upload_fail,
									// refreshUiData puts the stored date back on the label.
									NetTool.getInstance().editUserInfo(
											user.getPatientid(), user.getMobile(),
											"", "", birthdaystr , "", "", mHandler);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}, mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));
		// Replaced on each refresh; the gender tap configures and shows whichever instance is
		// current.
		mPickerView = new OptionsPickerView<String>(MyInfoActivity.this);
		if(TextUtils.isEmpty(user.getAddress())){
			tv_address.setText("请输入您的地址");
		}else{
			tv_address.setText(user.getAddress());
		}
	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == REQUEST_MODIFY_USER) {

			// Reloads from the database, which ModifyTrueNameActvity has updated before returning
			// RESULT_OK.
			refreshUiData();

		}

	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	/**
	 * Returns whole years, or 0 for a null date, and throws IllegalArgumentException for a future
	 * date. One year is subtracted if this year's birthday (month and day) has not come yet. Born
	 * 2000-06-15, checked 2024-03-01: 24 - 1 = 23.
	 */
	public static int getAge(Date dateOfBirth) {
		int age = 0;
		Calendar born = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		if(dateOfBirth!= null) {
			now.setTime(new Date());
			born.setTime(dateOfBirth);
			if(born.after(now)) {
				throw new IllegalArgumentException("Can't be born in the future");
			}
			age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
			// The && binds tighter than ||, so a year is dropped when the birth month is later, or
			// the month matches and the day is later: born 2000-03-20, checked 2024-03-01 gives 24
			// - 1 = 23.
			if(now.get(Calendar.MONTH)<born.get(Calendar.MONTH) || now.get(Calendar.MONTH)==born.get(Calendar.MONTH)
					&& now.get(Calendar.DAY_OF_MONTH)<born.get(Calendar.DAY_OF_MONTH)){
				age-=1;
			}
		}
		return age;
	}
}
