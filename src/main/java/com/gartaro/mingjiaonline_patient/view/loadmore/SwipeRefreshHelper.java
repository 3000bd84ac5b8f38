/*
 * Wires a SwipeRefreshLayout to two callbacks: a pull calls onfresh, and scrolling the inner
 * ListView to its end adds a footer and calls loadMore. loadMoreEnable gates loading, and
 * isLoading blocks repeats until loadMoreComplete clears it and removes the footer.
 * setOnLoadMoreListener must run after the ListView has been added to the layout.
 */
package com.gartaro.mingjiaonline_patient.view.loadmore;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.gartaro.mingjiaonline_patient.R;

/**
 * 下拉刷新 + 滑到底部加载更多
 */
public class SwipeRefreshHelper {

	public interface OnSwipeRefreshListener {
		void onfresh();
	}

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;
	private View mFooter;
	private boolean loadMoreEnable;
	private boolean isLoading;
	private OnSwipeRefreshListener mOnSwipeRefreshListener;
	private OnLoadMoreListener mOnLoadMoreListener;

	public SwipeRefreshHelper(SwipeRefreshLayout swipeRefreshLayout) {
		mSwipeRefreshLayout = swipeRefreshLayout;
		// Inflated once with no parent and reused as the footer for every load.
		mFooter = LayoutInflater.from(swipeRefreshLayout.getContext()).inflate(R.layout.footer_load_more, null);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mOnSwipeRefreshListener != null) {
					mOnSwipeRefreshListener.onfresh();
				}
			}
		});
	}

	public void setOnSwipeRefreshListener(OnSwipeRefreshListener listener) {
		mOnSwipeRefreshListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
		// 到这时才找 SwipeRefreshLayout 里的 ListView
		for (int i = 0; i < mSwipeRefreshLayout.getChildCount(); i++) {
			if (mSwipeRefreshLayout.getChildAt(i) instanceof ListView) {
				// The loop keeps the last ListView among the direct children; with none, mListView
				// stays null and the next statement throws.
				mListView = (ListView) mSwipeRefreshLayout.getChildAt(i);
			}
		}
		// This replaces any scroll listener the list already had.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// 到底部时只加载一次，直到 loadMoreComplete
				if (loadMoreEnable && !isLoading && total > 0 && first + visible >= total) {
					// Example: first 10, visible 5 and total 15 give 15 >= 15, which triggers a
					// load; total > 0 keeps an empty list from loading. The flag is set before
					// posting so that scroll events arriving before the runnable runs do not
					// trigger again.
					isLoading = true;
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.addFooterView(mFooter, null, false);
							mOnLoadMoreListener.loadMore();
						}
					});
				}
			}
		});
	}

	public void setLoadMoreEnable(boolean enable) {
		loadMoreEnable = enable;
	}

	public boolean isLoadMoreEnable() {
		return loadMoreEnable;
	}

	// 是否还有更多由 setLoadMoreEnable 决定
	public void loadMoreComplete(boolean hasMore) {
		// Clearing isLoading lets the next scroll to the end load again; the null check allows
		// this call before setOnLoadMoreListener.
		isLoading = false;
		if (mListView != null) {
			mListView.removeFooterView(mFooter);
		}
	}
}
