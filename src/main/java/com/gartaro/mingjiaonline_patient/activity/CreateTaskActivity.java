/*
 * Collects one of the patient's case records, a hospital, department, doctor and expert level,
 * then submits them to the server as a new task. Background runnables on ThreadPoolManager call
 * NetTool with mHandler, and the replies come back as Message codes that handleMessage applies on
 * the main thread. Choices made on other screens return through onNewIntent, keyed by the intent
 * action, rather than through onActivityResult. The chosen ids are kept in shared string fields
 * that checkInputData validates in a fixed order before anything is posted. Changing the hospital
 * or department discards the chosen doctor, so the doctor list must be fetched again.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.caseinfo.SearchMyCaseInfoActivity;
import com.gartaro.mingjiaonline_patient.db.bean.CaseInfo;
import com.gartaro.mingjiaonline_patient.db.bean.DoctorInfo;
import com.gartaro.mingjiaonline_patient.db.bean.InfoDataBean;
import com.gartaro.mingjiaonline_patient.db.bean.Task;
import com.gartaro.mingjiaonline_patient.db.bean.localDatas;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.ScreenUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.GuideView;

import java.util.ArrayList;

/**
 * This：新建任务
 */
public class CreateTaskActivity extends BaseActivity {
    /**
     * Labels that show the chosen case's fields and the current picks; checkInputData reads the
     * case fields back from these labels, not from selectCaseinfo.
     */
    private TextView mName, mPatientSex, mPatientbirthday, mHopstailName, tv_deapartment_name, tv_doctor_name,
            tv_group_name, mMedicalno, iv_add_case;
    /**
     * Extra rows that stay hidden until a case is picked from the medical-number picker.
     */
    private RelativeLayout rl_info2, rl_info3, rl_info4;
    private Toast mToast;
    private Button bt_back, btn_bind;
    private Context mContext;
    /**
     * Written by the background task in processLogic and read by click handlers on the main
     * thread; volatile makes the background write visible to those reads.
     */
    private volatile localDatas mLocalDatas;
    private InputMethodManager mImm;
    private OptionsPickerView pvOptions;
    /**
     * Last hospital and department delivered through onNewIntent.
     */
    private InfoDataBean cickhosptil, cickdepartment;
    private ArrayList<DoctorInfo> doctorList;
    private ArrayList<InfoDataBean> doctorgroups;
    /**
     * Starts empty so the medical-number picker can open before the case list arrives; the what-7
     * reply replaces it and bindcase_action appends to it.
     */
    private ArrayList<CaseInfo> mCaseLists = new ArrayList<>();
    /**
     * The ids are set only by pickers and onNewIntent; the other strings are refilled from the
     * labels on each submit.
     */
    private String mMedicalnoStr, mNameStr, mPatientSexStr, mPatientbirthdayStr, mHosptailID, mDearpantId, mDoctorId, mgroupId;
    private GuideView guideView;
    private int offsetx;
    private View mGuideIameView;
    /**
     * Values of Message.what handled in mHandler.
     */
    public static final int creat_ok = 4097;
    public static final int creat_fail = 4098;
    public static final int Exception = 66;
    public static final int obtainDoctorList_ok = 4104;
    public static final int obtainDoctorList_fail = 4105;

    /**
     * Request codes passed to startActivityForResult; their results are handled in onNewIntent,
     * not onActivityResult.
     */
    public static final int choose_hosptail_REQUEST = 4099;
    public static final int choose_dearparment_REQUEST = 4100;
    public static final int choose_caseinfo_REQUEST = 4103;
    /**
     * Case whose medical id is sent with the task; set by either case picker path.
     */
    private CaseInfo selectCaseinfo;
    /**
     * One listener shared by every clickable view, dispatching on the view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A tap before processLogic's background load has finished reads the local lists here.
            if (mLocalDatas == null) mLocalDatas = CommonUtils.getLocalDatas(mContext);
            switch (v.getId()) {
                case R.id.bt_back:
                    finish();
                    break;
                case R.id.et_mMedicalno:
                    // The picker is rebuilt on each tap; its add button opens the same case search
                    // as iv_add_case and closes the picker.
                    pvOptions = new OptionsPickerView(CreateTaskActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent addcaseInfo = new Intent();
                            addcaseInfo.setClass(mContext, SearchMyCaseInfoActivity.class);
                            addcaseInfo.putExtra("comefrom", "creatTask");
                            startActivityForResult(addcaseInfo, choose_caseinfo_REQUEST);
                            pvOptions.dismiss();
                        }
                    });
                    pvOptions.setAddBtnVisibility(true);
                    pvOptions.setTitle("病历号");
                    pvOptions.setPicker(mCaseLists);
                    pvOptions.setSelectOptions(1);
                    pvOptions.setCyclic(false);
                    pvOptions.show();
                    pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {
                            rl_info2.setVisibility(View.VISIBLE);
                            rl_info3.setVisibility(View.VISIBLE);
                            rl_info4.setVisibility(View.VISIBLE);
                            // options1 indexes the list handed to setPicker, so mCaseLists must
                            // not be swapped while the picker is open.
                            selectCaseinfo = mCaseLists.get(options1);
                            mMedicalno.setText(selectCaseinfo.getMedicalno());
                            mName.setText(selectCaseinfo.getName());
                            mPatientSex.setText(selectCaseinfo.getSex());
                            mPatientbirthday.setText(selectCaseinfo.getBirthday());
                            mHopstailName.setText(selectCaseinfo.getHospitalname());
                            // Choosing a case also sets the hospital from that case, replacing one
                            // picked earlier through the hospital picker; another hospital drops the
                            // doctor found for the old one.
                            if (!TextUtils.equals(mHosptailID, selectCaseinfo.getHospitalid())) {
                                doctorList = null;
                                mDoctorId = null;
                                tv_doctor_name.setText("");
                            }
                            mHosptailID = selectCaseinfo.getHospitalid();
                        }
                    });
                    break;
                case R.id.tv_hosptail_name:
                    // Province and city lists go to ProvinceActivity as parcelable extras; the
                    // chosen hospital returns through onNewIntent as "hosptail_chose".
                    ArrayList<InfoDataBean> provinces = mLocalDatas.getProvinces();
                    ArrayList<InfoDataBean> citys = mLocalDatas.getCitys();
                    Intent provinceIntent = new Intent();
                    provinceIntent.putExtra("type", "area");
                    provinceIntent.putExtra("comefrom", "task");
                    provinceIntent.putParcelableArrayListExtra("provincess", provinces);
                    provinceIntent.putParcelableArrayListExtra("citys", citys);
                    provinceIntent.setClass(mContext, com.gartaro.mingjiaonline_patient.activity.caseinfo.ProvinceActivity.class);
                    startActivityForResult(provinceIntent, choose_hosptail_REQUEST);
                    break;

                case R.id.btn_bind:
                    checkInputData();
                    break;

                case R.id.iv_add_case:
                    Intent addcaseInfo = new Intent();
                    addcaseInfo.setClass(mContext, SearchMyCaseInfoActivity.class);
                    addcaseInfo.putExtra("comefrom", "creatTask");
                    startActivityForResult(addcaseInfo, choose_caseinfo_REQUEST);
                    break;

                case R.id.tv_deapartment_name:
                    // The chosen department returns as "department_chose", which also starts the
                    // doctor search.
                    ArrayList<InfoDataBean> departments = mLocalDatas.getDepartments();
                    Intent departmentIntent = new Intent();
                    departmentIntent.putExtra("type", "department");
                    departmentIntent.putExtra("comefrom", "task");
                    departmentIntent.putParcelableArrayListExtra("department", departments);
                    departmentIntent.setClass(mContext, com.gartaro.mingjiaonline_patient.activity.caseinfo.ProvinceActivity.class);
                    startActivityForResult(departmentIntent, choose_dearparment_REQUEST);
                    break;

                case R.id.tv_doctor_name:
                    // Hides the keyboard before the picker opens.
                    if (mImm.isActive()) {
                        mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    // doctorList stays null until a doctor reply arrives and is cleared or nulled
                    // when the hospital or department changes; an empty list shows a toast instead
                    // of the picker.
                    if (doctorList != null && doctorList.size() > 0) {
                        final ArrayList<DoctorInfo> doctors = doctorList;
                        pvOptions = new OptionsPickerView(CreateTaskActivity.this);
                        pvOptions.setTitle("请选择医生");
                        pvOptions.setPicker(doctors);
                        pvOptions.setSelectOptions(1);
                        pvOptions.setCyclic(false);
                        pvOptions.show();
                        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                // Reads the list the picker shows, so a doctor reply that
                                // replaces doctorList while it is open cannot shift the index.
                                DoctorInfo doctorInfo = doctors.get(options1);
                                tv_doctor_name.setText(doctorInfo.getTrueName());
                                mDoctorId = doctorInfo.getDoctorid();
                            }
                        });
                    } else {
                        showToast("暂时没医生选择");
                    }
                    break;

                case R.id.tv_group_name:
                    if (mImm.isActive()) {
                        mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Expert levels come from local data, not the network; the field is refreshed
                    // on each tap, and the select listener reads it.
                    doctorgroups = mLocalDatas.getDoctorgroups();
                    pvOptions = new OptionsPickerView(CreateTaskActivity.this);
                    pvOptions.setTitle("请选择专家级别");
                    pvOptions.setPicker(doctorgroups);
                    pvOptions.setSelectOptions(1);
                    pvOptions.setCyclic(false);
                    pvOptions.show();
                    pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {
                            InfoDataBean group = doctorgroups.get(options1);
                            tv_group_name.setText(group.getItemName());
                            mgroupId = group.getItemId();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Checks run in a fixed order and only the first failure is reported; for example, with a case
     * and hospital chosen but no department, only the department toast appears and nothing is
     * sent. When every check passes, a waiting dialog is shown and publishTask is posted; mHandler
     * dismisses the dialog when the reply arrives.
     */
    private void checkInputData() {
        mMedicalnoStr = mMedicalno.getText().toString().trim();
        mNameStr = mName.getText().toString().trim();
        mPatientSexStr = mPatientSex.getText().toString().trim();
        mPatientbirthdayStr = mPatientbirthday.getText().toString().trim();
        if (TextUtils.isEmpty(mMedicalnoStr)) {
            Toast.makeText(mContext, "请选择病历", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mNameStr)) {
            Toast.makeText(mContext, "请输入姓名", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mPatientSexStr)) {
            Toast.makeText(mContext, "请选择性别", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mPatientbirthdayStr)) {
            Toast.makeText(mContext, "请选择生日", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mHosptailID)) {
            Toast.makeText(mContext, "请选择医院", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mDearpantId)) {
            Toast.makeText(mContext, "请选择科室", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mDoctorId)) {
            Toast.makeText(mContext, "请选择医生", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mgroupId)) {
            Toast.makeText(mContext, "请选择专家级别", Toast.LENGTH_SHORT).show();
        } else {
            showSystemWaiting("正在提交");
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    // Runs on a worker thread and reads the fields when the task runs, after
                    // validation has filled the string fields.
                    NetTool.getInstance().publishTask(MyApplication.getInstance().accountID, selectCaseinfo.getMedicalid(), mMedicalnoStr, mNameStr, mPatientSexStr, mPatientbirthdayStr, mHosptailID, mDearpantId, mDoctorId, mgroupId, mHandler, mContext);
                }
            });
        }
    }

    @Override
    protected void loadViewLayout() {
        // mContext is set here and is used by the other hooks and by the background runnables.
        mContext = this;
        setContentView(R.layout.acitivity_create_task);
    }

    @Override
    protected void findViewById() {
        bt_back = (Button) findViewById(R.id.bt_back);
        btn_bind = (Button) findViewById(R.id.btn_bind);
        mMedicalno = (TextView) findViewById(R.id.et_mMedicalno);
        iv_add_case = (TextView) findViewById(R.id.iv_add_case);
        mName = (TextView) findViewById(R.id.et_name_display);
        mPatientSex = (TextView) findViewById(R.id.tv_activity_create_new_task_gender_selected);
        mPatientbirthday = (TextView) findViewById(R.id.tv_activity_create_new_task_birthday_selected);
        mHopstailName = (TextView) findViewById(R.id.tv_hosptail_name);

        tv_deapartment_name = (TextView) findViewById(R.id.tv_deapartment_name);
        tv_doctor_name = (TextView) findViewById(R.id.tv_doctor_name);
        tv_group_name = (TextView) findViewById(R.id.tv_group_name);
        rl_info2 = (RelativeLayout) findViewById(R.id.rl_info2);
        rl_info3 = (RelativeLayout) findViewById(R.id.rl_info3);
        rl_info4 = (RelativeLayout) findViewById(R.id.rl_info4);
        // Hidden until a case is chosen through the medical-number picker; the bindcase_action
        // path does not reveal them.
        rl_info2.setVisibility(View.GONE);
        rl_info3.setVisibility(View.GONE);
        rl_info4.setVisibility(View.GONE);
        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Creating a picker here gives onBackPressed an object to check before any picker has been
        // opened.
        pvOptions = new OptionsPickerView(this);
        offsetx = ScreenUtil.getInStance(this).getValue(getResources().getDimensionPixelSize(R.dimen.offsetx));
    }

    @Override
    protected void setListener() {
        bt_back.setOnClickListener(mOnClickListener);
        mMedicalno.setOnClickListener(mOnClickListener);
        iv_add_case.setOnClickListener(mOnClickListener);
        mHopstailName.setOnClickListener(mOnClickListener);
        tv_deapartment_name.setOnClickListener(mOnClickListener);
        tv_doctor_name.setOnClickListener(mOnClickListener);
        tv_group_name.setOnClickListener(mOnClickListener);
        btn_bind.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void processLogic() {
        // Loads local data off the main thread; the click listener loads it directly if this has
        // not finished yet.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                mLocalDatas = CommonUtils.getLocalDatas(mContext);
            }
        });
        mGuideIameView = LayoutInflater.from(mContext).inflate(R.layout.guide_copy_result_popupwdow, null);
        // The case-list reply arrives as what 7, which replaces mCaseLists, or as 13, which shows
        // a server error toast.
        getCaseInfo();
    }

    private void getCaseInfo() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception thrown here is only printed and no message is sent, so
                    // mCaseLists stays as it was.
                    NetTool.getInstance().getMycaseInfo(MyApplication.getInstance().accountID, mHandler, mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Left empty because picker results arrive through onNewIntent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // Picker results come back here as new intents keyed by action, not through
        // onActivityResult. Each branch overwrites only its own field, so earlier choices stay
        // unless replaced; a new hospital or department also drops the chosen doctor.
        if (action.equals("hosptail_chose")) {
            cickhosptil = intent.getParcelableExtra("cickProvince");
            mHopstailName.setText(cickhosptil.getItemName());
            mHosptailID = cickhosptil.getItemId();
        }
        if (action.equals("department_chose")) {
            cickdepartment = intent.getParcelableExtra("cickProvince");
            tv_deapartment_name.setText(cickdepartment.getItemName());
            mDearpantId = cickdepartment.getItemId();
            // The search uses whatever hospital id is held when the task runs, together with the
            // department just chosen; the reply is obtainDoctorList_ok or obtainDoctorList_fail.
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    NetTool.getInstance().patientSearchLeaderDoctor(mHosptailID, mDearpantId, mHandler);
                }
            });
        }
        if (action.equals("bindcase_action")) {
            selectCaseinfo = intent.getParcelableExtra("bindedcase");
            mMedicalno.setText(selectCaseinfo.getMedicalno());
            mName.setText(selectCaseinfo.getName());
            mPatientSex.setText(selectCaseinfo.getSex());
            mPatientbirthday.setText(selectCaseinfo.getBirthday());
            mHopstailName.setText(selectCaseinfo.getHospitalname());
            if (!TextUtils.equals(mHosptailID, selectCaseinfo.getHospitalid())) {
                doctorList = null;
                mDoctorId = null;
                tv_doctor_name.setText("");
            }
            mHosptailID = selectCaseinfo.getHospitalid();
            // Appending makes the bound case selectable in the medical-number picker; a later
            // case-list reply replaces the whole list.
            mCaseLists.add(selectCaseinfo);
        } else {
            // Runs for every action except bindcase_action. The list is cleared in place, so the
            // doctor picker shows the no-doctor toast until the next doctor reply refills
            // doctorList.
            if (doctorList != null && doctorList.size() > 0) {
                doctorList.clear();
            }
            mDoctorId = null;
            tv_doctor_name.setText("");
            // The base class sees only actions other than bindcase_action.
            super.onNewIntent(intent);
        }
    }// end onNewIntent


    /**
     * Cancelling the previous toast stops repeated taps from queueing several toasts.
     */
    private void showToast(String content) {
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(CreateTaskActivity.this, content, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Created during activity construction on the main thread with no explicit Looper, so
     * handleMessage runs on the main thread and may update views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, including case-list and doctor replies, not only for submit
            // replies.
            DissSystemWaiting();
            switch (msg.what) {
                case creat_ok:
                    Toast.makeText(mContext, "创建成功", Toast.LENGTH_SHORT).show();
                    // The created Task goes back to the caller as the "addtask" extra with
                    // RESULT_OK, and then the screen closes.
                    Task mTask = (Task) msg.obj;
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("addtask", mTask);
                    setResult(RESULT_OK, dataIntent);
                    finish();
                    break;
                case creat_fail:
                    String failMessage = (String) msg.obj;
                    Toast.makeText(mContext, failMessage, Toast.LENGTH_SHORT).show();
                    break;
                case 13: // the case list failed
                case Exception:
                    Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
                    break;
                case obtainDoctorList_ok:
                    doctorList = (ArrayList<DoctorInfo>) msg.obj;
                    // An empty list leaves the doctor text as it is. The doctor picker opens only
                    // when the list has at least one entry.
                    if (doctorList.size() > 0) {
                        tv_doctor_name.setText("");
                    }
                    break;
                case obtainDoctorList_fail:
                    // Only the label changes; mDoctorId stays empty, so a submit still stops at
                    // the doctor check.
                    tv_doctor_name.setText("暂时没有医生选择");
                    break;
                case 7:
                    // Replaces the list reference; an open case picker keeps the list it was
                    // given.
                    mCaseLists = (ArrayList<CaseInfo>) msg.obj;
                    break;
            }
        }
    };


    @Override
    public void onBackPressed() {

        // The first back press closes an open picker, and the next one leaves the screen.
        if (pvOptions != null && pvOptions.isShowing()) {
            pvOptions.dismiss();
        } else {
            super.onBackPressed();
        }

    }
}
