/*
 * Shows one zoomable image. newInstance stores the image location in the fragment arguments.
 * onCreateView loads that location with the shared ImageLoader into an ImageView wrapped by
 * PhotoViewAttacher, and shows the progress bar while the load runs.
 */
package com.gartaro.mingjiaonline_patient.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gartaro.mingjiaonline_patient.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 单张可缩放的图片，网络地址或本地路径
 */
public class ImageDetailFragment extends Fragment {

	public static ImageDetailFragment newInstance(String url, boolean isNet) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		// 本地图片加 file:// 前缀
		args.putString("url", isNet ? url : "file://" + url);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		ImageView imageView = (ImageView) v.findViewById(R.id.image);
		final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.loading);
		// The attacher is created before loading starts and kept final so that the load listener
		// below can refresh it.
		final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
		ImageLoader.getInstance().displayImage(getArguments().getString("url"), imageView,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						// update() makes the attacher recompute its scaling for the bitmap that
						// was just set, which the earlier empty image could not provide.
						attacher.update();
					}
				});
		return v;
	}
}
