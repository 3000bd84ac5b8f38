/*
 * Shows one network image full screen, taken from the "netimage_url" extra, with pinch zoom from
 * PhotoViewAttacher. processLogic loads it through ImageLoader while a progress bar is visible,
 * refreshes the attacher when loading completes and toasts a reason when it fails. A tap closes
 * the screen. A long press opens an action sheet whose action writes the currently visible part of
 * the image as a JPEG under AppConstants.savePicPath on a pool thread.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.gartaro.mingjiaonline_patient.AppConstants;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.ActionSheetDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailActivity extends BaseActivity{

	private Context mContext;
	private ImageView mImageView;
	private ProgressBar progressBar;
	private DisplayImageOptions options;
	private String mImageUrl;			
	private PhotoViewAttacher mAttacher;
	private ActionSheetDialog mDialog;
	private String mPicSavePath;
	
	@Override
	protected void loadViewLayout() {
		mImageUrl=getIntent().getStringExtra("netimage_url");
		setContentView(R.layout.image_detail_fragment);
	}


	@Override
	protected void findViewById() {
		mContext=this;
		mImageView = (ImageView) findViewById(R.id.image);
		// The attacher has to wrap mImageView before the listeners here and in setListener are
		// attached to it.
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				// The action sheet is built on the first long press and reused for later ones.
				if(mDialog == null){
					mDialog = new ActionSheetDialog(mContext,"保存图片") {
						@Override
						public void onAction() {
							dismiss();
							savePic();
						}
					};
				}
				mDialog.show();
				
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.loading);
	}

	@Override
	protected void setListener() {
		// Images are cached in memory only. RGB_565 uses 2 bytes per pixel instead of the 4 used
		// by ARGB_8888, which halves bitmap memory but drops alpha.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(null)
				.showImageForEmptyUri(null)
				.showImageOnFail(null)
				.cacheInMemory(true)
				.cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		 mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

             @Override
             public void onPhotoTap(View view, float x, float y) {
                 finish();
             }
         });
	}

	@Override
	protected void processLogic() {
		ImageLoader.getInstance().displayImage(mImageUrl, mImageView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				String message = null;
				switch (failReason.getType()) {
					case IO_ERROR:
						message = "下载错误";
						break;
					case DECODING_ERROR:
						message = "图片无法显示";
						break;
					case NETWORK_DENIED:
						message = "网络有问题，无法下载";
						break;
					case OUT_OF_MEMORY:
						message = "图片太大无法显示";
						break;
					case UNKNOWN:
						message = "未知的错误";
						break;
				}
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
				// update() resyncs PhotoView's zoom matrix with the newly set drawable.
				mAttacher.update();
			}
		});

	}
	
	private void savePic(){
		// The file name is the last path segment, so ".../img/a.jpg" gives "a.jpg". split drops
		// trailing empty parts, so ".../img/" gives "img".
		String[] urlParts = mImageUrl.split("/");
		final String fileName = urlParts[urlParts.length - 1];
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			final File savePicPath = new File(AppConstants.savePicPath);
			// mkdir creates only the last directory, so its parent must already exist.
			if(savePicPath.exists() || savePicPath.mkdir()){
				final File des = new File(savePicPath.getAbsolutePath()+"/"+fileName);
				// An existing file is never overwritten; the user is told instead.
				if(des.exists()){
					Toast.makeText(mContext, "文件已存在", Toast.LENGTH_SHORT).show();
				}else{
					ThreadPoolManager.getInstance().addTask(new Runnable() {
						@Override
						public void run() {
							try {
								FileOutputStream fos = new FileOutputStream(des);
								// Saves what is visible at the current zoom, not the full image.
								Bitmap bitmap = mAttacher.getVisibleRectangleBitmap();

								try {
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								} finally {
									fos.close();
								}

								// Toasts must be shown from the main thread, so this one is posted
								// to the main looper.
								new Handler(mContext.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mContext, "文件保存在"+savePicPath.getAbsolutePath(), Toast.LENGTH_LONG).show();
									}
								});
							} catch (FileNotFoundException e) {
								// FileNotFoundException is a subclass of IOException, so it has to
								// be caught first; here the stream never opened, so no file was
								// written.
								e.printStackTrace();
							} catch (IOException | RuntimeException e) {
								// Covers failures while compressing or closing, including runtime
								// exceptions thrown by the bitmap call.
								e.printStackTrace();
								// 写了一半的文件会让下次保存提示已存在
								des.delete();
							}
						}
					});
				}
			}else{
				Toast.makeText(mContext, "创建文件夹失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(mContext, "sd卡不可用", Toast.LENGTH_SHORT).show();
		}
	}
}
