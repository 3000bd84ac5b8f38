// Stand-in for the Alipay SDK: every payment ends unpaid unless a test sets RESULT.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static String RESULT = "resultStatus={6001};memo={};result={}";

	public PayTask(Activity a) {}

	public String pay(String orderInfo, boolean showLoading) {
		return RESULT;
	}
}
