// Stand-in for the SlidingMenu library: the content with a menu shown over it, opened by toggle() or an edge swipe.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0, TOUCHMODE_MARGIN = 0, TOUCHMODE_FULLSCREEN = 1, TOUCHMODE_NONE = 2;
	public final FrameLayout above, behind;
	private final View shade;
	private int touchMode = TOUCHMODE_MARGIN;
	private float downX = -1, downY;

	public SlidingMenu(Context c) {
		super(c);
		above = new FrameLayout(c);
		shade = new View(c);
		shade.setBackgroundColor(0x66000000);
		shade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		behind = new FrameLayout(c);
		behind.setBackgroundColor(Color.WHITE);
		behind.setClickable(true); // taps on the menu stay off the shade
		addView(above);
		addView(shade);
		addView(behind);
		show(false);
	}

	private void show(boolean b) {
		shade.setVisibility(b ? VISIBLE : GONE);
		behind.setVisibility(b ? VISIBLE : GONE);
	}

	public void toggle() {
		show(!isMenuShowing());
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	public void setTouchModeAbove(int m) {
		touchMode = m;
	}

	// the menu leaves this width of the content uncovered
	public void setBehindOffsetRes(int res) {
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		lp.rightMargin = getResources().getDimensionPixelSize(res);
		behind.setLayoutParams(lp);
	}

	public void setMode(int m) {}

	public void setShadowWidthRes(int res) {}

	public void setShadowDrawable(int res) {}

	public void setFadeDegree(float f) {}

	public void setBehindScrollScale(float f) {}

	// a swipe to the right (from the left margin, or anywhere in fullscreen mode) opens the menu
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (touchMode == TOUCHMODE_NONE || isMenuShowing()) return super.dispatchTouchEvent(e);
		float edge = 32 * getResources().getDisplayMetrics().density;
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = touchMode == TOUCHMODE_FULLSCREEN || e.getX() < edge ? e.getX() : -1;
			downY = e.getY();
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && downX >= 0
				&& e.getX() - downX > edge && Math.abs(e.getY() - downY) < e.getX() - downX) {
			downX = -1;
			MotionEvent c = MotionEvent.obtain(e);
			c.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(c);
			c.recycle();
			toggle();
			return true;
		}
		return super.dispatchTouchEvent(e) || downX >= 0;
	}
}
