/*
 * Binds a list of PayLog records to rows of R.layout.cash_log_list_item, one row per record. Each
 * row shows the balance, a formatted add time, a type label chosen from the purpose code and a
 * signed price. removeItem, clearDatas and addData change the shared list in place and then
 * refresh. setUserinfos swaps the list without refreshing, so a caller using it must call
 * notifyDataSetChanged afterwards.
 */
package com.gartaro.mingjiaonline_patient.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.bean.PayLog;
import com.gartaro.mingjiaonline_patient.util.StringUtil;

import java.util.List;

public class PayLog_Adapter extends BaseAdapter {
	/**
	 * The constructor stores the caller's list reference, so the in-place mutators below also
	 * change the caller's list.
	 */
	public List<PayLog> lists;
	private Context context;

	public void removeItem(int position) {
		lists.remove(position);
		notifyDataSetChanged();

	}

	public void clearDatas() {
		lists.clear();
		notifyDataSetChanged();
	}

	public List<PayLog> getUserinfos() {
		return lists;
	}

	public void addData(List<PayLog> adds) {
		lists.addAll(adds);
		notifyDataSetChanged();
	}

	public void setUserinfos(List<PayLog> userinfos) {
		this.lists = userinfos;
	}

	public PayLog_Adapter(Context context, List<PayLog> userinfos) {
		this.context = context;
		this.lists = userinfos;

	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem, getView and the mutators still need it
		// non-null.
		return lists == null ? 0 : lists.size();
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
		final PayLog log = lists.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.cash_log_list_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.tv_type = (TextView) convertView
					.findViewById(R.id.tv_type);
			viewHolder.tv_balance = (TextView) convertView
					.findViewById(R.id.tv_balance);
			viewHolder.tv_add_time = (TextView) convertView
					.findViewById(R.id.tv_add_time);
			viewHolder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_price);
			// The holder is stored as the tag so a reused convertView skips the findViewById
			// lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tv_balance
				.setText("余额：" + log.getBalance());
		viewHolder.tv_add_time.setText(StringUtil.getInstance()
				.getListTimeStringByMyfromat(log.getAddtime()));
		String prices = log.getPrice();
		// getPurpose must hold a decimal integer string, since Integer.valueOf throws
		// NumberFormatException otherwise; codes 1 to 7 each get a fixed label.
		switch (Integer.valueOf(log.getPurpose())) {
		case 1:
			viewHolder.tv_type.setText("充值");
			break;
		case 2:
			viewHolder.tv_type.setText("转入");
			break;
		case 3:
			viewHolder.tv_type.setText("支出");
			break;
		case 4:
			viewHolder.tv_type.setText("提现");
			break;
		case 5:
			viewHolder.tv_type.setText("分红");
			break;
		case 6:
			viewHolder.tv_type.setText("税收");
			break;
		case 7:
			viewHolder.tv_type.setText("其他");
			break;

		default:
			break;
		}
		// Type "1" gets a plus sign and any other type gets a minus, so price "50" shows as "+50"
		// or "-50"; getType must not return null.
		if (log.getType().equals("1")) {

			prices = "+" + prices;
		} else {
			prices = "-" + prices;
		}
		viewHolder.tv_price.setText(prices);
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_type;
		TextView tv_balance;
		TextView tv_add_time;
		TextView tv_price;
	}
}
