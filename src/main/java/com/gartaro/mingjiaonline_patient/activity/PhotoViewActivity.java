/*
 * Shows a list of image paths full screen in a swipeable pager, one ImageDetailFragment per page,
 * and lets the user delete the shown picture. The paths and the start page come from the launching
 * intent; a "from" extra ending in "net" hides the delete button, and each page fragment is told
 * about that. A page-change listener keeps the "n/total" indicator, the current index and the
 * current path in step. Deleting after confirmation removes the path both from the shared list in
 * PatientChoosePicsGridAdapter and from this screen's list, then rebuilds the pager or closes the
 * screen when no image is left.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.Adapter.PatientChoosePicsGridAdapter;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.view.ConfirmCancelAlertDialog;
import com.gartaro.mingjiaonline_patient.view.HackyViewPager;
import com.gartaro.mingjiaonline_patient.view.ImageDetailFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 浏览大图
 */
public class PhotoViewActivity extends FragmentActivity {

	/**
	 * Intent keys: EXTRA_IMAGE_URLS carries a String array of paths and EXTRA_IMAGE_INDEX the page
	 * to open first, which defaults to 0.
	 */
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_INDEX = "image_index";

	private static final String STATE_POSITION = "STATE_POSITION";

	private HackyViewPager mPager;
	/**
	 * pagerPosition and itemImage_path mirror the page on screen; onPageSelected updates both and
	 * the delete callback reads both.
	 */
	private int pagerPosition;
	private TextView indicator;
	private List<String> image_urls;
	private ImagePagerAdapter mAdapter;
	private Button btn_back;
	private Button btn_delete_pic;
	private Context mContext;
	private String itemImage_path;
	private String from;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.image_detail_pager);
		BaseActivity.setColor(this, "#000000");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_delete_pic = (Button) findViewById(R.id.btn_delete_pic);
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		String[] urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		from=getIntent().getStringExtra("from");
		// Runs before the adapter is created, so getItem sees the final visibility of the delete
		// button.
		if(!TextUtils.isEmpty(from)&&from.endsWith("net")) {
			btn_delete_pic.setVisibility(View.GONE);
		}
		// Requires the URL array extra to be present and the start index to lie within it, or this
		// line throws.
		itemImage_path=urls[pagerPosition];
		// The list is copied into an ArrayList because the list from Arrays.asList has a fixed
		// size and the remove() done on delete would throw on it.
		image_urls = new ArrayList<String>(Arrays.asList(urls));
		mPager = (HackyViewPager) findViewById(R.id.pager);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), image_urls);
		mPager.setAdapter(mAdapter);
		indicator = (TextView) findViewById(R.id.indicator);
		// The first text always says page 1; for any other start page, setCurrentItem below fires
		// onPageSelected and corrects it.
		CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
		indicator.setText(text);
		// 更新下标
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
				indicator.setText(text);
				itemImage_path=image_urls.get(position);
				pagerPosition=position;

			}

		});
		// A saved position overrides the intent index. The listener is attached before
		// setCurrentItem, so a change of page updates the indicator and itemImage_path; a saved
		// page 0 fires no callback, so its path is taken here.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
			itemImage_path = image_urls.get(pagerPosition);
		}
		mPager.setCurrentItem(pagerPosition);

		btn_back.setOnClickListener(mOnClickListener);
		btn_delete_pic.setOnClickListener(mOnClickListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		public List<String> fileList;

		public ImagePagerAdapter(FragmentManager fm, List<String> fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			return fileList == null ? 0 : fileList.size();
		}

		@Override
		public Fragment getItem(int position) {
			String url = fileList.get(position);
			// The second argument is true when the delete button is hidden.
			return ImageDetailFragment.newInstance(url,btn_delete_pic.getVisibility()==View.GONE);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so no stale
			// fragment shows a deleted image.
			return POSITION_NONE;
		}

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back://返回
				finish();
				break;
			case R.id.btn_delete_pic://删除图片
				ConfirmCancelAlertDialog myAlertDialog=new ConfirmCancelAlertDialog(mContext) {

				@Override
				public void clickCallBack() {
					// Both remove() calls drop the first entry equal to the current path.
					PatientChoosePicsGridAdapter.getPicList().remove(itemImage_path);
					image_urls.remove(itemImage_path);
					// Deleting the last page moves the index back one: with three images and page
					// 2 shown, the list shrinks to 2, so pagerPosition becomes 1.
					if(pagerPosition==image_urls.size()) {
						pagerPosition=pagerPosition-1;
					}
					if(image_urls.size()>0) {
						mAdapter.fileList=image_urls;
						mAdapter.notifyDataSetChanged();
						itemImage_path=image_urls.get(pagerPosition);
						// The indicator reads the pager's current item after the rebuild rather
						// than pagerPosition.
						CharSequence text = getString(R.string.viewpager_indicator, mPager.getCurrentItem() + 1, mPager.getAdapter().getCount());
						indicator.setText(text);
					}else {
						// Once no image is left, the screen closes.
						finish();
					}
				}
			   };
				myAlertDialog.show();
				myAlertDialog.setSureText("确定");
				myAlertDialog.setInfoText("要删除这张照片吗?");
				break;
			}
		}
	};

}
