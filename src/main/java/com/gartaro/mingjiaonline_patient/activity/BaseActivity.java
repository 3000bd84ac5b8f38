/*
 * Base for activities that build their screen in a fixed order. onCreate registers the activity
 * with MyApplication, then calls loadViewLayout, findViewById, setListener and processLogic in
 * that order. Subclasses must therefore set the content view in the first call before looking up
 * views in the second. onDestroy unregisters the activity, and one lazily created progress dialog
 * serves both pairs of waiting helpers.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.MyApplication;

/**
 * 界面基类：依次执行 loadViewLayout、findViewById、setListener、processLogic
 */
public abstract class BaseActivity extends Activity {
	protected Context mContext;
	private ProgressDialog mWaiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// 登记界面，重新登录时由 MyApplication.removeOtherActivity 关闭
		MyApplication.getInstance().addActivity(this);
		loadViewLayout();
		findViewById();
		setListener();
		processLogic();
	}

	@Override
	protected void onDestroy() {
		MyApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	protected abstract void loadViewLayout();

	protected abstract void findViewById();

	protected abstract void setListener();

	protected abstract void processLogic();

	// 等待框，两种等待共用一个
	protected void showWaiting(String text) {
		// Created once and reused, so calling showWaiting while it is already showing only
		// replaces the message.
		if (mWaiting == null) {
			mWaiting = new ProgressDialog(this);
			mWaiting.setCanceledOnTouchOutside(false);
		}
		mWaiting.setMessage(text);
		mWaiting.show();
	}

	protected void DisWaiting() {
		if (mWaiting != null && mWaiting.isShowing()) {
			mWaiting.dismiss();
		}
	}

	protected void showSystemWaiting(String text) {
		showWaiting(text);
	}

	protected void DissSystemWaiting() {
		DisWaiting();
	}

	protected void showToast(String text, boolean isLong) {
		Toast.makeText(this, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	// 设置状态栏颜色，如 "#027D85"
	public static void setColor(Activity activity, String color) {
		// Status bar colouring needs API 21; older versions keep the default bar, and the colour
		// string is not parsed there.
		if (Build.VERSION.SDK_INT >= 21) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(Color.parseColor(color));
		}
	}
}
