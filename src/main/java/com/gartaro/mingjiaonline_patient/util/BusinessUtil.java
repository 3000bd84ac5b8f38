/*
 * Builds an image path by appending the given name to AppConstants.APP_PARENT_PATH, or returns
 * that parent path alone when the name is null or empty.
 */
package com.gartaro.mingjiaonline_patient.util;

import android.text.TextUtils;

import com.gartaro.mingjiaonline_patient.AppConstants;
import com.gartaro.mingjiaonline_patient.MyApplication;

public class BusinessUtil {
	private static final String TAG = "BusinessUtil";

	public static String getPicpath(String picName) {
		String imagepath = null;
		MyApplication.getInstance();
	
		if (TextUtils.isEmpty(picName)) {
			imagepath = AppConstants.APP_PARENT_PATH;
		} else {
			imagepath = AppConstants.APP_PARENT_PATH + picName;
		}
		return imagepath;
	}


}
