/*
 * Reads and writes string values in the private "config" preferences file. Every write uses
 * commit(), so the value reaches storage on the calling thread before the method returns.
 */
package com.gartaro.mingjiaonline_patient.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	private static final String NAME = "config";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	// 没有时返回""
	public static String getShareString(String key, Context context) {
		return getSp(context).getString(key, "");
	}

	public static void setShareString(String key, String value, Context context) {
		getSp(context).edit().putString(key, value).commit();
	}

	public static void saveUserInfo(String userName, String password, Context context) {
		// Stores the login under the keys "username" and "password", so getShareString can read
		// either back by that key.
		getSp(context).edit().putString("username", userName).putString("password", password).commit();
	}
}
