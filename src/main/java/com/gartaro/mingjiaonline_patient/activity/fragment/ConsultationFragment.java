package com.gartaro.mingjiaonline_patient.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.NetConstant;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.WebViewActivity;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class ConsultationFragment extends Fragment {
	private WebView mWebView;
	private Context mContext;
	private View view;
	private TextView mReloadSure;
	private RelativeLayout mNetErrorContainer;
	private String mCurrentUrl;
	private static final String tag = "ConsultationFragment";
	/**
	 * 进度条
	 */
	private ProgressBar mProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is cached, so a recreated fragment view keeps its page and does not reload it.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_consultation, container, false);
			// Order matters: views must be found before listeners and WebView settings use them,
			// and the page loads last.
			initWidget();
			setValueORListener();
			loadPage();
		}
		return view;
	}

	private ImageView topButton;

	private void initWidget() {
		mContext = getActivity();
		mWebView = (WebView) view.findViewById(R.id.webview);
		mNetErrorContainer = (RelativeLayout) view.findViewById(R.id.rl_net_error_container);
		mReloadSure = (TextView) view.findViewById(R.id.tv_reload_sure);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progrssbar_webview);
		topButton=(ImageView) view.findViewById(R.id.topButton);
	}

	private void setValueORListener() {
		topButton.setOnClickListener(mOnClickListener);
		mReloadSure.setOnClickListener(mOnClickListener);
		initWebView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// 不显示滚动条
		mWebView.setVerticalFadingEdgeEnabled(false);
		mWebView.setFadingEdgeLength(0);
		mWebView.setHorizontalFadingEdgeEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// 支持javascript
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setPluginState(WebSettings.PluginState.ON);
		// 设置可以支持缩放
		webSettings.setSupportZoom(true);

		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// 自适应屏幕
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// 设定支持viewport
		webSettings.setUseWideViewPort(true);
		// 设置出现缩放工具
		webSettings.setBuiltInZoomControls(true);
		// 让JavaScript可以自动打开windows
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		// 8 * 1024 * 1024 bytes sets an 8 MiB limit on the application cache.
		mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		String appCacheDir = mContext.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(appCacheDir);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Below API 19 the database path is set by hand under the app's data directory.
		if (Build.VERSION.SDK_INT < 19) {
			mWebView.getSettings().setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
		}
		// 点击链接继续在当前browser中响应
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the bar shown in onPageStarted.
				if (mProgressBar.getVisibility() == View.VISIBLE)
					mProgressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("hospital://W/")) {
					String replaceurl = url.replaceAll("hospital://W/", "");
					Intent webviewIntent = new Intent();
					webviewIntent.setClass(mContext, WebViewActivity.class);
					webviewIntent.putExtra("open_url_data", replaceurl);
					startActivity(webviewIntent);
				}
				else{
				if (!MyApplication.getInstance().isNetAvailable()) {
					mCurrentUrl = url;
					mWebView.setVisibility(View.GONE);
					mNetErrorContainer.setVisibility(View.VISIBLE);
				} else {
					mWebView.loadUrl(url);
				}
				}
				// True is returned for every URL, so the WebView never navigates on its own. Each
				// load goes through the branches above.
				return true;
			}

		});
	}

	/***
	 * 加载页面，无网络时显示错误界面
	 ***/
	private void loadPage() {
		// 判断网络状态，根据网络状态在主界面显示不同的UI
		if (MyApplication.getInstance().isNetAvailable()) {
			mWebView.loadUrl(NetConstant.getExpertTeam_url + "&patientid=" + MyApplication.getInstance().accountID);
		} else {
			// The URL is kept so that the reload button can load it once the network returns.
			mCurrentUrl = NetConstant.getExpertTeam_url + "&patientid=" + MyApplication.getInstance().accountID;
			mNetErrorContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 接到消息通知
	 */
	public void onReceiveNoticeInfo() {
		// The notice icon stays until the top button is tapped, which restores the plain icon and
		// clears isNotice.
		topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_notice));
		MyApplication.getInstance().isNotice = true;
	}

	public static final int TIME_OUT = 99;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.tv_reload_sure:
				// When the device is still offline, the tap does nothing and the error panel
				// stays.
				if (MyApplication.getInstance().isNetAvailable()) {
					mNetErrorContainer.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
					mWebView.loadUrl(mCurrentUrl);
				}
				break;
			case R.id.topButton:
				// This cast requires the hosting activity to be MainActivity.
				MainActivity main = (MainActivity) getActivity();
				main.toggle();
				// The left list is refreshed when a notice is pending or the left fragment has not
				// yet loaded. hasInit is static, so this first-time refresh happens once for all
				// instances.
				if (MyApplication.getInstance().isNotice || !LeftFragment.hasInit) {
					main.refreshNoticeListOfLeft();
					LeftFragment.hasInit = true;
				}
				topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon));
				MyApplication.getInstance().isNotice = false;
				break;

			}
		}
	};
}
