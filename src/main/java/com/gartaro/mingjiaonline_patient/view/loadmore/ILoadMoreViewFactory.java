/*
 * Factory for footer views that show the load-more states. Each view gets a FootViewAdder to
 * attach its footer and a click listener for loading more.
 */
package com.gartaro.mingjiaonline_patient.view.loadmore;

import android.view.View;

public interface ILoadMoreViewFactory {

	public static interface FootViewAdder {
		View addFootView(int layoutId);

		View addFootView(View view);
	}
	
	public static interface ILoadMoreView {
		
		void init(FootViewAdder adder, View.OnClickListener loadMoreListener);

		void setFooterVisibility(boolean visible);

		void showNormal();

		void showLoading();
		
		void showFail(Exception e);
		
		void showNomore();
	}

	public ILoadMoreView madeLoadMoreView();
}
