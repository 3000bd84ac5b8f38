/*
 * Feeds a spinner-style list of strings, drawn with R.layout.login_spinner_item2, and marks the
 * entry equal to strs with a checkmark icon. strs holds the selected value. setStrs and
 * setUserinfos only store their argument and do not refresh, while removeItem also calls
 * notifyDataSetChanged.
 */
package com.gartaro.mingjiaonline_patient.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;

import java.util.List;

public class SpinnerList_Company_Adapter extends BaseAdapter {
	/**
	 * The selected value is compared with equals against each entry: with strs "B" and entries A,
	 * B, C, only the second row shows the mark. A null strs matches no row.
	 */
	private String strs;

	public String getStrs() {
		return strs;
	}

	public void setStrs(String strs) {
		this.strs = strs;
	}

	public void removeItem(int position) {
		userinfos.remove(position);
		notifyDataSetChanged();

	}

	public List<String> getUserinfos() {
		return userinfos;
	}

	public void setUserinfos(List<String> userinfos) {
		this.userinfos = userinfos;
	}

	private Context context;
	private List<String> userinfos;

	public SpinnerList_Company_Adapter(Context context, List<String> userinfos,String srt) {
		this.context = context;
		this.userinfos = userinfos;
		strs =srt;

	}

	@Override
	public int getCount() {

		// There is no null check here, so the list passed in must not be null.
		return userinfos.size();
	}

	@Override
	public Object getItem(int position) {

		return userinfos.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Ids are positions, so they shift after removeItem.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String str = userinfos.get(position);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.login_spinner_item2,
					null);
			viewHolder = new ViewHolder();
			viewHolder.UserName = (TextView) convertView
					.findViewById(R.id.tv_username);
			viewHolder.iv_checkmark_icon = (ImageView)convertView.findViewById(R.id.iv_checkmark_icon);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Entries must be non-null because equals is called on each one below. Both visibility
		// branches are needed because a recycled row may still show the mark from another entry.
		viewHolder.UserName.setText(str);
		// Show the checkmark only on the currently selected entry
		if(str.equals(strs)){
			viewHolder.iv_checkmark_icon.setVisibility(View.VISIBLE);
		}else{
			viewHolder.iv_checkmark_icon.setVisibility(View.GONE);
		}
		

		return convertView;
	}

	private static class ViewHolder {
		TextView UserName;
		ImageView iv_checkmark_icon;
	}
}
