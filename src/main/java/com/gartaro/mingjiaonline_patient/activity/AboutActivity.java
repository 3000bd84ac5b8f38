/*
 * Runs the About screen. It opens web pages in WebViewActivity and checks for, downloads, verifies
 * and installs a newer APK. A worker thread passes the current version name and mHandler to
 * NetTool, and the results come back to mHandler as message codes. On a new version, the confirm
 * callback either reuses a matching APK already in external storage or downloads one on the thread
 * pool, while progress updates a custom notification. The Bundle kept in data carries the expected
 * MD5, and both the completion path and update() check the file against it before offering
 * installation.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.NetConstant;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.net.NewAPKDownloader;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.ScreenUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.ConfirmCancelAlertDialog;
import com.gartaro.mingjiaonline_patient.view.UpdateNoticcesDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AboutActivity extends BaseActivity implements
        View.OnClickListener {
    private Button mBtnBack;
    private TextView mTvTitle;
    private TextView mVersion;
    private Dialog mDialog;
    private Toast mToast;

    private NewAPKDownloader downloader;
    /**
     * Message codes handled by mHandler; the version check and the downloader report back with
     * these values in msg.what.
     */
    public static final int new_verison_url_success = 11;
    public static final int no_need_update = 13;
    /**
     * Set in the confirm callback, then read by the worker Runnable, so it must be assigned before
     * the download task is queued.
     */
    private String updateapkURl;//指定服务器更新客户端apk的地址.
    public static final int DOWNLOAD_PROSS = 24;
    public static final int DOWNLOAD_SUCCESS = 25;

    private static final String AGREEMENT_URL = NetConstant.base_root_url + "/public/patientLicence.html";


    /**
     * 下载的文件
     */
    private File downloadedfile;
    /**
     * 下载新版本apk的核心代码
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case new_verison_url_success:
                    dismissDialog();
                    // Kept in a field because later messages have no bundle of their own: the
                    // confirm click, the DOWNLOAD_SUCCESS check and update() all read the expected
                    // MD5 from it.
                    data = msg.getData();
                    ConfirmCancelAlertDialog myAlertDialog = new ConfirmCancelAlertDialog(
                            mContext) {
                        @Override
                        public void clickCallBack() {
                            // 点确定下载服务器最新版本
                            // 总体下载的思想是,先计算本地是否有这个apk.有的话通过计算md5确定,这个apk是否需要重新下载安装,不需要直接提示用户安装就行了

                            updateapkURl = data.getString("url");
                            String newApkMd5 = data.getString("newApkMd5");

                            // The local path is external storage plus the last path segment of the
                            // URL; for a URL ending in "/app-2.apk" this gives
                            // "<external>/app-2.apk", so a later check with the same URL finds the
                            // same file.
                            filename = Environment.getExternalStorageDirectory()
                                    + "/"
                                    + updateapkURl.substring(updateapkURl
                                    .lastIndexOf("/") + 1);
                            File dataFile = new File(filename);
                            if (dataFile.exists()) {
                                // 说明已经从服务器下载了这个文件了,可能上次下载这个之后用户没安装,或者和没下载完成.通过MD5判断一下
                                String locationApkmd5Str = calculateMD5(dataFile);
                                if (locationApkmd5Str.equals(newApkMd5)) {
                                    // 说明就是要安装的apk.提示用户安装
                                    showUpdateSureDialog(dataFile);
                                } else {
                                    // 说明需要下载
                                    ThreadPoolManager.getInstance().addTask(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    downLoadFile(updateapkURl);
                                                }
                                            });
                                }
                            } else {
                                ThreadPoolManager.getInstance().addTask(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                downLoadFile(updateapkURl);
                                            }
                                        });
                            }
                        }

                    };
                    // The texts are set after show(), presumably because the dialog builds its
                    // views when shown.
                    myAlertDialog.show();
                    myAlertDialog.setSureText("确定");
                    myAlertDialog.setInfoText("检测到新版本!" + "\n" + "是否升级?");
                    break;

                case no_need_update:
                    dismissDialog();
                    showToast("已经是最新版");
                    break;


                // msg.obj must be a boxed Integer percentage from 0 to 100, which is used both as
                // the label and as the bar position out of 100.
                case DOWNLOAD_PROSS:
                    //下载中
                    int pross = (int) msg.obj;
                    // 让通知具有当前的状态
                    mNotification.flags = Notification.FLAG_NO_CLEAR;
                    // 改变通知栏上的显示PROSS
                    mNotification.contentView.setTextViewText(
                            R.id.content_view_text1, pross + "%");
                    mNotification.contentView.setProgressBar(
                            R.id.content_view_progress, 100, pross, false);
                    // 调一下显示，不然不会更新的
                    mNotificationManager.notify(0, mNotification);
                    break;
                case DOWNLOAD_SUCCESS:
                    // 这个下载完成之后的提示信息,确定是否安装.
                    // 修改Notification属性
                    mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                    mNotification.defaults = Notification.DEFAULT_SOUND;
                    // 修改显示内容信息
                    mNotification.contentView.setTextViewText(
                            R.id.content_view_text1, "100%");
                    mNotification.contentView.setTextViewText(
                            R.id.content_view_text2, "下载完成");
                    mNotification.contentView.setProgressBar(
                            R.id.content_view_progress, 100, 100, false);
                    mNotificationManager.notify(0, mNotification);
                    // msg.obj must be the downloaded File. If the hash does not match, the
                    // notification still shows 100% but the install prompt and the app-wide
                    // success flag are skipped.
                    if (!matchesExpectedMd5((File) msg.obj)) {
                        showToast("下载的安装包校验失败,请重试");
                        break;
                    }
                    MyApplication.getInstance().newApkIsDownloadOK = true;
                    downloadedfile = (File) msg.obj;

                    showUpdateSureDialog(downloadedfile);

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * This and the three overrides below are BaseActivity hooks: they set the layout, look up the
     * views, attach the click listeners and fill in the title and the version text.
     */
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void findViewById() {
        mBtnBack = (Button) findViewById(R.id.bt_back);
        mTvTitle = (TextView) findViewById(R.id.tv_titile);
        mVersion = (TextView) findViewById(R.id.version);
    }

    @Override
    protected void setListener() {
        mBtnBack.setOnClickListener(this);
        findViewById(R.id.function_introduce_container).setOnClickListener(this);
        findViewById(R.id.privacy_container).setOnClickListener(this);
        findViewById(R.id.help_feedback_container).setOnClickListener(this);
        findViewById(R.id.suggestion_container).setOnClickListener(this);
        findViewById(R.id.check_update_container).setOnClickListener(this);
        findViewById(R.id.agreement_tv).setOnClickListener(this);
    }

    @Override
    protected void processLogic() {
        mTvTitle.setText("关于爱加问诊");
        mVersion.setText("爱加问诊" + CommonUtils.getVersionName(this));
    }

    @Override
    public void onClick(View v) {
        // The WebViewActivity intent is built before the switch so that the four web-page cases
        // can share it; the back and update cases ignore it.
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);

        switch (v.getId()) {
            case R.id.bt_back:
                onBackPressed();
                break;
            case R.id.function_introduce_container:
                // Each page URL ends with the current accountID from MyApplication, so it is
                // whatever that field holds at click time.
                intent.putExtra("open_url_data", NetConstant.FUNSHINO_INTRODUCE + "?client=patient&sourceid=&patientid=" + MyApplication.getInstance().accountID + "&pageid=8");
                startActivity(intent);
                break;
            case R.id.privacy_container:
                intent.putExtra("open_url_data", NetConstant.FUNSHINO_INTRODUCE + "?client=patient&sourceid=&patientid=" + MyApplication.getInstance().accountID + "&pageid=9");
                startActivity(intent);
                break;
            case R.id.help_feedback_container:
                intent.putExtra("open_url_data", NetConstant.help_URL + MyApplication.getInstance().accountID);
                startActivity(intent);
                break;
            case R.id.suggestion_container:
                intent.putExtra("open_url_data", NetConstant.feedBack_URL + MyApplication.getInstance().accountID);
                startActivity(intent);
                break;
            case R.id.check_update_container:
                // The progress dialog opens before the check is queued, and mHandler closes it on
                // either result code.
                showDialog("检查更新...");
                checkNewApkVersion();
                break;
            case R.id.agreement_tv:
                Intent registerIntent = new Intent();
                registerIntent.putExtra("open_url_data", AGREEMENT_URL);
                registerIntent.setClass(mContext, WebViewActivity.class);
                startActivity(registerIntent);
                break;
        }
    }

    private void showDialog(String tip) {
        // The dialog is built once, so the tip passed on the first call stays for later calls.
        if (mDialog == null) {
            mDialog = creatRequestDialog(this, tip);
        }

        mDialog.show();
    }

    private void dismissDialog() {
        if (mDialog != null) {
            // cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
            mDialog.cancel();
        }
    }

    private void checkNewApkVersion() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                NetTool.getInstance().versionUpdateCheck(CommonUtils.getVersionName(mContext), mHandler);
            }
        });
    }

    public Dialog creatRequestDialog(Context context, String tip) {

        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_layout);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is 60% of the screen width: on a 1080-pixel-wide screen, lp.width becomes 648.
        lp.width = (int) (0.6 * ScreenUtil.getInStance(this).getWidth());

        TextView titleTxtv = (TextView) dialog.findViewById(R.id.tvLoad);
        // A null or empty tip falls back to the sending_request string resource.
        if (tip != null && tip.length() != 0) {
            titleTxtv.setText(tip);
        } else {
            titleTxtv.setText(R.string.sending_request);
        }

        return dialog;
    }

    private void showToast(String content) {
        // Cancelling the previous toast lets a new message replace it at once rather than wait in
        // the queue.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private String filename;
    private Bundle data;


    /**
     * Returns null if MD5 is not available or the file cannot be opened. A read error instead
     * throws a RuntimeException, and the stream is always closed in finally.
     */
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {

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
            // Reads in 8 KB chunks so that large APKs are never held in memory at once; a read of
            // 0 or -1 ends the loop.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the 16 digest bytes a positive number, so toString(16) gives
            // lowercase hex with no minus sign.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // 左侧补0，保证结果为32位
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * Gives false when there is no file, no saved check result, no expected hash or no computed
     * hash. The comparison ignores case, so an uppercase server hash still matches.
     */
    private boolean matchesExpectedMd5(File file) {
        if (file == null || data == null) {
            return false;
        }
        String expected = data.getString("newApkMd5");
        String actual = calculateMD5(file);
        return expected != null && actual != null && actual.equalsIgnoreCase(expected);
    }

    private void update(File file) {
        // Checks again right before installing, because the file on disk may have changed since
        // the dialog was shown.
        if (!matchesExpectedMd5(file)) {
            showToast("下载的安装包校验失败,请重试");
            return;
        }
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");// 通过Uri获取文件
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 设置启动模式

        startActivity(intent);
    }

    private Notification mNotification;
    private NotificationManager mNotificationManager = null;
    private ProgressDialog pb;
    private UpdateNoticcesDialog mUpdateNoticcesDialog;

    public void showUpdateSureDialog(final File file) {
        // The dialog and its click listener are created only on the first call, so a later call
        // just shows it again and installs the file captured the first time.
        if (mUpdateNoticcesDialog == null) {
            mUpdateNoticcesDialog = new UpdateNoticcesDialog(this,
                    R.style.upomp_bypay_MyDialog);
            mUpdateNoticcesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mUpdateNoticcesDialog.setCancelable(true);
            mUpdateNoticcesDialog.setOffOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    update(file);
                }
            });
            mUpdateNoticcesDialog.show();
        } else if (mUpdateNoticcesDialog != null
                && !mUpdateNoticcesDialog.isShowing()) {
            mUpdateNoticcesDialog.show();
        }
    }

    private void downLoadFile(String apkuri) {
        // Runs on the worker thread before the download starts, so mNotification and
        // mNotificationManager exist before the first DOWNLOAD_PROSS message reaches mHandler.
        notificationInit();
        try {
            // An empty or null URL skips the download without any message to the user.
            if (!TextUtils.isEmpty(apkuri)) {
                downloader = new NewAPKDownloader(apkuri, mHandler);
                downloader.downloadByNotification();
            }
        } catch (IOException e) {

            e.printStackTrace();
            // 下载在工作线程, 提示交给mHandler
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast("下载失败,请重试");
                }
            });
        }

    }

    private void notificationInit() {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("from", "update_notification");
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
        // intent's "from" extra, so tapping opens MainActivity with "update_notification".
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

        // 自定义消息通知的样式
        RemoteViews myNotificationView = new RemoteViews(mContext.getPackageName(), // 获取包名
                R.layout.content_view);
        myNotificationView.setTextViewText(R.id.notification_title, "开始下载新版本...");
        myNotificationView.setImageViewResource(R.id.content_view_image, R.drawable.ic_launcher);
        builder.setContent(myNotificationView).setAutoCancel(false);
        mNotification = builder.build();
        // icon, tickerText and contentIntent are set directly on the built Notification, after the
        // builder, so they override anything the builder set.
        mNotification.icon = R.drawable.ic_launcher;// 设置"顶部状态栏"的图标，是一张图片
        mNotification.tickerText = "开始下载新版本...";
        mNotification.contentIntent = pIntent;
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
