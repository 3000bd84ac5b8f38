/*
 * Process-wide singleton that holds the logged-in account's fields, the server base URL and the
 * live activities. onCreate publishes the instance, reads base_url from shared preferences, and
 * starts the image loader and location client, so getInstance returns null before onCreate has
 * run. Activities add and remove themselves in activityList. finishActivities then closes either
 * only the MainActivity instances or every other activity.
 */
package com.gartaro.mingjiaonline_patient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.location.LocationClient;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	// 通知的action值
	public static final String TASK = "task";
	public static final String CONSULT = "consult";
	// 广播action
	public static final String RECIVENOTICE = "com.gartaro.mingjiaonline_patient.RECIVENOTICE";
	public static final String CLICKNOTICE = "com.gartaro.mingjiaonline_patient.CLICKNOTICE";

	private static MyApplication instance;
	private List<Activity> activityList = new ArrayList<Activity>();

	/**
	 * These start as empty strings, not null, so checks such as TextUtils.isEmpty(accountID) treat
	 * an unset account as logged out.
	 */
	public String base_url = "", accountID = "", userName = "", trueName = "", tags = "", balance = "", gender = "", age = "";
	public boolean isNotice, newApkIsDownloadOK;
	public LocationClient mLocationClient;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 必须在使用NetConstant之前
		instance = this;
		base_url = SharedPreferencesUtil.getShareString("base_root_url", this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		mLocationClient = new LocationClient(this);
	}

	public boolean isNetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	// 关闭除首页以外的界面
	public void removeOtherActivity() {
		finishActivities(false);
	}

	// 关闭首页
	public void finishMainActivity() {
		finishActivities(true);
	}

	private void finishActivities(boolean main) {
		// Iterates over a copy because entries are removed inside the loop; removing from
		// activityList while iterating it directly would throw ConcurrentModificationException.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			// With main false, a MainActivity gives true, which differs from false, so it stays
			// open; every other activity is finished.
			if ((activity instanceof MainActivity) == main) {
				activity.finish();
				activityList.remove(activity);
			}
		}
	}
}
