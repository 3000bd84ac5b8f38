package com.gartaro.mingjiaonline_patient.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.NetConstant;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.CreateConsultActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.WebViewActivity;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MyDoctorFragment extends Fragment implements View.OnClickListener {
    private static final String tag = "HealthAssistantFragment";
    private static final int CREATCONSULT_REQUEST_CODE = 10;

    private ProgressBar mProgressBar;
    private WebView mWebView;
    private ImageView topButton;

    private ImageView mRightButtom;
    private View view;
    /**
     * 网络错误时显示的小部件
     */
    private RelativeLayout mNetErrorContainer;
    private TextView mReloadSure;
    /**
     * 网络恢复时重新加载暂存的连接
     */
    private String mCurrentUrl;
    /**
     * fragment 全局上下文变量
     */
    private Context mContext;

    /**
     * Calls the page's JavaScript refresh with taskId inserted unquoted, so "42" becomes
     * "javascript:refresh(42)". It needs onCreateView to have run first, since it uses mWebView
     * and mNetErrorContainer.
     */
    public void refresh(String taskId) {
        if (MyApplication.getInstance().isNetAvailable()) {
            mWebView.loadUrl("javascript:refresh(" + taskId + ")");
        } else {
            // The JavaScript call is kept so that the reload button or onHiddenChanged can replay
            // it when the network is back.
            mCurrentUrl = "javascript:refresh(" + taskId + ")";
            mNetErrorContainer.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_doctor_introduce, container, false);
        // initWidget must run first, because setValueORListener and loadPage use the views it
        // binds and would hit null fields otherwise.
        initWidget();
        setValueORListener();
        loadPage();
        return view;
    }

    // 初始化小部件
    private void initWidget() {
        mContext = getActivity();
        mWebView = (WebView) view.findViewById(R.id.webview);
        mNetErrorContainer = (RelativeLayout) view.findViewById(R.id.rl_net_error_container);
        mReloadSure = (TextView) view.findViewById(R.id.tv_reload_sure);
        mReloadSure.setOnClickListener(this);
        mRightButtom = (ImageView) view.findViewById(R.id.iv_plus);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progrssbar_webview);

        topButton = (ImageView) view.findViewById(R.id.topButton);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs when the fragment is shown again after being hidden. It updates the bubble icon
        // from the shared notice flag and retries the kept URL if the error panel is still
        // showing.
        if (hidden == false) {
            if (MyApplication.getInstance().isNotice)
                topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_notice));
            else
                topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon));
            if (mNetErrorContainer.getVisibility() == View.VISIBLE) {
                // If the network is still down, the panel stays visible and the URL stays kept for
                // the next attempt.
                if (MyApplication.getInstance().isNetAvailable()) {
                    mNetErrorContainer.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.loadUrl(mCurrentUrl);
                }
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * A single listener serves both the top bubble and the plus button and branches on the view
     * id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.topButton:
                    ((MainActivity) getActivity()).toggle();
                    // The left notice list is reloaded only when an unread notice exists or the
                    // list was never loaded. Setting hasInit stops later opens from reloading it
                    // when nothing new has arrived.
                    if (MyApplication.getInstance().isNotice || !LeftFragment.hasInit) {
                        ((MainActivity) getActivity()).refreshNoticeListOfLeft();
                        LeftFragment.hasInit = true;
                    }

                    // Resetting the icon and the global flag together marks notices as seen, which
                    // the other tabs read in their own onHiddenChanged.
                    topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon));
                    MyApplication.getInstance().isNotice = false;
                    break;


                case R.id.iv_plus:
                    Intent creatNewconsultIntent = new Intent();
                    creatNewconsultIntent.setClass(mContext, CreateConsultActivity.class);
                    // The created consult's id comes back in onActivityResult under this request
                    // code.
                    startActivityForResult(creatNewconsultIntent, CREATCONSULT_REQUEST_CODE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 设置值或监听
     */
    private void setValueORListener() {
        //监听顶部左边小气泡
        topButton.setOnClickListener(mOnClickListener);
        //监听顶部加号按钮
        mRightButtom.setOnClickListener(mOnClickListener);

        initWebView();
    }

    private void initWebView() {
        // 去掉边缘渐隐效果
        mWebView.setVerticalFadingEdgeEnabled(false);
        mWebView.setFadingEdgeLength(0);
        mWebView.setHorizontalFadingEdgeEnabled(false);
        // 不显示滚动条
        mWebView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setDefaultTextEncodingName("utf-8");//设置文本编码
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(true);//设置可以支持缩放
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);// 设置默认缩放密度
        // 按概览模式加载页面
        webSettings.setLoadWithOverviewMode(true);
        // 使支持 Javascript 操作  localstorage
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);  //支持内容重新布局
        //支持 viewport 标签
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);//启用内置缩放工具
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 允许js自动打开窗口
        webSettings.setDatabaseEnabled(true); //启动数据库功能
        webSettings.setDomStorageEnabled(true); // enable DOM Storage feature
        webSettings.setAllowFileAccess(true);   //启用webView访问文件数据
        webSettings.setAppCacheEnabled(true); // enable application Cache feature
        // The application cache is capped at 8 * 1024 * 1024 = 8,388,608 bytes (8 MiB).
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        // The cache lives in a private directory that Context.getDir creates under the app's data
        // folder.
        String appCacheDir = mContext.getApplicationContext()
                .getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCacheDir); // set application Cache storage path for the webview.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // set the cache mode

        // Below API 19 the database path is set explicitly under the package's own databases
        // folder.
        if (android.os.Build.VERSION.SDK_INT < 19)
            mWebView.getSettings().setDatabasePath(
                    "/data/data/" + mWebView.getContext().getPackageName()
                            + "/databases/");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar is shown at each page start and hidden in onPageFinished.
                mProgressBar.setVisibility(View.VISIBLE);
                Log.v(tag, "onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 普通链接按原样加载，只有 hospital:// 链接需要解码
                String link = url;
                try {
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (url.startsWith("hospital://W/")) {
                    String replaceurl = url.replaceAll("hospital://W/", "");
                    Intent webviewIntent = new Intent();
                    webviewIntent.setClass(mContext, WebViewActivity.class);
                    webviewIntent.putExtra("open_url_data", replaceurl);
                    startActivity(webviewIntent);
                } else if (url.startsWith("hospital://T/")) {
                    // Whatever follows the prefix, after decoding, becomes the toast text.
                    url = url.replaceAll("hospital://T/", "");
                    Toast.makeText(mContext, url, Toast.LENGTH_SHORT).show();
                } else if (MyApplication.getInstance().isNetAvailable()) {
                    // The undecoded link is loaded, so the page receives its original escapes.
                    mWebView.loadUrl(link);
                } else {
                    mNetErrorContainer.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    mCurrentUrl = link;
                }
                // Returning true stops the WebView from handling the URL itself, so the explicit
                // branches above are the only actions taken.
                return true;  //网页内部跳转的时候，不调用系统浏览器
            }

        });
    }

    /**
     * 加载咨询回复页面，无网络时暂存地址并显示网络错误提示
     */
    private void loadPage() {
        // The page URL is the base consult-reply URL with accountID appended.
        if (MyApplication.getInstance().isNetAvailable()) {
            mWebView.loadUrl(NetConstant.getConsultReply_url + MyApplication.getInstance().accountID);
        } else {
            mCurrentUrl = NetConstant.getConsultReply_url + MyApplication.getInstance().accountID;
            // Unlike refresh, the offline path here leaves the web view visible next to the error
            // panel.
            mNetErrorContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. The "id" extra is passed unquoted to the page's
        // refresh, the same way refresh(String) does it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CREATCONSULT_REQUEST_CODE:
                    String ids = data.getStringExtra("id");
                    mWebView.loadUrl("javascript:refresh(" + ids + ")");
                    break;
                default:
                    break;

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reload_sure:
                // A tap while still offline does nothing, and the panel stays up.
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

    /**
     * Called from outside when a notice arrives. It sets the global flag that every tab checks
     * when it is shown again.
     */
    public void onReceiveNoticeInfo() {
        topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_notice));
        MyApplication.getInstance().isNotice = true;
    }
}
