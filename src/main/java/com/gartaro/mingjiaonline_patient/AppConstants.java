/*
 * Paths are built once, when the class loads, from the external storage root; savePicPath has no
 * trailing separator, unlike APP_PARENT_PATH.
 */
package com.gartaro.mingjiaonline_patient;

import android.os.Environment;

import java.io.File;

public class AppConstants {
	// 应用在SD卡上的根目录,以分隔符结尾
	public static String APP_PARENT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "mingjiaonline_patient" + File.separator;
	// 保存图片的目录
	public static String savePicPath = APP_PARENT_PATH + "savePic";
}
