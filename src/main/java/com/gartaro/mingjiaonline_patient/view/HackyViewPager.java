/*
 * A ViewPager whose touch interception swallows IllegalArgumentException instead of letting it
 * propagate.
 */
package com.gartaro.mingjiaonline_patient.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * PhotoView 多点缩放时 ViewPager 会抛 IllegalArgumentException，这里忽略它
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the event with the child view, so that gesture is not turned
			// into a page swipe.
			return false;
		}
	}
}
