/*
 * Fills a ListView with case records, one row per CaseInfo showing card number, creation time,
 * name, sex, age and hospital name. The adapter keeps the caller's list object itself. removeItem
 * and addData change that list and refresh the view, while setUserinfos only swaps the reference.
 */
package com.gartaro.mingjiaonline_patient.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.bean.CaseInfo;

import java.util.List;

/**
 * 病例历史adapter
 */
public class MyCaseInfoAdapter extends BaseAdapter {
    private Context context;
    /**
     * Public and shared with whoever passed it in, so changes made from outside appear only after
     * notifyDataSetChanged.
     */
    public List<CaseInfo> lists;
    
    /**
     * deletePosition must be within 0..size-1, or List.remove throws IndexOutOfBoundsException.
     */
    public void removeItem(int deletePosition){
    	this.lists.remove(deletePosition);
        notifyDataSetChanged();
    }

    public List<CaseInfo> getUserinfos(){
        return lists;
    }

    /**
     * Appends to the held list, so that list must be non-null and modifiable.
     */
    public void addData(List<CaseInfo> adds){
        lists.addAll(adds);
        notifyDataSetChanged();
    }
    /**
     * Does not call notifyDataSetChanged; the caller must call it for the ListView to show the new
     * list.
     */
    public void setUserinfos(List<CaseInfo> userinfos){
    	this.lists = userinfos;
    }
    
    public MyCaseInfoAdapter(Context context, List<CaseInfo> userinfos) {
        this.context = context;
        lists = userinfos;
    }

    @Override
    public int getCount() {
        return lists == null? 0: lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids shift when rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	CaseInfo itembean = lists.get(position);
        ViewHolder viewHolder;
        // Only a fresh row pays for inflation and view lookups; a recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_mycaseinfo,null);
            viewHolder = new ViewHolder();
            viewHolder.tv_medicalno = (TextView) convertView.findViewById(R.id.tv_medicalno);
            viewHolder.tv_addtime = (TextView) convertView.findViewById(R.id.tv_addtime);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_sex = (TextView) convertView.findViewById(R.id.tv_sex);
            viewHolder.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
            viewHolder.tv_hosptailname = (TextView) convertView.findViewById(R.id.tv_hopstailname);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field is rewritten on each bind, because a recycled row still shows the previous
        // record's values.
        viewHolder.tv_medicalno.setText(itembean.getMedicalno());
        viewHolder.tv_addtime.setText(itembean.getAddtime());
        viewHolder.tv_name.setText(itembean.getName());
        viewHolder.tv_sex.setText(itembean.getSex());
        viewHolder.tv_age.setText(itembean.getAge());
        viewHolder.tv_hosptailname.setText(itembean.getHospitalname());
        return convertView;
    }



    private static class ViewHolder{
        //就诊卡号
        TextView tv_medicalno;
        //建档时间
        TextView tv_addtime;
        //患者姓名
        TextView tv_name;
        //性别
        TextView tv_sex;
        //年龄
        TextView tv_age;
        //医院名称
        TextView tv_hosptailname;
    }
}
