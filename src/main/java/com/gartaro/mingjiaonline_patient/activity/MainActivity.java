/*
 * Runs the patient app's main screen: a five-tab bottom bar that swaps fragments inside one
 * content frame, with a sliding menu on the left. onCreate loads the stored account into the
 * MyApplication singleton and registers the device and its push tags. It also schedules a one-shot
 * location fix and an update check, and listens for logout and notice broadcasts. Background work
 * runs on the thread pool and is handed the single handler, whose message codes drive the download
 * notification, the install prompt, re-login and saving static data. mPreviousFragment and
 * mPreviousRlId track the visible tab; initFragmentTab sets them first, and after that only
 * onClick and changePage change them.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.NetConstant;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.fragment.ConsultationFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.HealthFilesFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.LeftFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.MyDoctorFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.MySettingFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.TaskReportFragment;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.net.NewAPKDownloader;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.HomeWatcher;
import com.gartaro.mingjiaonline_patient.util.OnHomePressedListener;
import com.gartaro.mingjiaonline_patient.util.ScreenUtil;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.ConfirmCancelAlertDialog;
import com.gartaro.mingjiaonline_patient.view.CustomDialog;
import com.gartaro.mingjiaonline_patient.view.UpdateNoticcesDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity implements
		View.OnClickListener {
	private static final String TAG = "MainActivity";
	/**
	 * Created in initFragmentTab, so that call must run before onCreate sets its listener; it is
	 * started in onCreate and stopped in onDestroy.
	 */
	private HomeWatcher mHomeWatcher;

	private Fragment mContent;
	/**
	 * Support fragment manager assigned in initFragmentTab; initSlidingMenu uses it, which is why
	 * onCreate calls initFragmentTab first.
	 */
	private FragmentManager fm;

	/**
	 * Client shared through MyApplication; InitLocation configures it, it is started 3 seconds
	 * into onCreate's posted work and stopped in onDestroy.
	 */
	private LocationClient mLocationClient;

	/** 个人中心(健康档案) fragment */
	private HealthFilesFragment mCenterFragment;
	/** 我的医生 (随访) fragment */
	private MyDoctorFragment mReturnVisitFragment;
	/**
	 * First tab (rl1) and the only fragment added to content_frame at start.
	 */
	private ConsultationFragment mConsultationFragment;
	/** 任务报告fragment */
	private TaskReportFragment myMissionFragment;
	/** 设置的fragment */
	private MySettingFragment mySettingFragment;
	/** 左边的fragment */
	private LeftFragment mLeftFragment;

	/** fragment tab变化的布局 */
	private RelativeLayout rl1, rl2, rl3, rl4, rl5;

	/**
	 * Refreshed from the sliding menu on each back-key press in onKeyDown.
	 */
	private boolean menuShowing;
	/**
	 * Set from the "url" value of the update bundle when the user confirms the update prompt; the
	 * pooled download task reads it.
	 */
	private String updateapkURl;

	/**
	 * Local path for the update package: the external storage root plus the last path segment of
	 * updateapkURl.
	 */
	private String filename;
	private MyReceiver myReceiver;
	private String password;
	private String userName;
	private Context mContext;
	/**
	 * Set by the home-key listener and read then cleared in onStart, so the login check and
	 * static-data refresh run once per return from the home screen.
	 */
	private boolean isBackgroud = false;

	// UI controls.
	private ProgressDialog dialogView = null;
	private AlertDialog alertDialog;

	private ImageView mTab2;
	private ImageView mTab1;
	private ImageView mTab3;
	private ImageView mTab4;
	private ImageView mTab5;

	private TextView mTabTextview1;
	private TextView mTabTextview2;
	private TextView mTabTextview3;
	private TextView mTabTextview4;
	private TextView mTabTextview5;

	/**
	 * Fragment currently shown in content_frame; onClick and changePage hide it before switching,
	 * and MyReceiver forwards notices to it.
	 */
	private Fragment mPreviousFragment;

	/**
	 * Layout id of the selected tab, kept in step with mPreviousFragment; changeBottom highlights
	 * the tab for this id.
	 */
	private int mPreviousRlId;

	/**
	 * Bundle from the last new_verison_url_success message; installApk reads its "newApkMd5", and
	 * with no bundle the install is refused with a toast.
	 */
	private Bundle data;
	/**
	 * File carried by DOWNLOAD_SUCCESS; onNewIntent shows it in the install prompt when the
	 * download notification is tapped.
	 */
	private File downloadedfile;

	/**
	 * Built by notificationInit before each download; the DOWNLOAD_PROSS and DOWNLOAD_SUCCESS
	 * cases update its custom view and repost it under id 0, so the same entry is replaced each
	 * time rather than a new one added.
	 */
	private Notification mNotification;

	private NotificationManager mNotificationManager = null;

	private NewAPKDownloader downloader;

	public static final String Refresh_task_data_ACTION = "refresh_task_data_action";
	public static final String ADD_DEVICE = "add_device";
	private String device_token;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);
		BaseActivity.setColor(this, "#027D85");

		mContext=MainActivity.this;
		// Must come before initSlidingMenu and before the home listener below, because it assigns
		// fm and mHomeWatcher.
		initFragmentTab();
		initSlidingMenu(savedInstanceState);

		// Fills MyApplication from the stored account; addDevice below depends on the accountID
		// and tags it sets, and the real-name check depends on user.
		initApplication();
        // Replaces the TOUCHMODE_NONE set at the end of initSlidingMenu, so the menu can then be
        // dragged open only from the screen margin.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		addDevice();

		// A launch from a push notification carries an "action" extra, and optionally "taskid",
		// that selects the page to open through changePage.
		String action=getIntent().getStringExtra("action");
		if (!TextUtils.isEmpty(action)) {
			changePage(action,getIntent().getStringExtra("taskid"));
		}
		// An account without a real name gets the prompt that leads to MyInfoActivity.
		if(TextUtils.isEmpty(user.getTruename())){
			createRequestDialog(mContext).show();
		}

		// The option is applied before the delayed start, so the first request already uses it.
		mLocationClient=((MyApplication)getApplication()).mLocationClient;
		InitLocation();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mLocationClient.start();
			}
		},3000);
		checkNewApkVersion();

		// Receives the "logout" broadcast and the MyApplication.RECIVENOTICE notice broadcast; it
		// is unregistered in onDestroy.
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("logout");
		filter.addAction(MyApplication.RECIVENOTICE);
		registerReceiver(myReceiver, filter);

		// Saved credentials reused by the background login check in onStart.
		password = SharedPreferencesUtil.getShareString("password", mContext);
		userName = SharedPreferencesUtil.getShareString("username", mContext);

		// A home-key press marks the activity as backgrounded so onStart can refresh on return; a
		// long press only logs.
		mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {

			@Override
			public void onHomePressed() {
				Log.e(TAG, "onHomePressed");
				isBackgroud = true;
			}

			@Override
			public void onHomeLongPressed() {
				Log.e(TAG, "onHomeLongPressed");
			}
		});
		mHomeWatcher.startWatch();

	}

	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");//设置返回的定位结果坐标系
		int span=0;
		option.setScanSpan(span);//0即仅定位一次
		option.setIsNeedAddress(true);//设置需要地址信息
		option.setOpenGps(true);//设置使用gps
		mLocationClient.setLocOption(option);
	}
	
	/**
	 * 设置侧滑菜单的属性
	 * 
	 * @param savedInstanceState
	 */
	private void initSlidingMenu(Bundle savedInstanceState) {
		// set the Above View
		if (savedInstanceState != null)
			mContent = fm.getFragment(savedInstanceState, "mContent");
		// A restored instance takes this fragment from the saved state; otherwise a fresh
		// ConsultationFragment is used.
		if (mContent == null)
			mContent = new ConsultationFragment();

		// set the Behind View
		setBehindContentView(R.layout.menu_frame_left);
		// The menu fragment is kept in mLeftFragment so refreshNoticeListOfLeft can reach it.
		fm.beginTransaction()
				.replace(R.id.menu_frame, mLeftFragment = new LeftFragment())
				.commit();

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.bg_gradient);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// A scroll scale of 0 keeps the menu still while the content slides over it.
		sm.setBehindScrollScale(0);
		// Dragging is off when this returns; onCreate then switches it to margin mode.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	/**
	 * Push tags for this device, filled by addDevice from the comma-separated MyApplication tags
	 * and emptied by deleteDevice; the set drops duplicates.
	 */
	private Set<String> tags = new HashSet<String>();

	private void addDevice(){
		// The limit -1 keeps trailing empty strings, so "a,b," yields "a", "b" and "" and all
		// three become tags, while "a,a" ends as one tag once the set removes the duplicate.
		String[] tagarr=MyApplication.getInstance().tags.split(",", -1);
		for(String str:tagarr){
			tags.add(str);
		}
		handler.sendEmptyMessageDelayed(TIME_OUT, 15000);
		// Runs on a pool thread: the server call receives the handler for its replies, then the
		// tags go to JPush; any exception posts EXCEPTION_LONGIN to the handler.
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			public void run() {
				try {
					// 添加设备
					NetTool.getInstance().AddDevice(
							MyApplication.getInstance().accountID, "android",
							JPushInterface.getRegistrationID(mContext),
							handler);
					JPushInterface.setTags(MainActivity.this, tags, new TagAliasCallback() {
						@Override
						public void gotResult(int i, String s, Set<String> set) {

							// 0 is JPush's success result; other results are ignored.
							if (i == 0) {
								Log.e("gotResult", "打标签成功");
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(EXCEPTION_LONGIN);
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The download notification's PendingIntent from notificationInit reopens this activity
		// with from="update_notification"; the install prompt appears only after DOWNLOAD_SUCCESS
		// has set the application flag and downloadedfile.
		if(intent.getStringExtra("from")!=null && intent.getStringExtra("from").equals("update_notification")){
			//新版本已下载完毕
			if(MyApplication.getInstance().newApkIsDownloadOK){
				showUpdateSureDialog(downloadedfile);
			}
		}

		// Notification taps routed to the running activity carry the same "action" and "taskid"
		// extras as a fresh launch.
		String notificationAction=intent.getStringExtra("action");
		if (!TextUtils.isEmpty(notificationAction)) {
			changePage(notificationAction, intent.getStringExtra("taskid"));
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// getIntent still returns the launch intent, because onNewIntent does not replace it, so
		// only the original extras are seen here.
		String action=getIntent().getStringExtra("action");
		if (!TextUtils.isEmpty(action)) {
			Log.e("fie","kong");
		}

		super.onResume();
	}

	/**
	 * Reverse of addDevice: the tag set is emptied before the task runs, so the worker sends an
	 * empty set to JPush and then asks the server to remove the device, with the handler for
	 * replies.
	 */
	public void deleteDevice() {
		if (tags.size() > 0) {
			tags.clear();
		}
		handler.sendEmptyMessageDelayed(TIME_OUT, 15000);
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			public void run() {
				try {
					JPushInterface.setTags(MainActivity.this, tags, new TagAliasCallback() {
						@Override
						public void gotResult(int i, String s, Set<String> set) {

						}
					});
					// 移除设备
					NetTool.getInstance().DeleteDevice(
							MyApplication.getInstance().accountID, "android",
							JPushInterface.getRegistrationID(mContext),
							handler);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(EXCEPTION_LONGIN);
				}
			}
		});
	}

	/**
	 * 初始化fragment tab的部分
	 */
	private void initFragmentTab() {
		mHomeWatcher = new HomeWatcher(this);

		fm = getSupportFragmentManager();
		rl1 = (RelativeLayout) findViewById(R.id.rl1);
		rl2 = (RelativeLayout) findViewById(R.id.rl2);
		rl3 = (RelativeLayout) findViewById(R.id.rl3);
		rl4 = (RelativeLayout) findViewById(R.id.rl4);
		rl5 = (RelativeLayout) findViewById(R.id.rl5);

		rl1.setOnClickListener(this);
		rl2.setOnClickListener(this);
		rl3.setOnClickListener(this);
		rl4.setOnClickListener(this);
		rl5.setOnClickListener(this);

		// mTab1 to mTab5 and mTabTextview1 to mTabTextview5 pair with rl1 to rl5 in order, and
		// changeBottom relies on that pairing.
		mTab1 = (ImageView) findViewById(R.id.img_weixin);
		mTab2 = (ImageView) findViewById(R.id.img_address);
		mTab3 = (ImageView) findViewById(R.id.img_settings);
		mTab4 = (ImageView) findViewById(R.id.img_5);
		mTab5 = (ImageView) findViewById(R.id.img_6);

		mTabTextview1 = (TextView) findViewById(R.id.wei);
		mTabTextview2 = (TextView) findViewById(R.id.textView1);
		mTabTextview3 = (TextView) findViewById(R.id.textView3);
		mTabTextview4 = (TextView) findViewById(R.id.textView4);
		mTabTextview5 = (TextView) findViewById(R.id.textView5);

		// All five tab fragments are created up front, but only the consultation one is added now;
		// onClick and changePage add each of the others the first time it opens, checked with
		// isAdded.
		mConsultationFragment = new ConsultationFragment();
		myMissionFragment = new TaskReportFragment();
		mCenterFragment = new HealthFilesFragment();
		mReturnVisitFragment = new MyDoctorFragment();
		mySettingFragment = new MySettingFragment();

		// Initial selection is tab rl1 with the consultation fragment, matching the fragment added
		// just below.
		mPreviousFragment = mConsultationFragment;
		mPreviousRlId = R.id.rl1;

		// The add is posted to the handler, so it commits on a later main-loop turn rather than
		// inside onCreate.
		handler.post(new Runnable() {
			@Override
			public void run() {
				fm.beginTransaction()
						.add(R.id.content_frame, mConsultationFragment).commit();
			}
		});
	}

	/**
	 * Each category whose "data" is not empty is saved whole as one serialized String in
	 * files/static/<name>. downloadStaticData later reads its "md5" back from there. The static
	 * folder is created here when it is absent.
	 */
	private void checkUpdate(final JSONObject jsonSource) {
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				// Each category is tried on its own, so a JSON or IO failure skips only that
				// category, and every stream opened is closed after the loop.
				List<ObjectOutputStream> oosList = new ArrayList<ObjectOutputStream>();
				Iterator<String> categoryKeysIterator = jsonSource.keys();
				while (categoryKeysIterator.hasNext()) {
					try {
						String name = categoryKeysIterator.next();
						JSONObject categoryObject = jsonSource
								.getJSONObject(name);
						// optString gives "" for a missing "data" key, so such a category leaves
						// its saved file as it was.
						String data = categoryObject.optString("data");
						if (!TextUtils.isEmpty(data)) { // 存数据
							File saveDir = new File(getFilesDir(), "static");
							saveDir.mkdir();
							// FileOutputStream truncates any earlier file for the same category
							// before the new String is written.
							ObjectOutputStream oos = new ObjectOutputStream(
									new FileOutputStream(new File(saveDir,
											name)));
							oosList.add(oos);
							oos.writeObject(categoryObject.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (StreamCorruptedException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				for (ObjectOutputStream oos : oosList) {
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// 静态数据已保存
				handler.sendEmptyMessage(AppstartActivity.FINISH_SAVE);
			}
		});
	}

	/**
	 * Highlights exactly one tab: the icon and text for rlId get the pressed drawable and
	 * tab_text_press colour, the other four get their normal look, and an id outside rl1 to rl5
	 * changes nothing.
	 */
	private void changeBottom(int rlId) {
		switch (rlId) {
		case R.id.rl1:
			mTab1.setImageDrawable(getResources().getDrawable(
					R.drawable.main_tab_house_press));
			mTabTextview1.setTextColor(getResources().getColor(
					R.color.tab_text_press));
			mTab2.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contracts_home_normal));
			mTabTextview2.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab3.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contral_app_normal));
			mTabTextview3.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab4.setImageDrawable(getResources().getDrawable(
					R.drawable.main_mydoc_home_normal));
			mTabTextview4.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab5.setImageDrawable(getResources().getDrawable(
					R.drawable.main_setting_home_normal));
			mTabTextview5.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			break;
		case R.id.rl2:
			mTab2.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contracts_home_pressed));
			mTabTextview2.setTextColor(getResources().getColor(
					R.color.tab_text_press));
			mTab1.setImageDrawable(getResources().getDrawable(
					R.drawable.main_tab_house_normal));
			mTabTextview1.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab3.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contral_app_normal));
			mTabTextview3.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab4.setImageDrawable(getResources().getDrawable(
					R.drawable.main_mydoc_home_normal));
			mTabTextview4.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab5.setImageDrawable(getResources().getDrawable(
					R.drawable.main_setting_home_normal));
			mTabTextview5.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			break;
		case R.id.rl3:
			mTab3.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contral_app_pressed));
			mTabTextview3.setTextColor(getResources().getColor(
					R.color.tab_text_press));
			mTab1.setImageDrawable(getResources().getDrawable(
					R.drawable.main_tab_house_normal));
			mTabTextview1.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab2.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contracts_home_normal));
			mTabTextview2.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab4.setImageDrawable(getResources().getDrawable(
					R.drawable.main_mydoc_home_normal));
			mTabTextview4.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab5.setImageDrawable(getResources().getDrawable(
					R.drawable.main_setting_home_normal));
			mTabTextview5.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			break;
		case R.id.rl4:
			mTab4.setImageDrawable(getResources().getDrawable(
					R.drawable.main_setting_mydoc_pressed));
			mTabTextview4.setTextColor(getResources().getColor(
					R.color.tab_text_press));
			mTab1.setImageDrawable(getResources().getDrawable(
					R.drawable.main_tab_house_normal));
			mTabTextview1.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab2.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contracts_home_normal));
			mTabTextview2.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab3.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contral_app_normal));
			mTabTextview3.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab5.setImageDrawable(getResources().getDrawable(
					R.drawable.main_setting_home_normal));
			mTabTextview5.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			break;
		case R.id.rl5:
			mTab5.setImageDrawable(getResources().getDrawable(
					R.drawable.main_setting_home_pressed));
			mTabTextview5.setTextColor(getResources().getColor(
					R.color.tab_text_press));
			mTab1.setImageDrawable(getResources().getDrawable(
					R.drawable.main_tab_house_normal));
			mTabTextview1.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab2.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contracts_home_normal));
			mTabTextview2.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab3.setImageDrawable(getResources().getDrawable(
					R.drawable.main_contral_app_normal));
			mTabTextview3.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			mTab4.setImageDrawable(getResources().getDrawable(
					R.drawable.main_mydoc_home_normal));
			mTabTextview4.setTextColor(getResources().getColor(
					R.color.tab_text_normal));
			break;
		default:
			break;
		}
	}

	/**
	 * On every start the balance request is queued after 2 seconds; new Handler() binds to the
	 * main looper because onStart runs on the main thread, and the request itself then moves to
	 * the pool.
	 */
	@Override
	protected void onStart() {
		//每次进入应用获取账户余额
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						NetTool.getInstance().getBalanceById(MyApplication.getInstance().accountID,mContext);
					}
				});
			}
		},2000);

		// Only after a home-key press: re-run the login check with the saved credentials and the
		// handler, and refresh static data.
		if (isBackgroud) {
			ThreadPoolManager.getInstance().addTask(new Runnable() {
				@Override
				public void run() {
					NetTool.getInstance().loginByHttp_checkPush_token(userName,
							password, mContext, handler);
				}
			});

			downloadStaticData();
		}
		// Cleared on every start, so one home press triggers at most one refresh.
		isBackgroud = false;
		super.onStart();
	}

	/**
	 * Sends the md5 of each cached category to the server via obtainStaticData; the
	 * DOWNLOAD_STATIC_DATA_SUCCESS case then hands the returned JSON to checkUpdate, which
	 * rewrites the cache in files/static.
	 */
	private void downloadStaticData() {
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			// Fields of this one Runnable; each call builds a new one, so every md5 starts as ""
			// and a category with no file or no md5 is sent as "".
			ObjectInputStream ois;
			List<ObjectInputStream> oisLists = new ArrayList<ObjectInputStream>();

			String areaMd5 = "";
			String departmentMd5 = "";
			String jobMd5 = "";
			String checktypeMd5 = "";
			String portraittypeMd5 = "";
			String doctorgroupMd5 = "";
			String doctorintentMd5 = "";

			@Override
			public void run() {
				if (isDirExist(getFilesDir(), "static")) {
					// 上传本地静态数据的md5,更新静态数据
					File[] saveFiles = new File(getFilesDir(), "static")
							.listFiles();
					for (File file : saveFiles) {
						try {
							FileInputStream in = new FileInputStream(file);
							// If the ObjectInputStream header cannot be read, the raw stream is
							// closed here, because it is not yet in oisLists, which is the only
							// place streams are closed later.
							try {
								ois = new ObjectInputStream(in);
							} catch (IOException e) {
								in.close();
								throw e;
							}
							oisLists.add(ois);
							JSONObject local = new JSONObject(
									(String) ois.readObject());
							String fileName = file.getName();
							String md5 = local.optString("md5");
							// File names are the category keys checkUpdate used; a file with any
							// other name is read but ignored.
							if (fileName.equals("area")) {
								areaMd5 = md5;
							} else if (fileName.equals("department")) {
								departmentMd5 = md5;
							} else if (fileName.equals("jobtitle")) {
								jobMd5 = md5;
							} else if (fileName.equals("checktype")) {
								checktypeMd5 = md5;
							} else if (fileName.equals("portraittype")) {
								portraittypeMd5 = md5;
							} else if (fileName.equals("doctorgroup")) {
								doctorgroupMd5 = md5;
							} else if (fileName.equals("doctorintent")) {
								doctorintentMd5 = md5;
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					for (ObjectInputStream stream : oisLists) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Runs even when the folder is absent, in which case all seven values are empty.
				NetTool.getInstance().obtainStaticData(handler, areaMd5,
						departmentMd5, jobMd5, checktypeMd5, portraittypeMd5,
						doctorgroupMd5, doctorintentMd5);
			}
		});
	}

	/**
	 * True when anything with that name exists under parent; it does not check that it is a
	 * directory.
	 */
	private boolean isDirExist(File parent, String name) {
		File staticDir = new File(parent, name);
		return staticDir.exists();
	}

	/**
	 * 检查新版本更新
	 */
	private void checkNewApkVersion() {
		// The version name is read on the main thread; the server check starts 3 seconds later on
		// the pool with the handler, whose new_verison_url_success case shows the update prompt
		// and whose no_need_update case only logs.
		final String currentVersion = obtainCurrentVersion();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						try {
							NetTool.getInstance().versionUpdateCheck(
									currentVersion, handler);
						 } catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 3000);
	}

	/**
	 * 取得apk的当前版本号
	 */
	private String obtainCurrentVersion() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String versionName;
		// A failed package lookup returns null, so versionUpdateCheck can receive null.
		if (packInfo == null) {
			versionName = null;
			Log.e("versionName", "null");
		} else {
			Log.e("versionName", packInfo.versionName);
			versionName = packInfo.versionName;
		}
		return versionName;
	}

	/**
	 * Reuses one ProgressDialog and changes only its message; DismissWaiting hides it only while
	 * it is showing.
	 */
	public void showWaiting(String dialogText) {
		if (dialogView == null) {
			dialogView = new ProgressDialog(mContext);
		}

		dialogView.setMessage(dialogText);
		dialogView.show();
	}

	public void DismissWaiting() {
		if (dialogView != null && dialogView.isShowing()) {
			dialogView.dismiss();
		}
	}

	private AccountInfo user;

	private void initApplication() {
		String userName = SharedPreferencesUtil.getShareString("username",
				mContext);
		// Looks up the saved username in the local account database; the result stays in user,
		// which onCreate checks for an empty real name.
		user = AccountInfoDbHelper.getInstance().getAccountInfo(userName,
				mContext);

		MyApplication.getInstance().gender = user.getSex();
		MyApplication.getInstance().age = String.valueOf(user.getAge());
		// accountID is the value addDevice, deleteDevice and the balance request send to the
		// server.
		MyApplication.getInstance().accountID = user.getPatientid();
		Log.e("accountId", MyApplication.getInstance().accountID);
		MyApplication.getInstance().trueName = user.getTruename();
		MyApplication.getInstance().userName = user.getMobile();
		// Comma-separated tag string that addDevice splits.
		MyApplication.getInstance().tags = SharedPreferencesUtil.getShareString("tags", mContext);


	}

	// 连续点击返回键退出程序
	private long exitTime = 0;

	/**
	 * 点击重新登录回到登录界面
	 */
	private void logout() {
		// Other activities are removed before the prompt; only confirming clears the stored
		// account info and opens LoginActivity, the same steps the relogin_code case runs.
		MyApplication.getInstance().removeOtherActivity();
		new CustomDialog(this) {
			@Override
			protected void onSure() {
				dismiss();
				CommonUtils.clearMyApplicationInfo(MainActivity.this);
				Intent intent = new Intent(MainActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		}.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// While the sliding menu is open, the back key is consumed and does nothing.
			menuShowing = getSlidingMenu().isMenuShowing();
			if (menuShowing)
				return true;
			// exitTime starts at 0, so the first press always shows the toast; after a toast at
			// 10000 ms, a press at 11500 (1500 apart) finishes and ends the process with
			// System.exit(0), while one at 12500 shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Message codes for handler; they share one switch with AppstartActivity's codes, so every
	 * case label must be distinct or the switch does not compile.
	 */
	public static final int EXCEPTION_LONGIN = 3;
	public static final int ADD_SUCCESS = 4;
	public static final int delete_SUCCESS = 5;
	// 查询新版本成功
	public static final int new_verison_url_success = 11;
	public static final int TIME_OUT = 99;
	public static final int relogin_code = 30;
	// 添加设备失败
	public static final int ADD_FAIL = 12;
	public static final int no_need_update = 13;
	public static final int DOWNLOAD_PROSS = 24;
	public static final int DOWNLOAD_SUCCESS = 25;

	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so it
	 * exists before onCreate uses it, and handleMessage applies results from background tasks on
	 * the UI thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DOWNLOAD_PROSS:
				// msg.obj is the percent done as an Integer, shown as text and as progress out of
				// 100; mNotification must already exist, which downLoadFile ensures by calling
				// notificationInit first.
				int pross = (Integer) msg.obj;

				// FLAG_NO_CLEAR keeps the entry from being swiped away while downloading; the
				// success case switches to FLAG_AUTO_CANCEL.
				mNotification.flags = Notification.FLAG_NO_CLEAR;

				mNotification.contentView.setTextViewText(
						R.id.content_view_text1, pross + "%");
				mNotification.contentView.setProgressBar(
						R.id.content_view_progress, 100, pross, false);

				mNotificationManager.notify(0, mNotification);
				break;
			case DOWNLOAD_SUCCESS:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;// 用户点击一次后自动清除
				mNotification.defaults = Notification.DEFAULT_SOUND;

				mNotification.contentView.setTextViewText(
						R.id.content_view_text1, 100 + "%");
				mNotification.contentView.setTextViewText(
						R.id.content_view_text2, "下载完成");
				mNotification.contentView.setProgressBar(
						R.id.content_view_progress, 100, 100, false);

				mNotificationManager.notify(0, mNotification);
				// The flag and downloadedfile let a later tap on the notification reopen the
				// install prompt through onNewIntent.
				MyApplication.getInstance().newApkIsDownloadOK=true;
				downloadedfile = (File) msg.obj;
				showUpdateSureDialog(downloadedfile);
				break;
			case new_verison_url_success:
				// The bundle must hold "url" and "newApkMd5"; it stays in data for installApk.
				data = msg.getData();
				ConfirmCancelAlertDialog myAlertDialog = new ConfirmCancelAlertDialog(
						mContext) {

					@Override
					public void clickCallBack() {
						updateapkURl = data.getString("url");
						final String newApkMd5 = data.getString("newApkMd5");
						// For example, a url ending in "/patient.apk" gives the path <external
						// storage>/patient.apk.
						filename = Environment.getExternalStorageDirectory()
								+ "/"
								+ updateapkURl.substring(updateapkURl
										.lastIndexOf("/") + 1);
						File dataFile = new File(filename);
						if (dataFile.exists()) {
							String locationApkmd5Str = calculateMD5(dataFile);
							if (locationApkmd5Str.equals(newApkMd5)) {// 当手机上已存在最新版本的apk安装包时,直接提示安装新版本
								showUpdateSureDialog(dataFile);
							} else {// 当手机上已存在的apk安装包为之前的旧版本时,重新下载最新apk
								ThreadPoolManager.getInstance().addTask(new Runnable() {
									@Override
									public void run() {
										downLoadFile(updateapkURl);
									}
								});
							}
						} else {// 当手机上没有已下载过的apk安装包时,重新下载最新apk
							ThreadPoolManager.getInstance().addTask(new Runnable() {
								@Override
								public void run() {
									downLoadFile(updateapkURl);
								}
							});
						}
					}
				};
				myAlertDialog.show();
				myAlertDialog.setSureText("确定");
				myAlertDialog.setInfoText("检测到新版本!\n" + "是否升级?");
				break;
			case no_need_update:
				System.out.println("VERSION_OK----版本无需更新");
				break;
			// isFirstLogin becomes "2" after the device is added and "1" after it is removed.
			case ADD_SUCCESS:
				SharedPreferencesUtil.setShareString("isFirstLogin", "2",
						mContext);
				break;
			case delete_SUCCESS:
				SharedPreferencesUtil.setShareString("isFirstLogin", "1",
						mContext);
				break;
			case relogin_code:
				// Same steps as logout, with a message saying the password has changed.
				MyApplication.getInstance().removeOtherActivity();
				CustomDialog cm = new CustomDialog(MainActivity.this) {
					@Override
					protected void onSure() {
						dismiss();
						CommonUtils.clearMyApplicationInfo(MainActivity.this);
						Intent intent = new Intent(MainActivity.this,
								LoginActivity.class);
						startActivity(intent);
					}
				};
				cm.show();
				cm.setmContent("您的密码已被修改，请重新登录");
				break;

			// Hands the static data JSON in msg.obj to checkUpdate, which saves it off the main
			// thread.
			case AppstartActivity.DOWNLOAD_STATIC_DATA_SUCCESS:
				// 收到静态数据,保存到本地
				checkUpdate((JSONObject) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Tapping the tab already selected does nothing; otherwise the current fragment is hidden,
		// the target is added on first use, then shown and its tab highlighted, each in its own
		// commit.
		if (mPreviousRlId != v.getId()) {
			fm.beginTransaction().hide(mPreviousFragment).commit();
			switch (v.getId()) {
			case R.id.rl1:
				// No add is needed, because initFragmentTab added this fragment at start.
				mPreviousFragment = mConsultationFragment;
				mPreviousRlId = R.id.rl1;
				break;
			case R.id.rl2:
				if (!myMissionFragment.isAdded()) {
					fm.beginTransaction()
							.add(R.id.content_frame, myMissionFragment)
							.commit();
				}
				mPreviousFragment = myMissionFragment;
				mPreviousRlId = R.id.rl2;
				break;
			case R.id.rl3:
				if (!mCenterFragment.isAdded()) {
					fm.beginTransaction()
							.add(R.id.content_frame, mCenterFragment).commit();
				}
				mPreviousFragment = mCenterFragment;
				mPreviousRlId = R.id.rl3;
				break;
			case R.id.rl4:
				if (!mReturnVisitFragment.isAdded()) {
					fm.beginTransaction()
							.add(R.id.content_frame, mReturnVisitFragment)
							.commit();
				}
				mPreviousFragment = mReturnVisitFragment;
				mPreviousRlId = R.id.rl4;
				break;
			case R.id.rl5:
				if (!mySettingFragment.isAdded()) {
					fm.beginTransaction()
							.add(R.id.content_frame, mySettingFragment)
							.commit();
				}
				mPreviousFragment = mySettingFragment;
				mPreviousRlId = R.id.rl5;

				break;
			default:
				break;
			}

			fm.beginTransaction().show(mPreviousFragment).commit();
			changeBottom(mPreviousRlId);

		}

	}

	/**
	 * Requires a non-null type, which callers check with TextUtils.isEmpty; "task" opens tab rl2
	 * and "consult" opens tab rl4, "money" and "system" start another activity and leave the tabs
	 * as they are, and any other type is ignored.
	 */
	public void changePage(String type,String taskId) {
		if (getSlidingMenu().isMenuShowing()){
			toggle();}
		// If the target is already current, the add and hide are skipped, but it is still shown
		// and its tab highlighted at the end.
		if(type.equals("task")){
			if (!(mPreviousFragment instanceof TaskReportFragment)) {
				if (!myMissionFragment.isAdded()) {
					// commitAllowingStateLoss because this can run from onNewIntent after the
					// state has been saved, where commit would throw IllegalStateException.
					fm.beginTransaction()
							.add(R.id.content_frame, myMissionFragment)
							.commitAllowingStateLoss();
				}
				fm.beginTransaction().hide(mPreviousFragment)
						.commitAllowingStateLoss();
				mPreviousFragment = myMissionFragment;
				mPreviousRlId = R.id.rl2;
			}
		}else if(type.equals("consult")){
			if (!(mPreviousFragment instanceof MyDoctorFragment)) {
				if (!mReturnVisitFragment.isAdded()) {
					fm.beginTransaction()
							.add(R.id.content_frame, mReturnVisitFragment)
							.commitAllowingStateLoss();
				}
				fm.beginTransaction().hide(mPreviousFragment)
						.commitAllowingStateLoss();
				mPreviousFragment = mReturnVisitFragment;
				mPreviousRlId = R.id.rl4;
			}
		}
		else if(type.equals("money")){
			Intent intent=new Intent();
			intent.setClass(this, MyPayAccountActivity.class);
			startActivity(intent);
			return;
		}else if(type.equals("system")){
			Intent webviewIntent=new Intent();
			// For example, taskId 42 opens NetConstant.web_base_URL + "/systemNotify.html?id=42"
			// in WebViewActivity.
			String open_url_data=(NetConstant.web_base_URL+"/systemNotify.html?id="+taskId);
			webviewIntent.putExtra("open_url_data", open_url_data);
			webviewIntent.setClass(mContext, WebViewActivity.class);
			startActivity(webviewIntent);
			return ;
		} else {
			return;
		}
		fm.beginTransaction().show(mPreviousFragment).commitAllowingStateLoss();
		changeBottom(mPreviousRlId);

	}

	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("logout")) {
				logout();
			} else {
				// A notice goes to whichever tab fragment is current; the last branch casts to
				// MySettingFragment, the only one of the five left.
				if (mPreviousFragment instanceof ConsultationFragment) {
					((ConsultationFragment) mPreviousFragment)
							.onReceiveNoticeInfo();
				} else if (mPreviousFragment instanceof HealthFilesFragment) {
					((HealthFilesFragment) mPreviousFragment)
							.onReceiveNoticeInfo();
				} else if (mPreviousFragment instanceof MyDoctorFragment) {
					((MyDoctorFragment) mPreviousFragment)
							.onReceiveNoticeInfo();
				} else if (mPreviousFragment instanceof TaskReportFragment) {
					((TaskReportFragment) mPreviousFragment)
							.onReceiveNoticeInfo();
				} else {
					((MySettingFragment) mPreviousFragment)
							.onReceiveNoticeInfo();
				}
				// The broadcast's own "action" extra can also refresh data: "task" pulls the task
				// list down, and "consult" refreshes the doctor tab for the "taskId" extra, but
				// only once that fragment has been added.
				String type= intent.getStringExtra("action");
				if(!TextUtils.isEmpty(type)){
					if(type.equals("task")){
						myMissionFragment.pullDownRefresh();
					}else if(type.equals("consult")){
						String id=intent.getStringExtra("taskId");
						if(!TextUtils.isEmpty(id) && mReturnVisitFragment.isAdded()){
							mReturnVisitFragment.refresh(id);
						}
					}
				}
			}
		}
	}

	/**
	 * mLeftFragment is set once initSlidingMenu has run in onCreate.
	 */
	public void refreshNoticeListOfLeft() {
		mLeftFragment.refreshNoticeList();
	}

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call, the home watcher and the location client started in
		// onCreate.
		unregisterReceiver(myReceiver);
		mHomeWatcher.stopWatch();
		mLocationClient.stop();
		super.onDestroy();

	}

	/**
	 * Forwards to the task tab fragment whether or not it has been added yet.
	 */
	public void noticeRefreshUserinfo() {
		myMissionFragment.noticeRefreshUserinfo();
	}

	public void noticeRefreshTaskList() {
		// Paging restarts from index 0 and the old rows are cleared, so the reload does not append
		// to them.
		// Before the task tab is first shown it has no view; it loads its list when shown.
		if (!myMissionFragment.isAdded()) {
			return;
		}
		myMissionFragment.index = 0;
		if (myMissionFragment.getListAdapter() != null)
			myMissionFragment.getListAdapter().clearDatas();
		myMissionFragment.loadNetDatas();
	}

	/**
	 * 计算路径下文件的MD5编码
	 * 
	 * @param updateFile
	 */
	public static String calculateMD5(File updateFile) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Returns null when MD5 is unavailable or the file cannot be opened, so callers must
			// handle null.
			return null;
		}
		InputStream is;
		try {
			is = new FileInputStream(updateFile);
		} catch (FileNotFoundException e) {
			return null;
		}
		byte[] buffer = new byte[8192];
		int read;
		try {
			// read returns -1 at end of file, which ends the loop; with the 8192-byte buffer a
			// 20000-byte file takes reads of 8192, 8192 and 3616.
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			// Signum 1 treats the 16 digest bytes as an unsigned number, so the hex never has a
			// minus sign.
			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);

			// toString(16) drops leading zeros, so a digest starting with byte 0x0a gives 31
			// digits; %32s pads on the left with spaces and replace turns them into zeros,
			// restoring 32 lowercase hex digits.
			output = String.format("%32s", output).replace(' ', '0');
			return output;
		} catch (IOException e) {
			// Read errors become an unchecked exception; the finally block still closes the
			// stream.
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	private UpdateNoticcesDialog mUpdateNoticcesDialog;

	/**
	 * The dialog is built once, and its install listener is set on that first call; later calls
	 * reuse it and only show it again when it is hidden.
	 */
	public void showUpdateSureDialog(final File file) {
		if (mUpdateNoticcesDialog == null) {
			mUpdateNoticcesDialog = new UpdateNoticcesDialog(this, R.style.upomp_bypay_MyDialog);
			mUpdateNoticcesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mUpdateNoticcesDialog.setCancelable(true);
			mUpdateNoticcesDialog.setOffOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					installApk(file);
				}
			});
			mUpdateNoticcesDialog.show();
		} else if (mUpdateNoticcesDialog != null && !mUpdateNoticcesDialog.isShowing()) {
			mUpdateNoticcesDialog.show();
		}
	}

	/** 通知本地应用程序安装 */
	private void installApk(File file) {
		// Installs only when the file's MD5 equals "newApkMd5" from the last update bundle,
		// ignoring case because calculateMD5 returns lowercase; a missing bundle, an empty
		// expected value or an unreadable file shows the toast instead.
		String expectedMd5 = data != null ? data.getString("newApkMd5") : null;
		String fileMd5 = file != null ? calculateMD5(file) : null;
		if (TextUtils.isEmpty(expectedMd5) || fileMd5 == null
				|| !fileMd5.equalsIgnoreCase(expectedMd5)) {
			Toast.makeText(MainActivity.this, "安装包校验失败,请重新下载",
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The package-archive MIME type on a file Uri makes ACTION_VIEW open the system package
		// installer.
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * 下载新版本的apk
	 */
	private void downLoadFile(final String apkuri) {
		// Called from pool threads; notificationInit runs first so the handler's progress cases
		// find mNotification, and an empty url downloads nothing.
		notificationInit();

		try {
			if (!TextUtils.isEmpty(apkuri)) {
				downloader = new NewAPKDownloader(apkuri, handler);
				downloader.downloadByNotification();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void notificationInit() {

		// Tapping the notification reopens MainActivity with from="update_notification", which
		// onNewIntent checks; FLAG_UPDATE_CURRENT keeps the extras of an existing PendingIntent
		// with request code 0 up to date.
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.putExtra("from", "update_notification");
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mContext);
		// The content_view layout holds the title, icon, percent text and progress bar that the
		// handler updates.
		RemoteViews myNotificationView = new RemoteViews(
				mContext.getPackageName(), R.layout.content_view);
		myNotificationView.setTextViewText(R.id.notification_title, "开始下载新版本...");
		myNotificationView.setImageViewResource(R.id.content_view_image,
				R.drawable.ic_launcher);
		builder.setContent(myNotificationView).setAutoCancel(false);
		mNotification = builder.build();
		// icon, tickerText and contentIntent are set directly on the Notification after build.
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "开始下载新版本...";
		mNotification.contentIntent = pIntent;

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public Dialog createRequestDialog(final Context context) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_improve);
		Window window = dialog.getWindow();
		final WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Sized from screen width: on a 1080 px screen the width is (int)(0.87*1080)=939 and the
		// height is (int)(1.1*939)=1032.
		lp.width = (int) (0.87 * ScreenUtil.getInStance(MainActivity.this).getWidth());
		lp.height = (int) (1.1 * lp.width);
		final View v = dialog
				.findViewById(R.id.iv_indicator);
		final View content = dialog
				.findViewById(R.id.fl_content);
		final View text = dialog.findViewById(R.id.ll_text);
		dialog.findViewById(R.id.tv_improve);
		dialog.findViewById(R.id.tv_indicator);
		final View llClickable=dialog.findViewById(R.id.ll_improve_clickable);
		final View btImprove=dialog.findViewById(R.id.bt_improve);
		// With a dialog width of 939, the indicator becomes 469 px square, content and text are
		// pushed down 234 px (half its height) so the indicator overlaps their top, and the button
		// becomes (int)(939*0.769)=722 by (int)(1032*0.1239)=127 px.
		v.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams p = v.getLayoutParams();
				p.width=(int) (0.5 * lp.width);
				p.height=p.width;
				v.setLayoutParams(p);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) content
						.getLayoutParams();
				mlp.topMargin = p.height / 2;
				mlp.bottomMargin=CommonUtils.dip2px(MainActivity.this,30);
				content.setLayoutParams(mlp);
				ViewGroup.MarginLayoutParams textMargin = (ViewGroup.MarginLayoutParams) text
						.getLayoutParams();
				textMargin.topMargin = p.height / 2;
				text.setLayoutParams(textMargin);
				ViewGroup.MarginLayoutParams btImproveMargin = (ViewGroup.MarginLayoutParams) btImprove
						.getLayoutParams();
				btImproveMargin.width = (int) (lp.width * 0.769);
				btImproveMargin.height = (int) (lp.height * 0.1239);
				btImprove.setLayoutParams(btImproveMargin);
				Log.e("width", v.getWidth() + "");
			}
		});
		// The button opens MyInfoActivity to complete the profile and closes the dialog;
		// ll_improve_clickable only closes it.
		btImprove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent myInfoIntent=new Intent();
				myInfoIntent.setClass(mContext,MyInfoActivity.class);
				startActivity(myInfoIntent);
				dialog.dismiss();
			}
		});
		llClickable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
}
