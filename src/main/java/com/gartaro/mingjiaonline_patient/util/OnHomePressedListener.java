/*
 * Declares two no-argument callbacks, for a home press and a long home press.
 */
package com.gartaro.mingjiaonline_patient.util;

public interface OnHomePressedListener {
	public void onHomePressed();
	public void onHomeLongPressed();
}
