/*
 * Contract for attaching a load-more footer to a content view, adding or removing it, and
 * registering a scroll-to-bottom listener.
 */
package com.gartaro.mingjiaonline_patient.view.loadmore;

import android.view.View;

public interface LoadMoreHandler {

	public boolean handleSetAdapter(View contentView, ILoadMoreViewFactory.ILoadMoreView moreView,
			View.OnClickListener onLoadMoreClickListener);

	public void addFooter();

	public void removeFooter();
	
	public void setOnScrollBottomListener(View view,OnScrollBottomListener mListener);
}
