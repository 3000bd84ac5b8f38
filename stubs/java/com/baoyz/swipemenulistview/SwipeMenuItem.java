// Stand-in for the SwipeMenuListView library: one button of a row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * The Context is ignored here; the library's item keeps it for loading resources.
 */
public class SwipeMenuItem {
	int icon, width, titleSize, titleColor = Color.BLACK;
	String title;
	Drawable background;

	public SwipeMenuItem(Context c) {}

	public void setIcon(int resId) {
		icon = resId;
	}

	public void setBackground(Drawable d) {
		background = d;
	}

	public void setWidth(int px) {
		width = px;
	}

	public void setTitle(String s) {
		title = s;
	}

	public void setTitleSize(int sp) {
		titleSize = sp;
	}

	public void setTitleColor(int c) {
		titleColor = c;
	}
}
