/*
 * Static helpers that move bitmaps between memory, files and byte arrays while keeping their size
 * down, through JPEG quality stepping, screen-based subsampling with RGB_565, and byte-size
 * measurement. The methods hold no state and don't call one another. saveMyBitmap is the one that
 * reaches out, to BusinessUtil, for the folder it creates before writing.
 */
package com.gartaro.mingjiaonline_patient.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {
	private static final String TAG = "ImageUtils";

	/**
	 * 将bitmap图片转换为本地SD卡上的文件
	 * 
	 * @param mBitmap
	 * @param path
	 *            文件路径
	 */
	public static void saveMyBitmap(Bitmap mBitmap, String path) {
		// With a null name getPicpath returns the parent path alone, so the folder created is the
		// app picture root, whatever folder the given path lies in.
		String rootpath = BusinessUtil.getPicpath(null);
		File rootFile = new File(rootpath);
		File picFile = new File(path);
		try {
			if (!rootFile.exists()) { // 检测目录是否存在
				rootFile.mkdirs();
			}

			// Delete-then-create leaves an empty file to write into; if anything throws, the catch
			// removes the partial file.
			if (picFile.exists()) {
				picFile.delete();
			}
			picFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(picFile);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			Log.e(TAG, "保存的文件大小：" + picFile.length() / 1024 + "kb");
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			if (picFile.exists()) {
				picFile.delete();
			}

		} finally {
			System.gc();
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.0,
		// so 5 rather than 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 获取bitmap的大小
	 * 
	 * @param bitmap
	 * @return
	 */
	@SuppressLint("NewApi")
	public static long getBitmapsize(Bitmap bitmap) {
		// 获取bitmap大小 是bitmap的字节大小
		long bitmapSize;
		// getByteCount exists only from API 12; older versions multiply row bytes by height, e.g.
		// a 100x100 ARGB_8888 bitmap gives 400 * 100 = 40,000.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {

			bitmapSize = bitmap.getByteCount();
		}

		else {
			bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
		}

		return bitmapSize;

	}

	/**
	 * 压缩图片
	 * 
	 * @param image
	 * @return
	 */

	public static Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		System.out.println("图片压缩前大小：" + baos.size());
		int options = 100;
		// Integer division keeps the loop going while the data is 103,424 bytes (101 KB) or more.
		// Quality runs 100 on the first pass, then 90 down to 20, after which options reaches 10
		// and the loop ends whatever the size.
		while (baos.toByteArray().length / 1024 > 100 && options > 10) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中

		System.out.println("图片压缩后大小：" + baos.size());
		// The decoded bitmap keeps the original dimensions; only pixel quality is lost, not memory
		// footprint.
		return BitmapFactory
				.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}

	/**
	 * 图片处理，解码
	 * 
	 * @param picpath
	 * @return 返回与屏幕适配的缩略图
	 */
	public static Bitmap dobeforedecodeFile(String picpath, Activity context) {

		// 声明BitmapFactory静态工厂类对象，为设置参数做准备
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 设置inJustDecodeBounds为true，可以在解码的时候避免内存的分配
		opts.inJustDecodeBounds = true;

		// 使用工厂类待配置参数的Bitmap实例
		BitmapFactory.decodeFile(picpath, opts);

		int width = opts.outWidth;
		int height = opts.outHeight;

		// 获取窗口管理器
		WindowManager wm = context.getWindowManager();
		Display d = wm.getDefaultDisplay();
		// 获取手机的宽高
		int windowwidth = d.getWidth();
		int windowheigth = d.getHeight();

		// The integer ratios truncate: a 4000x3000 image on a 1080x1920 screen gives scalex 3 and
		// scaley 1.
		int scalex = width / windowwidth;
		int scaley = height / windowheigth;

		// A sample size is set only when the smaller ratio is at least 1 (the larger one wins) or
		// both are equal and above 1. The 3-and-1 case gives 3, while a 2000x1000 image gives 1
		// and 0, matches no branch and is decoded at full size.
		if (scalex > scaley && scaley >= 1) {
			opts.inSampleSize = scalex;
		}
		if (scaley > scalex && scalex >= 1) {
			opts.inSampleSize = scaley;
		}
		if (scalex == scaley && scalex > 1) {
			opts.inSampleSize = scaley;
		}
		// 设置为false，真正解码图片
		opts.inJustDecodeBounds = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		// 设置成RGB565由于默认占用更少的空间
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		return BitmapFactory.decodeFile(picpath, opts);
	}

	public static byte[] bmpToByteArray(final Bitmap bmp,
			final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect; recycling comes after compress
		// because compress reads the pixels.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
