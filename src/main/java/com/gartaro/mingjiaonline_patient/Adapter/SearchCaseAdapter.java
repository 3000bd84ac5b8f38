/*
 * Lists CaseInfo search results as rows of R.layout.list_item_search_mycaseinfo, showing medical
 * number, name, sex, age and hospital name. The adapter keeps the current keyword and colors it
 * inside the medical number each time a row is bound. setKeyword only stores the new value, so
 * callers must call notifyDataSetChanged for visible rows to update their highlight.
 */
package com.gartaro.mingjiaonline_patient.Adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.bean.CaseInfo;

import java.util.List;

public class SearchCaseAdapter extends BaseAdapter {

	private List<CaseInfo> mDataList;
	private Context mContext;
	private String keyword;

	public SearchCaseAdapter(List<CaseInfo> dataList, String key,
			Context context) {
		mDataList = dataList;
		mContext = context;
		keyword = key;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getView index into it directly.
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CaseInfo item = mDataList.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_search_mycaseinfo, null);
			holder = new ViewHolder();
			holder.medicalno = (TextView) convertView
					.findViewById(R.id.tv_medicalno);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.sex = (TextView) convertView.findViewById(R.id.tv_sex);
			holder.age = (TextView) convertView.findViewById(R.id.tv_age);
			holder.hosptailname = (TextView) convertView
					.findViewById(R.id.tv_hopstailname);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		// Highlight the first occurrence of the search keyword in the medical number
		String Medicalno = item.getMedicalno();
		// A new builder on each bind keeps a reused row from carrying the color span of an earlier
		// item.
		SpannableStringBuilder style = new SpannableStringBuilder(Medicalno);
		if (!TextUtils.isEmpty(keyword)) {
			// The match is case sensitive. For medical number "A12312" and keyword "123", fstart
			// is 1 and fend is 4, so characters 1 to 3 are colored and the later "12" is not.
			int fstart = Medicalno.indexOf(keyword);
			if (fstart != -1) {
				int fend = fstart + keyword.length();
				// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the match out of the
				// colored span.
				style.setSpan(new ForegroundColorSpan(mContext.getResources()
						.getColor(R.color.search_datas_blue)), fstart, fend,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		holder.medicalno.setText(style);
		holder.name.setText(item.getName());
		holder.sex.setText(item.getSex());
		holder.age.setText(item.getAge());
		holder.hosptailname.setText(item.getHospitalname());
		return convertView;
	}

	static class ViewHolder {

		TextView medicalno;
		TextView name;
		TextView sex;
		TextView age;
		TextView hosptailname;
	}
}
