package com.gartaro.mingjiaonline_patient.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.util.ScreenUtil;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 打开 WEB 页面类
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

	private WebView mWebView;// 网页控件
	private Button mBackBtn;// 返回
	private TextView titleTxtv;
	private ProgressBar mBar;// 加载WEB页面 等待框
	private Context mContext;
	private RelativeLayout mNetErrorContainer;
	/**
	 * URL for the reload button to retry; it is set only when a load is skipped because there is
	 * no network.
	 */
	private String mCurrentUrl;
	private TextView mReloadSure;
	/**
	 * Extra key for the page address; loadData calls startsWith on the value, so the launching
	 * Intent must supply it.
	 */
	public static final String OPEN_URL_DATA = "open_url_data";// 打开 URL 字符串数据
	public static final String TITLENAME_DATA = "titleName_data";// 标题字符串数据

	private String openUrl;
	private String titleName;
	private WebChromeClient chromeClient;
	private Boolean isInitedX5Webview;
	private ScreenUtil util;
	private TextView website;
	private RelativeLayout rl_webviewparent;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mBackBtn:// 返回
				backToLastActivity();
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		util = ScreenUtil.getInStance(this);
		setContentView(R.layout.activity_webview);
		/** 状态栏颜色 **/
		BaseActivity.setColor(this, "#027D85");
		getIntentData();
		findViewById();
		setListener();
		loadData();
	}

	/*************************************************************
	 * <p>
	 * 方法说明：返回键监听事件
	 * </p>
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 *************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first moves through the WebView's history; only when no earlier page remains does
		// default handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*************************************************************
	 * <p>
	 * 方法说明：获取启动该 界面 的 所有 数据
	 * </p>
	 *************************************************************/
	private void getIntentData() {
		Intent intent = getIntent();
		openUrl = intent.getStringExtra(OPEN_URL_DATA);// 获取 网页数据
		// May be null; then the header is filled from the page's own title in onReceivedTitle.
		titleName = intent.getStringExtra(TITLENAME_DATA);
	}

	/*************************************************************
	 * <p>
	 * 方法说明：获取 相应view
	 * </p>
	 *************************************************************/
	private void findViewById() {
		mWebView = (WebView) findViewById(R.id.webview);// 网页控件
		mNetErrorContainer = (RelativeLayout) findViewById(R.id.rl_net_error_container);
		mReloadSure = (TextView) findViewById(R.id.tv_reload_sure);
		// The activity itself handles the reload click in onClick, separately from
		// mOnClickListener.
		mReloadSure.setOnClickListener(this);

		mBar = (ProgressBar) findViewById(R.id.progressBar_webview);// 进度条控件

		mBackBtn = (Button) findViewById(R.id.mBackBtn);// 返回标签
		website = (TextView) findViewById(R.id.website_tv);

		rl_webviewparent = (RelativeLayout) findViewById(R.id.rl_webviewparent);
	}

	/*************************************************************
	 * <p>
	 * 方法说明：设置监听器
	 * </p>
	 *************************************************************/
	private void setListener() {
		mBackBtn.setOnClickListener(mOnClickListener);
	}

	/*************************************************************
	 * <p>
	 * 方法说明：返回键点击 事件
	 * </p>
	 *************************************************************/
	private void backToLastActivity() {
		finish();
	}

	/*************************************************************
	 * <p>
	 * 方法说明：加载数据
	 * </p>
	 *************************************************************/
	private void loadData() {
		// Settings and clients are installed before any loadUrl call, so the first request already
		// goes through the custom WebViewClient.
		initWebView();
		mWebView.cancelLongPress();

		website.setText(titleName);

		if (!openUrl.startsWith("http://") && !openUrl.startsWith("https://")) {
			openUrl = "http://" + openUrl;
		}


		if (MyApplication.getInstance().isNetAvailable()) {
			mWebView.loadUrl(openUrl);// 加载 网页
		} else {
			website.setText("无网络连接");
			// Stores the address so that the reload button in onClick can load it once the network
			// returns.
			mCurrentUrl = openUrl;
			mNetErrorContainer.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		}
	}

	/*************************************************************
	 * <p>
	 * 方法说明：初始化 webview 设置
	 * </p>
	 *************************************************************/
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {

		mWebView.setVerticalFadingEdgeEnabled(false);
		mWebView.setFadingEdgeLength(0);
		mWebView.setHorizontalFadingEdgeEnabled(false);// 取消边界渐变效果
		mWebView.setHorizontalScrollBarEnabled(false);// 不显示水平滚动条

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);// JavaScript 支持
		webSettings.setDefaultTextEncodingName("utf-8");// 设置 WebView 的默认编码
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);// 设置显示缩放按钮
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);

		webSettings.setAllowFileAccess(false);
		webSettings.setAppCacheEnabled(true);

		// 1024 * 1024 * 8 = 8,388,608 bytes.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8);// 设置缓冲大小，8M
		// getDir creates or returns an app-private directory, which then holds the WebView app
		// cache.
		String appCachePath = getApplicationContext().getDir("cache",
				Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(appCachePath);

		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// Below API 19 the database path is set explicitly to the app's databases directory.
		if (Build.VERSION.SDK_INT < 19) {
			mWebView.getSettings().setDatabasePath(
					"/data/data/" + mWebView.getContext().getPackageName()
							+ "/databases/");
		}

		chromeClient = new WebChromeClient() {
			public void onReceivedTitle(WebView view, String title) {
				// The page title replaces the header only when no title was passed in, so a
				// caller-supplied title is kept.
				if (TextUtils.isEmpty(titleName)) {
					website.setText(title);

				}

			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public void onProgressChanged(WebView view, int prog) {
				// 动态隐藏进度条
				if (prog == 100) {
					// At 100 the bar is hidden; any lower value shows it again and updates it, so
					// each new load brings the bar back.
					mBar.setVisibility(View.INVISIBLE);

				} else {
					if (mBar.getVisibility() == View.INVISIBLE) {
						mBar.setVisibility(View.VISIBLE);
					}
					mBar.setProgress(prog);
				}
				super.onProgressChanged(view, prog);
			}
		};

		mWebView.setWebChromeClient(chromeClient);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("hospital://W/")) {
					String replaceUrl = url.replaceAll("hospital://W/", "");
					Intent mIntent = new Intent();
					mIntent.setClass(mContext, WebViewActivity.class);
					mIntent.putExtra(WebViewActivity.OPEN_URL_DATA, replaceUrl);
					startActivity(mIntent);

				} else if (url.startsWith("hospital://B/")) {
					// 将 function 返回给调用方并关闭页面
					Intent intent = new Intent();
					// The text after the "B" prefix goes back as the "function" extra with
					// RESULT_OK, and this screen then closes.
					String function = url.replaceAll("hospital://B/", "");
					intent.putExtra("function", function);
					setResult(Activity.RESULT_OK, intent);
					WebViewActivity.this.finish();

				} else if (url.startsWith("hospital://I/")) {
					// 格式：位置&图片1@图片2@...
					String txt = url.replaceAll("hospital://I/", "");
					String[] txts = txt.split("&", -1);
					String pos = txts[0];
					String[] urls = txts[1].split("@", -1);

					imageBrowser(Integer.valueOf(pos), urls);
				} else {
					// Without a network the link is not loaded: it is remembered for the reload
					// button and the error panel replaces the WebView.
					if (MyApplication.getInstance().isNetAvailable()) {
						mWebView.loadUrl(url);
					} else {
						mCurrentUrl = url;
						website.setText("无网络连接");

						mNetErrorContainer.setVisibility(View.VISIBLE);
						mWebView.setVisibility(View.GONE);
					}

				}
				// Returning true stops the WebView from navigating on its own, so every load goes
				// through the branches above.
				return true;
			}
		});

		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// A download is handed to whatever app handles ACTION_VIEW for the URL; if no app
				// does, the exception is only logged and the user sees nothing.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {

		if (mWebView != null) {
			// The WebView is taken out of its parent before destroy() so the layout no longer
			// holds it.
			rl_webviewparent.removeView(mWebView);

			mWebView.removeAllViews();
			mWebView.destroy();

		}
		super.onDestroy();
	}

	/**
	 * 图片浏览
	 * 
	 */
	private void imageBrowser(int curIndex, String[] urlArray) {
		// PhotoViewActivity receives the image URL array, the source marker "net" and the index to
		// open at.
		Intent curIntent = new Intent(mContext, PhotoViewActivity.class);

		curIntent.putExtra("image_urls", urlArray);
		curIntent.putExtra("from", "net");
		curIntent.putExtra("image_index", curIndex);
		startActivity(curIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_reload_sure:
			// With no network the click does nothing and the error panel stays visible.
			if (MyApplication.getInstance().isNetAvailable()) {
				mNetErrorContainer.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
				mWebView.loadUrl(mCurrentUrl);
			}
			break;

		default:
			break;
		}
	}

}
