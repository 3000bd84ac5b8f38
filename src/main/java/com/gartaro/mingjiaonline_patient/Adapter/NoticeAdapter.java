/*
 * Shows notices in a ListView, with unread ones in black and read ones in the normal tab colour,
 * each with its time formatted from a seconds timestamp. The held list belongs to the caller, and
 * only clearDatas refreshes the view; addListDatas and setItems leave that to the caller.
 */
package com.gartaro.mingjiaonline_patient.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.bean.NoticeInfo;
import com.gartaro.mingjiaonline_patient.util.StringUtil;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<NoticeInfo> items;

	public void addListDatas(List<NoticeInfo> addlists){
		items.addAll(addlists);
	}
	public NoticeAdapter(List<NoticeInfo> items, Context context) {
		this.items = items;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	public void setItems(List<NoticeInfo> items){
		this.items = items;
	}
	public void clearDatas() {
		items.clear();
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		// items must be non-null; there is no empty fallback here.
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView,
						final ViewGroup parent) {
		View view = convertView;
		NoticeInfo itemBean = items.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			view = inflater.inflate(
					R.layout.manager_group_list_item_parent, null);
			viewHolder = new ViewHolder();
			viewHolder.content = (TextView) view.findViewById(R.id.id_content);
			viewHolder.addTime = (TextView) view.findViewById(R.id.add_time);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		String isReaded = itemBean.getReaded();
		// getReaded must be non-null here; "1" marks a read notice and any other value counts as
		// unread.
		if(isReaded.equals("1")){
			viewHolder.content.setTextColor(context.getResources().getColor(R.color.tab_text_normal));
		}else{
			viewHolder.content.setTextColor(context.getResources().getColor(R.color.black));
		}
		// After the content, the time is set: the seconds string is parsed and multiplied by 1000
		// for milliseconds, so "90" becomes 90000. A non-numeric or empty value makes
		// Long.parseLong throw NumberFormatException.
		viewHolder.content.setText(itemBean.getContent());

		// 时间为秒级时间戳
		viewHolder.addTime.setText(StringUtil.getInstance().getFormatedTime(Long.parseLong(itemBean.getAddtime()) * 1000,"MM月dd日 HH:mm"));


		return view;
	}

	static class ViewHolder {
		TextView content;
		TextView addTime;
	}

}
