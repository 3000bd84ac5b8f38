/*
 * Single-method callback interface; implementers put their loading work in loadMore.
 */
package com.gartaro.mingjiaonline_patient.view.loadmore;

public interface OnLoadMoreListener {

	public void loadMore();
}
