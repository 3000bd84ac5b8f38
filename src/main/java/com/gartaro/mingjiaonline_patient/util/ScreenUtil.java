/*
 * Reads the display width in pixels when getInStance builds the instance. Each call to getInStance
 * builds a new instance and reads the width again.
 */
package com.gartaro.mingjiaonline_patient.util;

import android.content.Context;

public class ScreenUtil {
	private int width;

	private ScreenUtil(Context context) {
		width = context.getResources().getDisplayMetrics().widthPixels;
	}

	public static ScreenUtil getInStance(Context context) {
		return new ScreenUtil(context);
	}

	// 屏幕宽度(px)
	public int getWidth() {
		return width;
	}

	public int getValue(int px) {
		return px;
	}
}
