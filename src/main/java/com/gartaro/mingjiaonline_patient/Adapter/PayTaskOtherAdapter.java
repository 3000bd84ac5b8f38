/*
 * Shows Task records as rows of R.layout.item_my_task_list and lets a pending row start payment
 * through the PayViaOtherActivity passed in. getView fills a recycled row from one Task: an icon
 * and name from the task type, then the patient and creator fields, an expert block shown only
 * when a leading expert name exists, and a status label. It then attaches a fresh myClickListener
 * to the status text, holding that row's task and status. A click with status 1 calls
 * startPayTaskActiity on the activity. The task list is shared with the caller by reference.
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

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.PayViaOtherActivity;
import com.gartaro.mingjiaonline_patient.db.bean.Task;

import java.util.ArrayList;
import java.util.List;

public class PayTaskOtherAdapter extends BaseAdapter {
	private static final String TAG = "PayTaskOtherAdapter";

	private Context context;
	/**
	 * The empty ArrayList is replaced by the constructor's argument, so the list in use is the
	 * caller's and must not be null, because getCount calls size on it without a check.
	 */
	public List<Task> lists = new ArrayList<Task>();
	private PayViaOtherActivity mPayOtherActivity;

	public PayTaskOtherAdapter(List<Task> lists, PayViaOtherActivity payOtherActivity,
			Context context) {
		this.context = context;
		this.lists = lists;
		mPayOtherActivity = payOtherActivity;
		init();
	}

	/**
	 * Clears the caller's list in place and refreshes at once, unlike setTaskList and
	 * addListDatas.
	 */
	public void clearDatas() {
		lists.clear();
		notifyDataSetChanged();
	}

	private void init() {

	}

	/**
	 * Neither setTaskList nor addListDatas calls notifyDataSetChanged, so the caller must do so
	 * after changing data.
	 */
	public void setTaskList(List<Task> clist) {
		this.lists = clist;
	}

	public void addListDatas(List<Task> clist) {
		this.lists.addAll(clist);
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
		// Ids are just positions, so they shift when items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Task task = lists.get(position);
		ViewHolder viewHolder = null;

		// A null convertView means a fresh row: inflate it, look up each child once and keep them
		// in a ViewHolder tag so later reuse skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_my_task_list, null);
			viewHolder = new ViewHolder();
			viewHolder.iv_task_type = (ImageView) convertView
					.findViewById(R.id.iv_task_type);
			viewHolder.tv_task_type_name = (TextView) convertView
					.findViewById(R.id.tv_task_type_name);
			viewHolder.tv_order_number = (TextView) convertView
					.findViewById(R.id.tv_order_number);
			viewHolder.tv_patientname = (TextView) convertView
					.findViewById(R.id.tv_patientname);
			viewHolder.tv_patient_sex = (TextView) convertView
					.findViewById(R.id.tv_patient_sex);
			viewHolder.tv_patient_age = (TextView) convertView
					.findViewById(R.id.tv_patient_age);

			viewHolder.tv_caseinfo = (TextView) convertView
					.findViewById(R.id.tv_caseinfo);
			viewHolder.tv_darpartname_creator = (TextView) convertView
					.findViewById(R.id.tv_darpartname_creator);
			viewHolder.tv_creat_doctorname = (TextView) convertView
					.findViewById(R.id.tv_creat_doctorname);
			viewHolder.tv_hospital_name = (TextView) convertView
					.findViewById(R.id.tv_hospital_name);
			viewHolder.tv_creattime = (TextView) convertView
					.findViewById(R.id.tv_creattime);
			// 专家
			viewHolder.rela_export = (RelativeLayout) convertView
					.findViewById(R.id.rela_export);
			viewHolder.tv_exprot_name = (TextView) convertView
					.findViewById(R.id.tv_exprot_name);
			viewHolder.tv_exprot_hopstailname = (TextView) convertView
					.findViewById(R.id.tv_exprot_hopstailname);

			viewHolder.tv_task_status = (TextView) convertView
					.findViewById(R.id.tv_task_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Type codes 1, 2 and 3 each set a matching drawable and label.
		int tasktype = task.getTasktype();
		switch (tasktype) {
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
		viewHolder.tv_patient_age.setText(task.getPatientage());
		viewHolder.tv_caseinfo.setText(task.getPatientCaseid());

		viewHolder.tv_darpartname_creator.setText(task
				.getCreatDepartmentName());
		viewHolder.tv_creat_doctorname.setText(task.getCreatDoctorname());
		viewHolder.tv_hospital_name.setText(task.getHospitalname());
		viewHolder.tv_creattime.setText(task.getAddtime());
		
		
		// Visibility is set in both branches because a reused row may still show the expert block
		// from an earlier task; a null or empty expert name hides the block with GONE so it takes
		// no space.
		if (!TextUtils.isEmpty(task.getLeadingExpertName())) {
			viewHolder.rela_export.setVisibility(View.VISIBLE);
			viewHolder.tv_exprot_name
					.setText(task.getLeadingExpertName());
			viewHolder.tv_exprot_hopstailname
			.setText(task.getLeadingExperthospitalname());
		} else {
			viewHolder.rela_export.setVisibility(View.GONE);
		}
		
		int taskStatus = task.getStatus();
		// Status 1 gets the pending label; every other value, including unknown ones, shows the
		// paid label.
		switch (taskStatus) {
		case 1:
			viewHolder.tv_task_status.setText("代付款");
			break;

		default:
			viewHolder.tv_task_status.setText("已付款");
			break;
		}
		// A new listener is set on each bind so a recycled row does not keep the previous task.
		// The status is captured now, so a later change to the Task has no effect on the click
		// until the row is bound again.
		viewHolder.tv_task_status.setOnClickListener(new myClickListener(
				task, position, taskStatus, viewHolder));

		return convertView;

	}

	/**
	 * Non-static inner class so it can reach mPayOtherActivity; only status 1 triggers an action,
	 * and any other status makes the click do nothing.
	 */
	class myClickListener implements View.OnClickListener {
		private ViewHolder holder;
		private Task task;
		private int position;
		private int status;

		public myClickListener(Task task, int position, int status,
				ViewHolder holder) {
			this.position = position;
			this.task = task;
			this.status = status;
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			switch (status) {
			case 1:
				mPayOtherActivity.startPayTaskActiity(task);
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Caches a row's child views; one instance lives in the tag of each inflated row.
	 */
	static class ViewHolder {
		// 任务类型 1==院内会诊 2==协同问诊 3==专家问诊
		ImageView iv_task_type;
		TextView tv_task_type_name;
		// 任务编号
		TextView tv_order_number;
		// 任务状态
		TextView tv_task_status;
		// 病人姓名
		TextView tv_patientname;
		// 性别
		TextView tv_patient_sex;
		// 年龄
		TextView tv_patient_age;
		// 病历号
		TextView tv_caseinfo;
		// 创建者科室
		TextView tv_darpartname_creator;
		// 创建者
		TextView tv_creat_doctorname;
		// 医院
		TextView tv_hospital_name;
		// 申请时间
		TextView tv_creattime;
		// 专家
		RelativeLayout rela_export;
		TextView tv_exprot_name;
		TextView tv_exprot_hopstailname;

	}
}
