/*
 * Backs a list of InfoDataBean rows. Each row shows the item name. It shows the selected marker
 * only on row 0 while the list is pinned, and the arrow whenever setArrow_show was last given
 * true. Rows are reused through convertView, so both visibilities are set again on every call.
 */
package com.gartaro.mingjiaonline_patient.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.bean.InfoDataBean;

import java.util.List;

/**
 * 省、市、医院、科室列表；置顶时第0行是已选条目
 */
public class My_provinse_Adapter extends BaseAdapter {
	private Context context;
	private List<InfoDataBean> lists;
	private boolean isPinned;
	private boolean arrow_show;

	public My_provinse_Adapter(Context context, List<InfoDataBean> lists, boolean isPinned, String type) {
		this.context = context;
		this.lists = lists;
		this.isPinned = isPinned;
	}

	/**
	 * Takes effect on the next getView call; nothing here calls notifyDataSetChanged.
	 */
	public void setArrow_show(boolean arrow_show) {
		this.arrow_show = arrow_show;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_province, null);
		}
		((TextView) convertView.findViewById(R.id.tv_item_name)).setText(lists.get(position).getItemName());
		// Set on every call, not just after inflating, because a reused row may have been row 0
		// before.
		convertView.findViewById(R.id.tv_selected).setVisibility(isPinned && position == 0 ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.tv_arrow).setVisibility(arrow_show ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
