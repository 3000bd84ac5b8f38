package com.gartaro.mingjiaonline_patient.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.gartaro.mingjiaonline_patient.activity.CreateHealthFilesActivity;
import com.gartaro.mingjiaonline_patient.activity.ImageDetailActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.PhotoViewActivity;
import com.gartaro.mingjiaonline_patient.activity.WebViewActivity;
import com.gartaro.mingjiaonline_patient.view.ActionSheetDialog;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class HealthFilesFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for WebViewActivity; its result may carry a "function" script that
     * onActivityResult runs in this page.
     */
    private static final int THIS_TO_WEBVIEW = 11;
    private Context mContext;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ImageView mRightButtom;
    private ActionSheetDialog mDialog;
    private RelativeLayout mNetErrorContainer;
    private TextView mReloadSure;
    private ImageView topButton;

    private List<String> methodtexts = new ArrayList<String>();
    private List<String> methodjs = new ArrayList<String>();

    private View view;
    private static final String tag = "HealthAssistantFragment";
    private static final int CREATHealthFiles_REQUEST_CODE = 10;
    /**
     * Page URL or "javascript:" script that could not be loaded while offline; the reload button
     * and onHiddenChanged load it once the network returns.
     */
    private String mCurrentUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initWidget reads the inflated view, setValueORListener attaches listeners
        // to those widgets and installs the WebView client, and loadPage runs last so the first
        // page goes through that client.
        view = inflater.inflate(R.layout.fragment_healthassistant, container, false);
        initWidget();
        setValueORListener();
        loadPage();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // On becoming visible, the icon is redrawn from the shared notice flag, which
        // onReceiveNoticeInfo or the top button may have changed while hidden. Then any load
        // parked during an outage is retried if the network is back.
        if (!hidden) {
            if (MyApplication.getInstance().isNotice) {
                topButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.message_icon_notice));
            } else {
                topButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.message_icon));
            }
            if (mNetErrorContainer.getVisibility() == View.VISIBLE && MyApplication.getInstance().isNetAvailable()) {
                mWebView.setVisibility(View.VISIBLE);
                mNetErrorContainer.setVisibility(View.GONE);
                mWebView.loadUrl(mCurrentUrl);
            }

        }
        super.onHiddenChanged(hidden);
    }

    private void initWidget() {
        // The host activity, used as the context for intents, the dialog and the cache directory.
        mContext = getActivity();
        mWebView = (WebView) view.findViewById(R.id.webview);
        mRightButtom = (ImageView) view.findViewById(R.id.iv_plus);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progrssbar_webview);
        mNetErrorContainer = (RelativeLayout) view.findViewById(R.id.rl_net_error_container);
        mReloadSure = (TextView) view.findViewById(R.id.tv_reload_sure);
        topButton = (ImageView) view.findViewById(R.id.topButton);
    }


    private void setValueORListener() {
        topButton.setOnClickListener(mOnClickListener);
        mRightButtom.setOnClickListener(mOnClickListener);
        mReloadSure.setOnClickListener(this);
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView.setVerticalFadingEdgeEnabled(false);
        mWebView.setFadingEdgeLength(0);
        mWebView.setHorizontalFadingEdgeEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        /**
         * 设置浏览器参数
         */
        WebSettings webSettings = mWebView.getSettings();
        //设置js可用
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes, an 8 MiB limit for the app cache.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024); // 缓存容量
        // getDir returns, creating if needed, a private directory named "app_cache" in the app's
        // data folder.
        String appCacheDir = mContext.getApplicationContext()
                .getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCacheDir);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 设置缓存模式,一共有四种模式
        // LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。没网，有缓存时加载缓存，无缓存时会失败
        // LOAD_CACHE_NORMAL：使用缓存，如果缓存不可用，从网络中获取数据。没网，有缓存时加载缓存，即使过期，也会加载，无缓存时会失败。
        // LOAD_DEFAULT:根据cache-control决定是否从网络上取数据。没网，过期的缓存页面不会被加载
        // LOAD_NO_CACHE: 不使用缓存，只从网络获取数据。没网，过期的缓存页面不会被加载
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KitKat the database path is set by hand to the app's own databases folder,
            // built from the package name.
            mWebView.getSettings().setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
        }
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // The progress bar is shown when each page starts and hidden when it finishes.
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                }
                super.onPageFinished(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 普通链接按原样加载，只有 hospital:// 链接需要解码
                String link = url;
                try {
                    // If decoding fails, url stays in its raw form and dispatch continues with it.
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (url.startsWith("hospital://I/")) {
                    String replaceurl = url.replaceAll("hospital://I/", "");
                    String index = replaceurl.split("&")[0];
                    if (!replaceurl.contains("@")) {
                        Intent imageDetailIntent = new Intent();
                        imageDetailIntent.setClass(mContext, ImageDetailActivity.class);
                        imageDetailIntent.putExtra("netimage_url", replaceurl.split("&")[1]);
                        startActivity(imageDetailIntent);
                    } else {
                        String[] args = replaceurl.split("&")[1].split("@");
                        Intent imageIntent = new Intent();
                        imageIntent.setClass(mContext, PhotoViewActivity.class);
                        imageIntent.putExtra("from", "net");
                        imageIntent.putExtra("image_urls", args);
                        // index must be a decimal integer string, or Integer.valueOf throws
                        // NumberFormatException.
                        imageIntent.putExtra("image_index", Integer.valueOf(index));
                        startActivity(imageIntent);
                    }
                } else if (url.startsWith("hospital://W/")) {
                    // The remainder after the W prefix is handed to WebViewActivity, and its
                    // result returns under THIS_TO_WEBVIEW.
                    String replaceurl = url.replaceAll("hospital://W/", "");
                    Intent webviewIntent = new Intent();
                    webviewIntent.setClass(mContext, WebViewActivity.class);
                    webviewIntent.putExtra("open_url_data", replaceurl);
                    startActivityForResult(webviewIntent, THIS_TO_WEBVIEW);
                } else if (url.startsWith("hospital://S/")) {
                    methodtexts.clear();
                    methodjs.clear();
                    url = url.replaceAll("hospital://S/", "");
                    String[] methodinfo = url.split("&", -1);
                    for (String s : methodinfo) {
                        String[] datas = s.split("@", -1);
                        String methodtext = datas[0];
                        String jsstr = datas[1];
                        methodtexts.add(methodtext);
                        methodjs.add(jsstr);
                    }
                    if (mDialog == null) {
                        // The dialog is built once and reused; its label is set on each show below.
                        // onAction reads methodjs when tapped, so it runs the last script of the
                        // most recent S link.
                        mDialog = new ActionSheetDialog(mContext, methodtexts.get(methodtexts.size() - 1)) {

                            @Override
                            public void onAction() {
                                // Offline, the script is stored in mCurrentUrl instead of run, and
                                // the error panel is shown until reload.
                                if (MyApplication.getInstance().isNetAvailable()) {
                                    mWebView.loadUrl("javascript:" + methodjs.get(methodjs.size() - 1));
                                } else {
                                    mCurrentUrl = "javascript:" + methodjs.get(methodjs.size() - 1);

                                    mNetErrorContainer.setVisibility(View.VISIBLE);
                                    mWebView.setVisibility(View.GONE);
                                }
                            }
                        };
                    }
                    mDialog.show();
                    ((TextView) mDialog.findViewById(R.id.bt_delete_record)).setText(methodtexts.get(methodtexts.size() - 1));

                } else {
                    // Ordinary links load the undecoded link, not the decoded url.
                    if (MyApplication.getInstance().isNetAvailable()) {
                        mWebView.loadUrl(link);
                    } else {
                        mCurrentUrl = link;
                        mWebView.setVisibility(View.GONE);
                        mNetErrorContainer.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });
    }


    /**
     * Shared click handler for the top message button and the plus button.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.topButton:

                    // The host must be MainActivity because of this cast. The side menu is
                    // toggled, and it is asked to refresh only when a notice is pending or it has
                    // never been refreshed. Setting hasInit makes later taps skip the refresh
                    // until a new notice sets isNotice again.
                    MainActivity main = (MainActivity) getActivity();
                    main.toggle();
                    if (MyApplication.getInstance().isNotice || !LeftFragment.hasInit) {
                        main.refreshNoticeListOfLeft();
                        LeftFragment.hasInit = true;
                    }
                    topButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.message_icon));
                    MyApplication.getInstance().isNotice = false;


                    break;
                case R.id.iv_plus:

                    // The create screen's "type" result picks which pulldownRefresh call
                    // onActivityResult sends to the page.
                    Intent createHealthFilesIntent = new Intent();
                    createHealthFilesIntent.setClass(mContext, CreateHealthFilesActivity.class);
                    startActivityForResult(createHealthFilesIntent, CREATHealthFiles_REQUEST_CODE);

                    break;
            }
        }
    };

    /**
     * The start URL is the health-files base URL with accountID appended. Offline, it is stored
     * and the error panel is shown, but here the WebView is left visible.
     */
    private void loadPage() {
        if (MyApplication.getInstance().isNetAvailable()) {
            mWebView.loadUrl(NetConstant.getHealthFiles_url + MyApplication.getInstance().accountID);
        } else {
            mCurrentUrl = NetConstant.getHealthFiles_url + MyApplication.getInstance().accountID;
            mNetErrorContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and data is then read without a null check.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CREATHealthFiles_REQUEST_CODE:
                    // A type of "1" or "2" becomes the argument of pulldownRefresh; any other type
                    // does nothing.
                    if (data.getStringExtra("type").equals("1")) {
                        if (MyApplication.getInstance().isNetAvailable()) {
                            mWebView.loadUrl("javascript:pulldownRefresh(1)");
                        } else {
                            mCurrentUrl = "javascript:pulldownRefresh(1)";
                            mNetErrorContainer.setVisibility(View.VISIBLE);
                            mWebView.setVisibility(View.GONE);
                        }
                    } else if (data.getStringExtra("type").equals("2")) {
                        if (MyApplication.getInstance().isNetAvailable()) {
                            mWebView.loadUrl("javascript:pulldownRefresh(2)");
                        } else {
                            mCurrentUrl = "javascript:pulldownRefresh(2)";
                            mNetErrorContainer.setVisibility(View.VISIBLE);
                            mWebView.setVisibility(View.GONE);
                        }
                    }

                    break;
                case THIS_TO_WEBVIEW:
                    // The script returned by WebViewActivity runs in this page; a null function
                    // means nothing to run.
                    String function = data.getStringExtra("function");
                    if (function != null) {
                        if (MyApplication.getInstance().isNetAvailable()) {
                            mWebView.loadUrl("javascript:" + function);
                        } else {
                            mCurrentUrl = "javascript:" + function;
                            mNetErrorContainer.setVisibility(View.VISIBLE);
                            mWebView.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reload_sure:
                // With no network the tap does nothing and the error panel stays.
                if (MyApplication.getInstance().isNetAvailable()) {
                    mNetErrorContainer.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.loadUrl(mCurrentUrl);
                }
                break;
        }
    }


    /**
     * 在可显示时 接收到通知信息 改变顶部topButton图片
     */
    public void onReceiveNoticeInfo() {
        // Sets the shared flag that onHiddenChanged and the top button read, so the notice icon
        // survives hiding and showing.
        topButton.setImageDrawable(getResources().getDrawable(
                R.drawable.message_icon_notice));
        MyApplication.getInstance().isNotice = true;
    }

}
