/*
 * A plain View built from code only; it lacks the constructor that XML inflation needs.
 */
package com.gartaro.mingjiaonline_patient.view;

import android.content.Context;
import android.view.View;

public class GuideView extends View {

	public GuideView(Context context) {
		super(context);
	}
}
