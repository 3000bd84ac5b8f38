/*
 * RelativeLayout kept square: width and height are both measured exactly to the width the parent
 * offers, and the height spec is ignored.
 */
package com.gartaro.mingjiaonline_patient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CusParent extends RelativeLayout {

	public CusParent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 正方形布局: 高度与宽度一致
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		// A 300px width spec gives the children an exact 300x300 size.
		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
		        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY));
		setMeasuredDimension(widthSize, widthSize);
	}

}
