// Stand-in for the SwipeMenuListView library: a ListView whose row shows its menu on a left swipe or a long press.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView implements AdapterView.OnItemLongClickListener {
	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator creator;
	private OnMenuItemClickListener listener;
	private float downX, downY;
	private boolean swiped;

	public SwipeMenuListView(Context c, AttributeSet a) {
		super(c, a);
		setOnItemLongClickListener(this);
	}

	public void setMenuCreator(SwipeMenuCreator c) {
		creator = c;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		listener = l;
	}

	// a row: the adapter's view with the menu bar over its right end
	private static class Row extends FrameLayout {
		final LinearLayout bar;

		Row(Context c) {
			super(c);
			bar = new LinearLayout(c);
			addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
		}
	}

	@Override
	public void setAdapter(final ListAdapter a) {
		super.setAdapter(a == null ? null : new BaseAdapter() {
			{
				a.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}

					@Override
					public void onInvalidated() {
						notifyDataSetInvalidated();
					}
				});
			}

			public int getCount() {
				return a.getCount();
			}

			public Object getItem(int p) {
				return a.getItem(p);
			}

			public long getItemId(int p) {
				return a.getItemId(p);
			}

			@Override
			public int getItemViewType(int p) {
				return a.getItemViewType(p);
			}

			@Override
			public int getViewTypeCount() {
				return a.getViewTypeCount();
			}

			public View getView(int p, View v, ViewGroup parent) {
				Row row = (Row) v;
				View in = a.getView(p, row == null ? null : row.getChildAt(0), parent);
				if (row == null) row = new Row(getContext());
				if (row.getChildAt(0) != in) {
					if (row.getChildCount() > 1) row.removeViewAt(0);
					row.addView(in, 0);
				}
				row.bar.setVisibility(GONE);
				return row;
			}
		});
	}

	private void closeAll() {
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof Row) ((Row) getChildAt(i)).bar.setVisibility(GONE);
	}

	private void open(int position) {
		closeAll();
		View v = getChildAt(position - getFirstVisiblePosition());
		if (!(v instanceof Row) || creator == null) return;
		final SwipeMenu m = new SwipeMenu();
		creator.create(m);
		LinearLayout bar = ((Row) v).bar;
		bar.removeAllViews();
		for (int i = 0; i < m.items.size(); i++) {
			SwipeMenuItem it = m.items.get(i);
			TextView t = new TextView(getContext());
			t.setGravity(Gravity.CENTER);
			t.setText(it.title);
			if (it.titleSize > 0) t.setTextSize(it.titleSize);
			t.setTextColor(it.titleColor);
			t.setBackground(it.background);
			if (it.icon != 0) t.setCompoundDrawablesWithIntrinsicBounds(0, it.icon, 0, 0);
			final int index = i;
			t.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View b) {
					int p = getPositionForView(b);
					closeAll();
					if (listener != null && p != INVALID_POSITION) listener.onMenuItemClick(p, m, index);
				}
			});
			bar.addView(t, new LinearLayout.LayoutParams(it.width > 0 ? it.width : LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT));
		}
		// The menu simply becomes visible, where the library slides it in with the swipe.
		bar.setVisibility(VISIBLE);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		open(position);
		return true;
	}

	// a left swipe on a row opens its menu, a right swipe closes it
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
			swiped = false;
		} else if (!swiped && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = e.getX() - downX;
			if (Math.abs(dx) > 3 * ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(e.getY() - downY) < Math.abs(dx) / 2) {
				swiped = true;
				MotionEvent c = MotionEvent.obtain(e);
				c.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(c);
				c.recycle();
				if (dx < 0) open(pointToPosition((int) downX, (int) downY));
				else closeAll();
			}
		}
		return swiped || super.dispatchTouchEvent(e);
	}
}
