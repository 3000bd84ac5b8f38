/*
 * Shows the chosen local pictures in a grid followed by one extra add cell, loading thumbnails
 * with Universal Image Loader. The picture list is static, so every instance and the static getter
 * and setter read and write the same paths. A grid shows changes only once it is redrawn or
 * notified.
 */
package com.gartaro.mingjiaonline_patient.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.gartaro.mingjiaonline_patient.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 选择图片网格适配器，最后一项为添加按钮
 */
public class PatientChoosePicsGridAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * This list is static, so it is shared by every instance and outlives the adapter. clearData
	 * and setPicList affect all grids.
	 */
	public static List<String> mPicList = new LinkedList<String>();
	public static List<String> getPicList()
	{
		return mPicList;
	}

	public static void setPicList(List<String> mPicList)
	{
		PatientChoosePicsGridAdapter.mPicList = mPicList;
	}

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public PatientChoosePicsGridAdapter(Context aContext) {
		mContext = aContext;
		imageLoader = ImageLoader.getInstance();
		// Loading, empty-URI and failure states all show the take-picture drawable; bitmaps are
		// cached in memory only and fade in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_regsiter_take_pic)
				.showImageForEmptyUri(R.drawable.icon_regsiter_take_pic)
				.showImageOnFail(R.drawable.icon_regsiter_take_pic).cacheInMemory(true)
				.cacheOnDisk(false).displayer(new FadeInBitmapDisplayer(300))
				.build();
	}

	@Override
	public int getCount() {
		// One cell more than there are pictures: with 3 paths the count is 4 and position 3 is the
		// add cell.
		return mPicList.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// Valid only below mPicList.size(). The add-button cell has no item.
		return mPicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;

		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.patient_choosepics_girdview_item, null);
			holder = new ViewHolder();
			holder.ivAvatar = (ImageView) view.findViewById(R.id.refresh);
			holder.plusIcon = view.findViewById(R.id.member_manager);
			holder.infoIcon = view.findViewById(R.id.member_info);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}

		// The add cell shows the plus view and hides the info view; picture cells do the reverse.
		if ( position == mPicList.size()) {
			holder.plusIcon.setVisibility(View.VISIBLE);
			holder.infoIcon.setVisibility(View.GONE);
			// 复用的格子可能还显示着或正在加载一张图片
			imageLoader.cancelDisplayTask(holder.ivAvatar);
			holder.ivAvatar.setImageDrawable(null);
		}
		else
		{
			holder.plusIcon.setVisibility(View.GONE);
			holder.infoIcon.setVisibility(View.VISIBLE);
			String item = mPicList.get(position);
			imageLoader.displayImage("file://"+item, holder.ivAvatar, options);
		}
		return view;
	}

	static class ViewHolder {
		ImageView ivAvatar;
		View plusIcon;
		View infoIcon;
	}

	/**
	 * Clears the shared list without notifying; call notifyDataSetChanged afterwards so the grid
	 * drops to the add cell alone.
	 */
	public void clearData(){
		mPicList.clear();
	}
}
