// Stand-in for the SlidingMenu library: a FragmentActivity whose window holds a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu menu;

	// made on first use, so setContentView and setBehindContentView work in either order
	public SlidingMenu getSlidingMenu() {
		if (menu == null) super.setContentView(menu = new SlidingMenu(this));
		return menu;
	}

	@Override
	public void setContentView(int layoutResID) {
		getSlidingMenu().above.removeAllViews();
		getLayoutInflater().inflate(layoutResID, menu.above, true);
	}

	@Override
	public void setContentView(View v) {
		getSlidingMenu().above.removeAllViews();
		menu.above.addView(v);
	}

	@Override
	public void setContentView(View v, ViewGroup.LayoutParams lp) {
		getSlidingMenu().above.removeAllViews();
		menu.above.addView(v, lp);
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().behind.removeAllViews();
		getLayoutInflater().inflate(layoutResID, menu.behind, true);
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}
}
