/*
 * Gives every RecyclerView item the same inset on all four sides, computed once from the screen
 * density.
 */
package com.gartaro.mingjiaonline_patient.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 图片网格的间距，每边 3dp
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

	private int space;

	public GridItemDecoration(Context context) {
		// At density 2.0 this is 3 * 2.0 = 6 px; the cast truncates, so density 1.5 gives 4 px,
		// not 4.5.
		space = (int) (3 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(space, space, space, space);
	}
}
