/*
 * Renders the patient's task list in a ListView. Each row shows the task type icon and label,
 * order and patient details, creator, hospital, time, an optional leading-expert block and a
 * status label. Tapping the status label records the task as the operation bean. Depending on the
 * status, it then asks the TaskReportFragment to open the payment or report screen, or it shows an
 * in-progress toast. The list is the caller's own object, so clearDatas empties it for the caller
 * too; setTaskList and addListDatas change the data without notifying the view.
 */
package com.gartaro.mingjiaonline_patient.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.fragment.TaskReportFragment;
import com.gartaro.mingjiaonline_patient.db.bean.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务列表Adapter
 */

public class MyTaskListAdapter extends BaseAdapter{

	private static final java.lang.String TAG = "MyTaskListAdapter";
	/**
	 * The constructor replaces this initial empty list with its argument. getCount does not check
	 * for null, so that argument must be non-null.
	 */
	public List<Task> lists = new ArrayList<Task>();
	private Context context;
	private Task operationBean;
	/**
	 * Receives the pay and report navigation calls from the row click listener.
	 */
	private TaskReportFragment taskFragment;



	public MyTaskListAdapter(List<Task> lists, TaskReportFragment mFragment, Context context) {
		this.context = context;
		this.lists = lists;
		this.taskFragment = mFragment;
		init();
	}
	public void clearDatas() {
		lists.clear();
		notifyDataSetChanged();
	}

	private void init(){

	}
	public void setTaskList(List<Task> lists){
		this.lists = lists;
	}

	/**
	 * addAll needs the held list to be modifiable; an immutable list given to the constructor or
	 * setTaskList makes this throw UnsupportedOperationException.
	 */
	public void addListDatas(List<Task> addlists){
		lists.addAll(addlists);
	}
	/**
	 * Returns the task whose status label was last tapped, or null if none has been tapped since
	 * construction.
	 */
	public Task  getOperationBean(){
		return operationBean;
	}
	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position,View convertView, ViewGroup parent) {

		final ViewHolder viewHolder;
		Task task = lists.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_my_task_list,null);
			viewHolder = new ViewHolder();
			viewHolder.iv_task_type = (ImageView) convertView.findViewById(R.id.iv_task_type);
			viewHolder.tv_task_type_name = (TextView) convertView.findViewById(R.id.tv_task_type_name);
			viewHolder.tv_order_number = (TextView)convertView.findViewById(R.id.tv_order_number);
			viewHolder.tv_patientname = (TextView) convertView.findViewById(R.id.tv_patientname);
			viewHolder.tv_patient_sex = (TextView) convertView.findViewById(R.id.tv_patient_sex);
			viewHolder.tv_patient_age = (TextView) convertView.findViewById(R.id.tv_patient_age);
			viewHolder.tv_caseinfo = (TextView) convertView.findViewById(R.id.tv_caseinfo);
			viewHolder.tv_darpartname_creator = (TextView) convertView.findViewById(R.id.tv_darpartname_creator);
			viewHolder.tv_creat_doctorname = (TextView) convertView.findViewById(R.id.tv_creat_doctorname);
			viewHolder.tv_hospital_name = (TextView) convertView.findViewById(R.id.tv_hospital_name);
			viewHolder.tv_creattime = (TextView) convertView.findViewById(R.id.tv_creattime);
			viewHolder.rela_export = (RelativeLayout) convertView.findViewById(R.id.rela_export);
			viewHolder.tv_exprot_name = (TextView) convertView.findViewById(R.id.tv_exprot_name);
			viewHolder.tv_exprot_hopstailname = (TextView) convertView.findViewById(R.id.tv_exprot_hopstailname);
			viewHolder.tv_task_status = (TextView) convertView.findViewById(R.id.tv_task_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		//动态设置图片以及名称
		int tasktype = task.getTasktype();
		// Type codes 1, 2 and 3 select the icon and label for in-hospital consultation,
		// collaborative consultation and expert consultation.
		switch(tasktype){
			case 1:
				viewHolder.iv_task_type.setImageResource(R.drawable.tasktype_1);
				viewHolder.tv_task_type_name.setText("院内会诊");
				break;
			case 2:
				viewHolder.iv_task_type.setImageResource(R.drawable.tasktype_2);
				viewHolder.tv_task_type_name.setText("协同问诊");
				break;
			case 3:
				viewHolder.iv_task_type.setImageResource(R.drawable.tasktype_3);
				viewHolder.tv_task_type_name.setText("专家问诊");
				break;

			default:
				break;
		}
		viewHolder.tv_order_number.setText(task.getOrderid());
		viewHolder.tv_patientname.setText(task.getPatientname());
		viewHolder.tv_patient_sex.setText(task.getPatientsex());
		// Age is shown with the 岁 suffix, so 35 becomes 35岁.
		viewHolder.tv_patient_age.setText(task.getPatientage()+"岁");
		viewHolder.tv_caseinfo.setText(task.getPatientCaseid());
		viewHolder.tv_darpartname_creator.setText(task.getCreatDepartmentName());
		viewHolder.tv_creat_doctorname.setText(task.getCreatDoctorname());
		viewHolder.tv_hospital_name.setText(task.getHospitalname());
		viewHolder.tv_creattime.setText(task.getAddtime());
        // The expert block is shown only when a leading expert name is present and is hidden
        // otherwise. Both branches set visibility because a recycled row may carry the other
        // state.
        if (!TextUtils.isEmpty(task.getLeadingExpertName())){
			viewHolder.rela_export.setVisibility(View.VISIBLE);
			viewHolder.tv_exprot_name.setText(task.getLeadingExpertName());
			viewHolder.tv_exprot_hopstailname.setText(task.getLeadingExperthospitalname());
		}else {
			viewHolder.rela_export.setVisibility(View.GONE);
		}
		final int taskStatus = task.getStatus();
		// Status 1 shows the pay label, 2 to 4 all show in progress, and 5 shows completed; the
		// same codes choose the click action in myClickListener.
		switch(taskStatus){
			case 1:
				viewHolder.tv_task_status.setText("付款");
				break;
			case 2:
				viewHolder.tv_task_status.setText("进行中");
				break;
			case 3:
				viewHolder.tv_task_status.setText("进行中");
				break;
			case 4:
				viewHolder.tv_task_status.setText("进行中");
				break;
			case 5:
				viewHolder.tv_task_status.setText("已完成");

				break;
		}
		// A new listener is built on every bind so that a recycled row acts on the task it now
		// shows, not the one it showed before.
		viewHolder.tv_task_status.setOnClickListener(new myClickListener(task,position,taskStatus,viewHolder));
		return convertView;
	}

	static class ViewHolder {
		//任务类型图片
		ImageView iv_task_type;
		//任务类型名称
		TextView tv_task_type_name;
		//订单号
		TextView tv_order_number;
		//患者姓名
		TextView tv_patientname;
		//患者性别
		TextView tv_patient_sex;
		//患者年龄
		TextView tv_patient_age;

		//患者病例id
		TextView tv_caseinfo;

		//创建人所在科室名称
		TextView tv_darpartname_creator;

		//创建人姓名以及职称
		TextView tv_creat_doctorname;

		//创建任务医院名称
		TextView tv_hospital_name;

		//任务创建时间
		TextView tv_creattime;

		//专家相关信息View
		RelativeLayout rela_export;

		//专家姓名
		TextView tv_exprot_name;

		//专家所在医院
		TextView tv_exprot_hopstailname;
		//任务状态
		TextView tv_task_status;

	}

	/**
	 * An inner, non-static class, so it can set the adapter's operationBean and reach its context
	 * and fragment.
	 */
	class myClickListener implements View.OnClickListener  {
		private Task task;
		private int position;
		private int status;
		private ViewHolder holder;
		public myClickListener(Task task,int position,int status,ViewHolder holder) {

			this.position = position;
			this.task = task;
			this.status = status;
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			// Set before the switch, so getOperationBean returns this task even for statuses that
			// only show a toast.
			operationBean = task;
			switch (status){
				case 1:
					taskFragment.startPayTaskActiity(task);
					break;
				case 2:
				case 3:
				case 4:
					Toast.makeText(context, "进行中", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					taskFragment.startCloudReportActiity(task);
					break;

			}
		}
	}


}
