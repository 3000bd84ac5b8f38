/*
 * One activity class serves four levels of a picker, selected by the "type" extra: provinces,
 * cities, hospitals or departments. Each level's list arrives as a Parcelable list extra. Picking
 * a province filters the city list by id prefix and starts a city-level instance. Picking a city
 * fetches hospitals over the network, and mHandler then starts a hospital-level instance with the
 * result. A department with children opens another department-level instance. A chosen hospital or
 * leaf department is sent with FLAG_ACTIVITY_CLEAR_TOP to CreateTaskActivity when comefrom is
 * "task", otherwise to BindCasenfoActivity, and this screen then finishes.
 */
package com.gartaro.mingjiaonline_patient.activity.caseinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.Adapter.My_provinse_Adapter;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.BaseActivity;
import com.gartaro.mingjiaonline_patient.activity.CreateTaskActivity;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.db.bean.InfoDataBean;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProvinceActivity extends BaseActivity {
	/**
	 * Message codes sent to mHandler after the hospital lookup for a tapped city.
	 */
	public static final int GET_HOSPITAL_OK = 14; // 获得医院
	public static final int GET_HOSPITAL_NULL = 15; // 没有获得医院

	private static final String tag = "ProvinceActivity";
	private AccountInfo user;
	private Button bt_back; // 返回
	private TextView mTitle; // 标题
	private ListView mProvincesListview;
	private Context mContext;
	private ArrayList<InfoDataBean> provincess;
	private ArrayList<InfoDataBean> citys;
	private ArrayList<InfoDataBean> hospitals;
	private ArrayList<InfoDataBean> departments;

	private String type; // 是省列表 还是市列表 还是医院 还是科室
	private String comefrom; // 来源：为 task 时返回创建任务页，否则返回绑定病历页

	private My_provinse_Adapter adapter;
	private InfoDataBean cickProvince; // 点击的条目
	private ArrayList<InfoDataBean> provincess_citys = new ArrayList<InfoDataBean>();
	private ArrayList<InfoDataBean> comeCitysDatas = new ArrayList<InfoDataBean>();
	private ArrayList<InfoDataBean> compareLists;// 属于哪一个数组
	private InfoDataBean myInfoBean;// 我的信息

	/**
	 * GET_HOSPITAL_NULL does nothing, so tapping a city with no hospitals leaves this screen
	 * unchanged.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_HOSPITAL_OK:// 获得医院
				// This local shadows the hospitals field. Only the fetched list is forwarded to
				// the next screen.
				final ArrayList<InfoDataBean> hospitals = (ArrayList<InfoDataBean>) msg.obj;
				// 进入医院列表
				Intent hospitalIntent = new Intent();
				hospitalIntent.putExtra("type", "hospitals");
				hospitalIntent.putParcelableArrayListExtra("hospitals", hospitals);
				// comefrom is passed down each level so the final pick can choose the screen it
				// returns to.
				hospitalIntent.putExtra("comefrom", comefrom);
				hospitalIntent.setClass(mContext, ProvinceActivity.class);
				startActivity(hospitalIntent);
				break;
			case GET_HOSPITAL_NULL:// 没有获得医院
				break;
			default:
				break;
			}
		};
	};
	private ArrayList<InfoDataBean> offers;
	private ArrayList<InfoDataBean> dotctors;
	private ArrayList<String> ids=new ArrayList<String>();
	/**
	 * The four steps run in this order. findViewById needs the layout that loadViewLayout sets,
	 * and setListener and processLogic use the views it finds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadViewLayout();
		findViewById();
		setListener();
		processLogic();
	}

	@Override
	protected void loadViewLayout() {
		type = getIntent().getStringExtra("type");
		comefrom = getIntent().getStringExtra("comefrom");
		compareLists = new ArrayList<InfoDataBean>();
		// Only the extras for the current level are expected; the others are null. The province
		// level also needs "citys", because a province tap filters that list.
		provincess = getIntent().getParcelableArrayListExtra("provincess");
		citys = getIntent().getParcelableArrayListExtra("citys");
		comeCitysDatas = getIntent().getParcelableArrayListExtra("comeCitysDatas");
		hospitals = getIntent().getParcelableArrayListExtra("hospitals");
		departments = getIntent().getParcelableArrayListExtra("department");
		offers=getIntent().getParcelableArrayListExtra("offers");
		dotctors=getIntent().getParcelableArrayListExtra("dotctors");
		// This overwrites the empty list with the extra, which may be absent. The match loop in
		// processLogic checks for null.
		ids=getIntent().getStringArrayListExtra("departmentpids");
		mContext = this;
		setContentView(R.layout.activity_edit_province_list);
		setColor(this, "#027D85");
	}

	@Override
	protected void findViewById() {
		bt_back = (Button) findViewById(R.id.bt_back);
		mProvincesListview = (ListView) findViewById(R.id.province_listview);
		mTitle = (TextView) findViewById(R.id.tv_title);
	}

	@Override
	protected void setListener() {
		bt_back.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void processLogic() {
		// Falls back to the saved username when the application holds none.
		String userName = MyApplication.getInstance().userName;
		if(TextUtils.isEmpty(userName)){
			userName = SharedPreferencesUtil.getShareString("username", mContext);
		}
		user = AccountInfoDbHelper.getInstance().getAccountInfo(userName, mContext);
		myInfoBean = null;
		List<InfoDataBean> otherProvinces = new ArrayList<InfoDataBean>();
		List<InfoDataBean> showProvinces = new ArrayList<InfoDataBean>();
		// Because idStr is empty, an item is pinned only if its id or name is empty or its id is
		// in ids. If several items match, only the last one is kept, and the earlier matches go
		// into neither list.
		String idStr = "";
		// An unrecognised type leaves compareLists as the empty list from loadViewLayout, so nothing is
		// shown. If the extra for a recognised type is missing, compareLists is null and the loop
		// below throws.
		if (type.equals("area")) {
			mTitle.setText("选择省份");
			compareLists = provincess;
		}else if(type.equals("city")){
			mTitle.setText("选择城市");
			compareLists = comeCitysDatas;
		}else if(type.equals("hospitals")){
			mTitle.setText("选择医院");
			compareLists = hospitals;
		}else if(type.equals("department")){
			mTitle.setText("选择科室");
			compareLists = departments;
		}
		// For example, ids = ["5"] over items with ids 3, 5 and 7 gives the order 5, 3, 7, and the
		// adapter is told that the first row is pinned.
		for (InfoDataBean infoDataBean : compareLists) {
			if(infoDataBean.getItemId().equals(idStr) || infoDataBean.getItemName().equals(idStr)||(ids!=null&&ids.contains(infoDataBean.getItemId()))){
				myInfoBean = infoDataBean;
			}else{
				otherProvinces.add(infoDataBean);
			}
		}
		if(myInfoBean != null){
			showProvinces.add(myInfoBean);
		}
		showProvinces.addAll(otherProvinces);
		adapter = new My_provinse_Adapter(mContext, showProvinces,myInfoBean != null,type);
		// A row arrow is shown only on the province and department levels.
		adapter.setArrow_show(type.equals("area")||type.equals("department")?true:false);
		mProvincesListview.setAdapter(adapter);
		mProvincesListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cickProvince = (InfoDataBean) parent.getAdapter().getItem(position);
				// 置顶的已选条目且没有下级时不响应（省份列表除外）
				if(!type.equals("area")&&position==0&&myInfoBean!=null&&cickProvince.getChilds()==null){
					return;
				}
				if (type.equals("area")) {
					provincess_citys.clear();
					// citys must be non-null here. Cities whose id starts with the province id are
					// kept: province "11" keeps "1101" and "1102" but drops "1201".
					provincess_citys.addAll(citys);
					Iterator<InfoDataBean> iterator = provincess_citys.iterator();
					while (iterator.hasNext()) {
						InfoDataBean infoDataBean = iterator.next();
						if (!infoDataBean.getItemId().startsWith(cickProvince.getItemId())) {
							iterator.remove();
						}
					}
					Intent city = new Intent();
					city.setClass(mContext, ProvinceActivity.class);
					city.putExtra("type", "city");
					city.putExtra("comefrom", comefrom);
					city.putExtra("provinceName", cickProvince.getItemName());
					city.putExtra("provinceId", cickProvince.getItemId());
					city.putParcelableArrayListExtra("comeCitysDatas", provincess_citys);
					startActivity(city);
					// The slide animation applies only to the province-to-city step.
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				} else if (type.equals("city")) {
					// 如果是市，那么就可以获得医院
					ThreadPoolManager.getInstance().addTask(new Runnable() {

						@Override
						public void run() {
							// Runs on a pool thread. The result reaches mHandler, which opens the
							// hospital level on the main thread.
							NetTool.getInstance().getHospitaDatasByAreaid_inMyInfo(cickProvince.getItemId(), mHandler);
						}
					});
				} else if (type.equals("hospitals")) {
					Intent data = new Intent();
					data.setAction("hosptail_chose");
					data.putExtra("cickProvince", cickProvince);
					// If an instance of the target screen is already in the back stack, the picker
					// screens above it are cleared and the pick is delivered to that screen.
					data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Only comefrom equal to "task" routes to CreateTaskActivity. A null, empty or
					// any other value routes to BindCasenfoActivity.
					if(!TextUtils.isEmpty(comefrom)&&comefrom.equals("task")){
						data.setClass(mContext, CreateTaskActivity.class);
					}else{
						data.setClass(mContext, BindCasenfoActivity.class);
					}
					startActivity(data);
					// Finishes this level. The levels below it are removed by the clear-top flag
					// when the target is already in the stack.
					finish();
				} else if (type.equals("department")) {
					//如果是科室，判断是否有下一级科室，如果有，直接进入下一级
					if (cickProvince.getChilds()!=null&&cickProvince.getChilds().size()>0) {
						ArrayList<InfoDataBean> departments = cickProvince.getChilds();
						Intent departmentIntent = new Intent();
						// comefrom is forwarded only when non-empty. The hospital and city intents
						// forward it unconditionally.
						if(!TextUtils.isEmpty(comefrom)){
							departmentIntent.putExtra("comefrom", comefrom);
						}
						departmentIntent.putExtra("type", "department");
						departmentIntent.putParcelableArrayListExtra("department", departments);
						departmentIntent.setClass(mContext, ProvinceActivity.class);
						startActivity(departmentIntent);
					}else{
						Intent data = new Intent();
						data.setAction("department_chose");
						data.putExtra("cickProvince", cickProvince);
						data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if(!TextUtils.isEmpty(comefrom)&&comefrom.equals("task")){
							data.setClass(mContext, CreateTaskActivity.class);
						}else{
							data.setClass(mContext, BindCasenfoActivity.class);
						}
						startActivity(data);
						finish();
					}
				}
			}
		});
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				// Back leaves only the current level. Earlier levels stay in the stack.
				finish();
				break;
			}
		}
	};

}
