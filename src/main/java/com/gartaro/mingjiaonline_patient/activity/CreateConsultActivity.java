/*
 * Lets a patient create a consultation, optionally with up to five pictures, addressed to one of
 * their doctors. processLogic prefills name, sex and age from the stored account and fetches the
 * doctor list on a pool thread. On confirm the form is validated, then pictures are uploaded first
 * if any were chosen and creation follows with the returned URLs. Every network result comes back
 * as a Message on mhandler, which on success hands the new consultation id to the caller with
 * RESULT_OK and finishes.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.db.bean.DotorIntroInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 说明：创建图文咨询
 */

public class CreateConsultActivity extends BaseActivity{
	/**
	 * Set only by the doctor picker; it stays null until a doctor is chosen, which is what blocks
	 * submission.
	 */
	private String mSelectDoctorID;
	private String mPatientName;
	private String mPatientSex;
	private String mPatientAge;
	private EditText patient_name_edit,patient_age_edit,patient_desc_edit;
	private Button btn_sure,bt_back;
	private RelativeLayout mSelectButtom,mSelectGender;
	private TextView mTvGender;
	private TextView tv_titile;
	private OptionsPickerView mPickerView;
	private static final int REQUEST_IMAGE = 2;//多图选择
	private ArrayList<String> mSelectPath;//选择的图片
	private String[] imagePaths;//查看图片
	private MyGridView mChooseGridview;
	private PatientChoosePicsGridAdapter adapter;
	private Context mContext;
	private TextView mtvDoctor;
	private Toast mToast;
	/**
	 * Starts empty and is replaced with the list carried by a get_doctors_ok message, so the
	 * doctor picker reports no doctors until that arrives.
	 */
	private ArrayList<DotorIntroInfo> doctors=new ArrayList<DotorIntroInfo>();
	private AccountInfo info;
	private String  desc;
	/**
	 * Replaced by the URL list from up_load_IMAGE_ok and passed to the create request; when no
	 * pictures were chosen it is still the initial empty list.
	 */
	private List<String> uploadpics_url=new ArrayList<String>();
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_create_consult);
		// Kept for the pool-thread tasks and intents; processLogic reads it, so it needs this to
		// have run first.
		mContext = this;
	}
	/**
	 * These codes share one handler switch with the group below, so every value (11 to 18 and 99)
	 * must be distinct.
	 */
	public static final int creat_ok=16;
	public static final int creat_fail=17;
	public static final int get_doctors_exception=18;
	@Override
	protected void findViewById() {
		mSelectButtom = (RelativeLayout) findViewById(R.id.rl_select_hosp);
		tv_titile = (TextView) findViewById(R.id.tv_titile);
		patient_name_edit = (EditText) findViewById(R.id.patient_name_edit);
		patient_age_edit = (EditText) findViewById(R.id.patient_age_edit);
		patient_desc_edit = (EditText) findViewById(R.id.patient_desc_edit);
		bt_back = (Button) findViewById(R.id.bt_back);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		mtvDoctor = (TextView) findViewById(R.id.tv_doctor_name);
		mChooseGridview = (MyGridView) findViewById(R.id.choose_pics_grid);
		mSelectGender = (RelativeLayout) findViewById(R.id.rl_select_gender);
		mTvGender = (TextView) findViewById(R.id.tv_gender);
	}

	@Override
	protected void setListener() {
		mSelectButtom.setOnClickListener(mOnClickListener);
		mSelectGender.setOnClickListener(mOnClickListener);
		btn_sure.setOnClickListener(mOnClickListener);
		tv_titile.setText("创建咨询");
		bt_back.setOnClickListener(mOnClickListener);
		mPickerView= new OptionsPickerView(this);
	}
	@Override
	protected void processLogic() {
		// Prefills the form from the locally stored account of the current user name; the age is
		// an int turned into text.
		info=AccountInfoDbHelper.getInstance().getAccountInfo(MyApplication.getInstance().userName, mContext);
		patient_name_edit.setText(info.getTruename());
		mTvGender.setText(info.getSex());
		patient_age_edit.setText(String.valueOf(info.getAge()));
		mChooseGridview.setNumColumns(4);
		adapter=new PatientChoosePicsGridAdapter(mContext);
		// The grid's last cell serves as the add button, so the adapter starts with no pictures.
		adapter.clearData();
		mChooseGridview.setAdapter(adapter);
		mChooseGridview.setOnItemClickListener(new GridOnItemClickListner());
		ThreadPoolManager.getInstance().addTask(new Runnable() {


			@Override
			public void run() {
				NetTool.getInstance().getPatientClinicianDoctor(MyApplication.getInstance().accountID, mhandler);
			}
		});
	}
	// 主线程Handler
	public static final int get_doctors_ok=11;
	public static final int get_doctors_fail=12;
	/**
	 * Also used as the request code for the picture viewer, so onActivityResult can refresh the
	 * grid when it returns.
	 */
	public static final int delete_IMAGE=13;
	public static final int up_load_IMAGE_ok=14;
	public static final int up_load_IMAGE_fail=15;
	public static final int TIME_OUT=99;
	
	@SuppressWarnings("unchecked")
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			// Any real reply cancels the pending timeout, so a late TIME_OUT cannot re-enable the
			// button after a result.
			if(msg.what!=TIME_OUT){
				mhandler.removeMessages(TIME_OUT);
			}
			// Every message, including TIME_OUT, closes the waiting dialog.
			DisWaiting();
			switch (msg.what) {
			case get_doctors_ok:
				doctors=(ArrayList<DotorIntroInfo>) msg.obj;
				break;
			case get_doctors_fail:
				showToast("获取医生数据失败");
				break;
			case get_doctors_exception:
				DisWaiting();
				// 上传图片或创建咨询出错时也是此消息
				btn_sure.setClickable(true);
				Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
				break;
			case creat_ok:
				String consultId=(String) msg.obj;
				Intent intent=new Intent();
				intent.putExtra("id", consultId);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case creat_fail:
				DisWaiting();
				btn_sure.setClickable(true);
				break;
			case up_load_IMAGE_ok:
				uploadpics_url=(List<String>) msg.obj;
				// Creation goes ahead only when at least one URL came back.
				if (uploadpics_url.size()>0) {
					createConsult();
				}
				break;
			case up_load_IMAGE_fail:
				DisWaiting();
				btn_sure.setClickable(true);
				break;
			case TIME_OUT:
				btn_sure.setClickable(true);
				showToast("请求超时,请稍后重试...");
				break;

			default:
				break;
			}
		};
	};
	
	protected void createConsult() {
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				try {
					NetTool.getInstance().getCreateNewConsult(MyApplication.getInstance().accountID,mPatientName,
							mPatientAge,mPatientSex,desc,mSelectDoctorID,uploadpics_url,mhandler,mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**点击事件*/
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_select_gender:
				hideInputKeyboard();
				final ArrayList<String> genderList = new ArrayList<String>();
				genderList.add("男");
				genderList.add("女");
				mPickerView.setTitle("请选择性别");
				mPickerView.setPicker(genderList);
				// Preselects the second entry, so the wheel opens on "女".
				mPickerView.setSelectOptions(1);
				mPickerView.setCyclic(false);
				mPickerView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2, int options3) {
						mTvGender.setText(genderList.get(options1));
					}
				});
				mPickerView.show();
				break;
			case R.id.rl_select_hosp:
				hideInputKeyboard();
				if (doctors.size()>0) {
					
					mPickerView.setTitle("选择咨询医生");
					mPickerView.setPicker(doctors);
					mPickerView.setSelectOptions(1);
					mPickerView.setCyclic(false);
					mPickerView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
						@Override
						public void onOptionsSelect(int options1, int option2, int options3) {
							// The picker index maps directly into the doctors list; the id is what
							// is sent, the name is only shown.
							mSelectDoctorID = doctors.get(options1).getDoctorid();
							mtvDoctor.setText(doctors.get(options1).getTruename());
						}
					});
					mPickerView.show();
				}else {
					showToast("没有医生可供选择");
				}
				
				break;
			case R.id.bt_back://回退
				finish();
				break;
			case R.id.btn_sure://确定
				/**获取截取数据*/
				mPatientName = patient_name_edit.getText().toString().trim();;
		    	mPatientSex = mTvGender.getText().toString().trim();
		    	mPatientAge = patient_age_edit.getText().toString().trim();
		    	desc = patient_desc_edit.getText().toString().trim();
		    	if (TextUtils.isEmpty(mPatientName)) {
					showToast("请输入姓名");
					return;
				}
		    	// Sex must read exactly "男" or "女"; any other text, such as an account value in
		    	// another form, forces the user to pick one.
		    	if (mTvGender.getText().toString().equals("男")||mTvGender.getText().toString().equals("女")) {
					
				}else {
					showToast("请选择性别");
					return;
				}
		    	if (TextUtils.isEmpty(mPatientAge)) {
					showToast("请输入年龄");
					return;
				}
		    	if (TextUtils.isEmpty(mSelectDoctorID)) {
		    		showToast("请选择咨询的医生");
		    		return;
		    	}
		    	
		    	// With pictures, creation waits for up_load_IMAGE_ok; without them it starts at
		    	// once with no waiting dialog or timeout.
		    	if (adapter.getPicList().size()>0) {
		    		/**1.上传图片*/
			    	uploadingMypics();
				}else{
					createConsult();
				}
		    	// Disabled to block a second submission; creat_fail, up_load_IMAGE_fail,
		    	// get_doctors_exception and TIME_OUT make it clickable again.
		    	btn_sure.setClickable(false);
				break;
			default:
				break;
			}
		}
	};
	
	

	protected void uploadingMypics() {
		showWaiting("正在提交...");
		// 20 * 1000 ms = 20 s before TIME_OUT closes the waiting dialog and gives the button back.
		mhandler.sendEmptyMessageDelayed(TIME_OUT, 20*1000);
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				try {
					// An exception here is only printed, so the user then sees nothing until the
					// 20 s timeout fires.
					NetTool.getInstance().uploadMultiplePicPath(mhandler, adapter.getPicList(), mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 选择图片
		private class GridOnItemClickListner implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				hideInputKeyboard();
				// The last cell is the add button: with 3 pictures the count is 4, so position 3
				// opens the selector and positions 0 to 2 open the viewer.
				if ((position + 1) == parent.getAdapter().getCount()) {
					// Matches max_select_count below, so the limit holds both here and in the
					// selector.
					if (adapter.getPicList().size()>=5) {
						showToast("最多只能上传5张图片");
						return;
					}
					Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
					intent.putExtra("show_camera", true);
					intent.putExtra("max_select_count", 5);
					intent.putExtra("select_count_mode", 1);
					if (mSelectPath != null && mSelectPath.size() > 0) {
						// Passing the earlier picks lets the selector show them as already chosen,
						// since its result replaces the whole list.
						intent.putExtra("default_list", mSelectPath);
					}
					startActivityForResult(intent, REQUEST_IMAGE);
				} else {
					// Built from mSelectPath, which is non-null here because a picture cell only
					// exists after a selection result.
					imagePaths=mSelectPath.toArray(new String[mSelectPath.size()]);
					imageBrower(position, imagePaths);
				}
			}
		}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_IMAGE:// 选择图片
				// The result replaces the previous selection rather than adding to it.
				mSelectPath = data.getStringArrayListExtra("select_result");
				adapter.setPicList(mSelectPath);
				adapter.notifyDataSetChanged();
				break;
			case delete_IMAGE:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		} else if(requestCode == delete_IMAGE) {
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * 查看图片
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(mContext, PhotoViewActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		// Started for a result so that returning from it refreshes the grid through delete_IMAGE.
		startActivityForResult(intent, delete_IMAGE);
	}
	
	//退出键盘
	public void hideInputKeyboard(){
		View focus = getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard from.
		if (focus == null) {
			return;
		}
		  ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(   focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void showToast(String content){
		// Cancelling the previous toast stops messages from queueing when the user taps
		// repeatedly.
		if(mToast != null){
			mToast.cancel();
		}
		mToast = Toast.makeText(CreateConsultActivity.this, content, Toast.LENGTH_SHORT);
		mToast.show();
	}
}
