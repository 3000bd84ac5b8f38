/*
 * Lets the logged-in patient bind a medical record by entering the record number, hospital, name,
 * sex, birthday and record creation date. processLogic loads the account, fills the form from a
 * search number or from a passed CaseInfo (whose fields are then locked), and reads local province
 * and city data in the background. The hospital is picked through ProvinceActivity and applied in
 * onNewIntent. checkInputData validates the form and submits it through NetTool on the thread
 * pool. mHandler receives the result on the main thread and goes on to CreateTaskActivity or
 * MyCaseActivity.
 */
package com.gartaro.mingjiaonline_patient.activity.caseinfo;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.BaseActivity;
import com.gartaro.mingjiaonline_patient.activity.CreateTaskActivity;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.db.bean.CaseInfo;
import com.gartaro.mingjiaonline_patient.db.bean.InfoDataBean;
import com.gartaro.mingjiaonline_patient.db.bean.localDatas;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 绑定病历界面
 * 
 */
@SuppressLint("HandlerLeak")
public class BindCasenfoActivity extends BaseActivity {

	/** 常量 **/
	public final static int choose_hosptail_REQUEST = 4099;


	// 服务器数据异常
	public final static int Exception = 13;

	/** 上下文 **/
	private Context mContext;

	/** 控件 **/
	private Button btn_bind;

	private Button bt_back;
	InputMethodManager mImm;
	/**病历号码**/
	private EditText mMedicalno;
	private String mMedicalnoStr;
	/**医院名**/
	private TextView mHopstailName;
	/**
	 * Set from the hospital picker or a prefilled CaseInfo; submission requires it, so a displayed
	 * hospital name without an ID is rejected.
	 */
	private String mHosptailID;
	/**姓名**/
	private EditText mName;
	private String mNameStr;
	/**性别**/
	private TextView mPatientSex;
	private String mPatientSexStr;
	/**设置生日**/
	private TextView mPatientbirthday;
	private String mPatientbirthdayStr;
	/**病案创建时间**/
	private TextView mCreatTime;
	private String creatTimeStr;

	/** 集合数据 **/
	private ArrayList<String> mDataList;
	/** Calendar对象，用于获取日历信息 **/
	private Calendar mCalendar;

	public final static String COMEFROM_STATUS = "comefrom_status";
	/**
	 * The value "creatTask" sends a successful bind to CreateTaskActivity; any other value, or
	 * none, goes to MyCaseActivity.
	 */
	private String comefrom;
	private String searchNo;

	/**
	 * Message codes that mHandler switches on, together with Exception, for the result of the bind
	 * request.
	 */
	public final static int bind_ok = 0x1004;
	public  final static int bing_fail = 0x1005;
	private CaseInfo bindedcase;
	private AccountInfo user;
	private CaseInfo mCaseInfo;
	private OptionsPickerView pvOptions;
	/**
	 * Written by the background task started in processLogic and read by the click handler on the
	 * main thread; volatile makes that write visible across threads.
	 */
	private volatile localDatas mLocalDatas;

	/**
	 * 点击 事件
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:

				finish();

				break;
			case R.id.et_hosptail_name:
				// 后台读取本地数据尚未完成时在此读取
				if (mLocalDatas == null) mLocalDatas = CommonUtils.getLocalDatas(mContext);
				ArrayList<InfoDataBean> provinces = mLocalDatas.getProvinces();
				ArrayList<InfoDataBean> citys = mLocalDatas.getCitys();

				Intent provinceIntent = new Intent();
				provinceIntent.putExtra("type", "area");
				provinceIntent.putExtra("comefrom","bindcase");
				provinceIntent.putParcelableArrayListExtra("provincess",provinces);
				provinceIntent.putParcelableArrayListExtra("citys",citys);
				provinceIntent.setClass(mContext,ProvinceActivity.class);
				// The chosen hospital is applied in onNewIntent, from an intent with the action
				// "hosptail_chose".
				startActivityForResult(provinceIntent,choose_hosptail_REQUEST);

				break;
			case R.id.tv_activity_create_new_task_gender_selected:
				// 性别
				if (mImm.isActive()) {
					mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}

				// The list is rebuilt on every open. options1 indexes into it, so 0 is "男" and 1
				// is "女", and setSelectOptions(1) preselects "女".
				mDataList = new ArrayList<String>();
				mDataList.add("男");
				mDataList.add("女");
				pvOptions.setTitle("请选择性别");
				pvOptions.setPicker(mDataList);
				pvOptions.setSelectOptions(1);
				pvOptions.setCyclic(false);
				pvOptions.show();
				pvOptions
						.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
							@Override
							public void onOptionsSelect(int options1,
									int option2, int options3) {

								mPatientSex.setText(mDataList.get(options1));
							}
						});

				break;
			case R.id.tv_activity_create_new_task_birthday_selected:
				
				new DatePickerDialog(BindCasenfoActivity.this, DatePickerDialog.THEME_HOLO_LIGHT
						, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear counts from zero, so 1 is added; parts are not zero-padded,
						// so 5 March 2001 gives "2001-3-5".
						mPatientbirthday.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
					}
				},mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH)).show();
				
				break;
				
			case R.id.tv_case_create_time:
				
				// Both date dialogs open at the date mCalendar captured in findViewById, not at a
				// previously chosen value.
				new DatePickerDialog(BindCasenfoActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, 
						new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						
						mCreatTime.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
					}
				},mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH)).show();
				break;
			case R.id.btn_bind://绑定
                checkInputData();

				break;

			}
		}
	};



	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The waiting dialog is dismissed for every message, including unknown codes.
			DissSystemWaiting();
			switch (msg.what) {

			case Exception:
				Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
				break;
			case bind_ok://绑定病历成功
				// For bind_ok, msg.obj must be a CaseInfo; the hospital name shown on screen is
				// copied into it before it is passed on.
				bindedcase = (CaseInfo)msg.obj;
				bindedcase.setHospitalname(mHopstailName.getText().toString());
				if (!TextUtils.isEmpty(comefrom)&&comefrom.equals("creatTask")) {

					Intent taskIntent = new Intent();
					taskIntent.setAction("bindcase_action");
					taskIntent.setClass(mContext, CreateTaskActivity.class);
					taskIntent.putExtra("bindedcase",bindedcase);
					// CLEAR_TOP reuses an existing CreateTaskActivity below this screen and
					// removes the activities above it.
					taskIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(taskIntent);
					finish();
				}else {
					Intent caseListIntent = new Intent();
					caseListIntent.setClass(mContext, MyCaseActivity.class);
					caseListIntent.putExtra("bindedcase",bindedcase);
					caseListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(caseListIntent);
					finish();
				}

				break;
			case bing_fail:
				// For bing_fail, msg.obj must be the String to show.
				Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 绑定病历
	 */
	private void checkInputData() {
		// Every field is trimmed first, then checked in order; the first empty field shows its
		// toast and stops submission, so only one message appears at a time.
		mMedicalnoStr = mMedicalno.getText().toString().trim();
		mNameStr = mName.getText().toString().trim();
		mPatientSexStr = mPatientSex.getText().toString().trim();
		mPatientbirthdayStr = mPatientbirthday.getText().toString().trim();
		creatTimeStr = mCreatTime.getText().toString().trim();

		if (TextUtils.isEmpty(mMedicalnoStr)) {
			Toast.makeText(mContext, "请输入病历号码", Toast.LENGTH_SHORT)
					.show();
			return;
		}


		if (TextUtils.isEmpty(mHosptailID)) {
			Toast.makeText(mContext, "请选择医院", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(mNameStr)) {
			Toast.makeText(mContext, "请输入姓名", Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(mPatientSexStr)) {
			Toast.makeText(mContext, "请选择性别", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(mPatientbirthdayStr)) {
			Toast.makeText(mContext, "请选择生日", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(creatTimeStr)) {
			Toast.makeText(mContext, "请选择病历创建时间", Toast.LENGTH_SHORT).show();
			return;
		}

		// The waiting dialog opened here is closed by mHandler when the request reports back.
		showSystemWaiting("正在提交");

		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread using values captured on the main thread above; NetTool
				// reports through mHandler, which runs on the main thread.
				NetTool.getInstance().bindMedical(user.getPatientid(),
						mHosptailID, mMedicalnoStr,mNameStr,mPatientSexStr,
						mPatientbirthdayStr,creatTimeStr,mHandler, mContext);
			}
		});


	}
	@Override
	protected void onNewIntent(Intent intent) {
		// Only an intent with this action changes the hospital; the picked item's name is shown
		// and its ID kept for submission.
		if (intent.getAction().equals("hosptail_chose")){
			cickhosptil = intent.getParcelableExtra("cickProvince");
			mHopstailName.setText(cickhosptil.getItemName());
			mHosptailID = cickhosptil.getItemId();
		}

		super.onNewIntent(intent);
	}

	@Override
	protected void loadViewLayout() {
		mContext = this;
		setContentView(R.layout.acitivity_add_patient_caseinfo);
		searchNo = getIntent().getStringExtra("searchNo");
		comefrom  = getIntent().getStringExtra("comefrom");
		// Optional existing record; when present without a searchNo, it fills and locks the form.
		mCaseInfo = getIntent().getParcelableExtra("CaseInfo");


	}
	private InfoDataBean cickhosptil;
	@Override
	protected void findViewById() {

		bt_back = (Button) findViewById(R.id.bt_back);
		btn_bind = (Button) findViewById(R.id.btn_bind);
		mMedicalno = (EditText) findViewById(R.id.et_mMedicalno);

		mHopstailName = (TextView) findViewById(R.id.et_hosptail_name);
		mName = (EditText) findViewById(R.id.et_name_display);

		mPatientSex = (TextView) findViewById(R.id.tv_activity_create_new_task_gender_selected);
		mPatientbirthday = (TextView) findViewById(R.id.tv_activity_create_new_task_birthday_selected);
		mCreatTime = (TextView) findViewById(R.id.tv_case_create_time);

		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// One picker instance is reused for every sex selection.
		pvOptions = new OptionsPickerView(BindCasenfoActivity.this);

		mCalendar = Calendar.getInstance();
	}

	@Override
	protected void setListener() {
		bt_back.setOnClickListener(mOnClickListener);

		mPatientSex.setOnClickListener(mOnClickListener);
		mPatientbirthday.setOnClickListener(mOnClickListener);
		mCreatTime.setOnClickListener(mOnClickListener);
		mHopstailName.setOnClickListener(mOnClickListener);
		btn_bind.setOnClickListener(mOnClickListener);




	}

	@Override
	protected void processLogic() {
		// The account is found by the application's current userName; it supplies the patient ID
		// at submit and prefill values for a searchNo.
		user = AccountInfoDbHelper.getInstance()
				.getAccountInfo(MyApplication.getInstance().userName, mContext);


		// searchNo takes precedence: it fills the number and the account's name and sex, and the
		// remaining fields stay editable.
		if (!TextUtils.isEmpty(searchNo)) {
			mMedicalno.setText(searchNo);
			mName.setText(user.getTruename());
			mPatientSex.setText(user.getSex());


		}else {

			if (mCaseInfo!=null){

				mMedicalno.setText(mCaseInfo.getMedicalno());
				mName.setText(mCaseInfo.getName());
				mPatientSex.setText(mCaseInfo.getSex());
				mHopstailName.setText(mCaseInfo.getHospitalname());
				mHosptailID = mCaseInfo.getHospitalid();

				mPatientbirthday.setText(mCaseInfo.getBirthday());
				mCreatTime.setText(mCaseInfo.getAddtime());

				// 已有病历信息时不允许修改
				mMedicalno.setEnabled(false);
				mName.setEnabled(false);
				mPatientSex.setEnabled(false);
				mHopstailName.setEnabled(false);
				mPatientbirthday.setEnabled(false);
				mCreatTime.setEnabled(false);
			}

		}

		// Preloads the province and city data so that opening the hospital picker does not usually
		// have to read it on the main thread.
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				mLocalDatas = CommonUtils.getLocalDatas(mContext);
			}
		});



	}
}
