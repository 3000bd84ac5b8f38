/*
 * Single-method listener that LoadMoreHandler.setOnScrollBottomListener registers against a view.
 */
package com.gartaro.mingjiaonline_patient.view.loadmore;

/**
* @Description:  滑到底部的事件监听

*/
public interface OnScrollBottomListener {
 public void onScorllBootom();
}
