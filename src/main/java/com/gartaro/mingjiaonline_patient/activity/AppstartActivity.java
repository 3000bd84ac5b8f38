/*
 * Runs the launch screen. It asks the server for a base URL, then downloads static reference data
 * and a launch advertisement, and finally leaves for the welcome, main or login screen. Background
 * tasks run on ThreadPoolManager and report back through mHandler, whose cases decide when to
 * leave. A TIME_OUT message, a 2000 ms delay after an ad failure, the ad countdown and the skip
 * button all lead to the same exit. Static data is kept as one serialized JSON string per category
 * file under the "static" folder. The stored md5 values are sent back with the next download
 * request.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App启动界面，也是leader-page
 */
public class AppstartActivity extends Activity {
    public static final String TAG = AppstartActivity.class.getSimpleName();
    /**
     * Values of Message.what that mHandler tells apart; the background tasks send them back to it.
     */
    public static final int DOWNLOAD_STATIC_DATA_SUCCESS = 100;
    public static final int TIME_OUT = 99;
    public static final int get_base_url_success = 10;
    public static final int no_need_update = 14;
    public static final int get_add_data_success = 15;
    public static final int get_add_data_fail = 16;
    public static final int DOWNLOAD_STATIC_DATA_FAIL = 12;
    public static final int FINISH_SAVE = 1300;
    /**
     * Folder under getFilesDir() holding one file per static data category, each named after its
     * JSON key.
     */
    public static final String STATIC_DATA_SAVE_DIR = "static";
    private Context mContext;
    /**
     * Version name read from preferences under "locationVersion"; it is compared with the running
     * version to choose the welcome page.
     */
    private String saveVersion;
    private ImageView iv_ad;
    private Animation inAnimation;
    private Button auto_close_button;
    /**
     * Filled from the get_add_data_success bundle; only addurl is read again, by the ad image's
     * click listener.
     */
    private String action, pic, type, addurl;
    /**
     * Countdown created once the ad image has loaded; onStop cancels it so its onFinish cannot
     * leave the page after the activity has stopped.
     */
    private TimeCount time;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Null placeholders leave the ad view blank while loading, for an empty URI and on failure;
     * the image is cached in memory and on disk.
     */
    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置界面为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = AppstartActivity.this;
        setContentView(R.layout.appstart);

        auto_close_button = (Button) findViewById(R.id.auto_close_button);
        iv_ad = (ImageView) findViewById(R.id.iv_ad);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null)
                .showImageOnFail(null)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // If the route request fails or returns no address, this TIME_OUT still leaves the page.
        mHandler.sendEmptyMessageDelayed(TIME_OUT, 5000);
        // 去服务器请求一个地址回来
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // 获取版本地址
                NetTool.getInstance().getBase_Root_Url(CommonUtils.getVersionName(mContext),
                        mHandler);
            }
        });

        // Tapping the ad opens its link in WebViewActivity; with no link the tap does nothing.
        iv_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(addurl)) {
                    Intent webviewIntent = new Intent();
                    webviewIntent.setClass(mContext, WebViewActivity.class);
                    webviewIntent.putExtra("open_url_data", addurl);
                    startActivity(webviewIntent);
                }
            }
        });

        // Skip goes straight to the main or login screen and bypasses the version check in
        // leaveCurrentPage.
        auto_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAfterCheckVersion();
            }
        });

        // Only reads and prints the screen density; nothing else uses dm.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        System.out.println("densityDpi=" + dm.densityDpi);
    }

    /**
     * 跳到leader-page
     */
    private void doGoWelcomeUI() {
        // The Handler is created on the calling main thread, so the welcome screen starts 2000 ms
        // later on that thread.
        new Handler()
                .postDelayed(new Runnable() {
                    public void run() {
                        Intent welcomeIntent = new Intent();
                        welcomeIntent.setClass(mContext, WelcomeActivity.class);
                        // Once an earlier run or the skip has finished the page, nothing more starts.
                        if (!AppstartActivity.this.isFinishing()) {
                            startActivity(welcomeIntent);
                        }
                        finish();
                    }
                }, 2000);
    }

    /**
     * 向服务器请求app启动后的广告数据
     */
    private void getappUIdatas() {
        // 通过mHandler.removeMessages(TIME_OUT)来取消定时任务
        mHandler.removeMessages(TIME_OUT);
        // Restarts the 5000 ms limit from when the base URL arrived. Example: URL at 1 s, so
        // TIME_OUT now fires at 6 s unless an ad result cancels it first.
        mHandler.sendEmptyMessageDelayed(TIME_OUT, 5000);

        //设置图片和文字一起加载时，window alpha的淡入淡出渐变效果
        inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
        // The ad request runs alongside the static data download; its result comes back as
        // get_add_data_success or get_add_data_fail.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                NetTool.getInstance().getAppStart_ad_Url(mHandler);
            }
        });
    }

    /**
     * 进入相应的界面
     */
    private void doAfterCheckVersion() {
        // Saved credentials decide the target screen; they are only checked for presence here.
        String username = SharedPreferencesUtil.getShareString("username", mContext);
        String password = SharedPreferencesUtil.getShareString("password", mContext);
        //把push消息传递过来的action继续打包传送出去,根据action的类型，
        // MainActivity里面决定应该显示的是哪个
        String action = getIntent().getStringExtra("action");
        final Intent intent;
        if (TextUtils.isEmpty(action)) {
            intent = new Intent();
        } else {
            intent = new Intent();
            intent.putExtra("action", action);
        }
        // Both values must be non-empty to skip login; if either is missing, the login screen
        // opens.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // 如果不为空，直接跳转到mainactivity
            intent.setClass(mContext, MainActivity.class);
        } else {
            // 如果为空，跳转到登陆界面
            intent.setClass(mContext, LoginActivity.class);
        }
        // 在主线程中执行跳转
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // This can run more than once, from skip, countdown, TIME_OUT or onRestart. After
                // the first run has called finish(), later runs start nothing.
                if (!AppstartActivity.this.isFinishing()) {
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    /**
     * 如果用户是首次打开这个版本的，可以在welcome page
     * 显示一些固定的已save的版本引导信息内容
     */
    private void leaveCurrentPage() {
        //读取已保存的版本号
        saveVersion = SharedPreferencesUtil.getShareString(
                "locationVersion", mContext);

        /**
         * 如果版本号不同，首次进入版本
         * 版本号相同，点击其他按钮进入版本
         */
        Boolean isNeedGotoWeclome = !saveVersion.equals(CommonUtils.getVersionName(mContext));
        // Example: saved "1.0" and running "1.1" differ, so the welcome page opens after 2000 ms;
        // equal names go straight on to main or login.
        if (isNeedGotoWeclome) {
            // 如果需要更新，直接进入weclome page
            doGoWelcomeUI();
        } else {
            // 如果版本号一致，后续的各种页面
            doAfterCheckVersion();
        }
    }

    @Override
    protected void onStop() {
        // Stops the ad countdown so it neither updates the button nor calls leaveCurrentPage while
        // the activity is stopped.
        if (time != null) {
            time.cancel();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        // On return to this activity, for example back from the ad's WebViewActivity, it moves on
        // to main or login with no version check.
        doAfterCheckVersion();
        super.onRestart();
    }

    /**
     * Created on the main thread, so every case below runs there and may touch views; the save and
     * download work it starts goes back to the thread pool.
     */
    private Handler mHandler = new Handler() {
        @SuppressLint("ShowToast")
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case DOWNLOAD_STATIC_DATA_SUCCESS:
                    // A missing folder means nothing is saved yet, so every category is written;
                    // otherwise only categories carrying data are overwritten.
                    if (!isDirExist(getFilesDir(), STATIC_DATA_SAVE_DIR)) { // 如果不存在先创建目录
                        // 解析并保存
                        parseAndSaveFile((JSONObject) msg.obj);
                    } else {
                        //更新文件
                        checkUpdate((JSONObject) msg.obj);
                    }
                    break;
                case TIME_OUT:
                    leaveCurrentPage();
                    break;
                // The static data download and the ad request start only after a non-empty base
                // URL arrives. When the data is empty, neither of them runs, and the TIME_OUT set in
                // onCreate leaves the page.
                case get_base_url_success:
                    String data = (String) msg.obj;
                    if (!TextUtils.isEmpty(data)) {
                        // Stored both in the application object and in preferences under
                        // "base_root_url".
                        MyApplication.getInstance().base_url = data;
                        // 保存地址进入项目共享参数
                        SharedPreferencesUtil.setShareString("base_root_url", data, mContext);
                        // 开始下载静态数据
                        downloadStaticData();
                        //执行另一个同时执行的获取系统启动广告背景信息
                        getappUIdatas();
                    }
                    break;

                // A failed ad request or ad image still waits 2000 ms before moving on, so the start
                // screen and its animation stay visible.
                case get_add_data_fail:
                    // 如果广告拉取不到数据，不应该把我们的动画效果去掉
                    mHandler.removeMessages(TIME_OUT);
                    // 延迟2秒跳转
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            leaveCurrentPage();
                        }
                    }, 2000);
                    break;
                case get_add_data_success:
                    // Removing TIME_OUT hands the job of leaving the page to the countdown, which
                    // starts when the image finishes loading, or to get_add_data_fail when the
                    // image fails or is cancelled.
                    mHandler.removeMessages(TIME_OUT);
                    // The ad fields are read from the message's Bundle, not from msg.obj.
                    Bundle bundle = msg.getData();
                    action = bundle.getString("action");
                    pic = bundle.getString("pic");
                    type = bundle.getString("type");
                    addurl = bundle.getString("url");
                    imageLoader.displayImage(pic, iv_ad, options,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                    // A failed image load follows the same route as a failed ad
                                    // request: it waits 2000 ms and then leaves.
                                    mHandler.sendEmptyMessage(get_add_data_fail);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    // The ad and its skip button appear only after the image has
                                    // loaded, and they fade in with the animation loaded in
                                    // getappUIdatas.
                                    view.setVisibility(View.VISIBLE);
                                    auto_close_button.setVisibility(View.VISIBLE);
                                    view.startAnimation(inAnimation);
                                    // 4000 ms total with a tick each 1000 ms; onFinish then calls
                                    // leaveCurrentPage.
                                    time = new TimeCount(4000, 1000);// 构造CountDownTimer对象
                                    time.start();

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    mHandler.sendEmptyMessage(get_add_data_fail);
                                }
                            });
                    break;
            }
        }

        ;
    };

    /**
     * Collects the md5 stored in each saved category file and sends all seven to the server, which
     * can use them to tell which categories changed.
     */
    private void downloadStaticData() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            // Each md5 stays empty when its file is missing, unreadable or has no "md5" field.
            String areaMd5 = "";
            String departmentMd5 = "";
            String jobMd5 = "";
            String checktypeMd5 = "";
            String portraittypeMd5 = "";
            String doctorgroupMd5 = "";
            String doctorintentMd5 = "";
            ObjectInputStream ois;
            List<ObjectInputStream> oisLists = new ArrayList<>();

            @Override
            public void run() {
                // On first run the folder is absent, so every md5 is sent empty.
                if (isDirExist(getFilesDir(), STATIC_DATA_SAVE_DIR)) {
                    File[] saveFiles = new File(getFilesDir(), STATIC_DATA_SAVE_DIR).listFiles();
                    for (File file : saveFiles) {
                        String fileName;
                        JSONObject local;
                        String md5;
                        try {
                            FileInputStream in = new FileInputStream(file);
                            try {
                                ois = new ObjectInputStream(in);
                            } catch (IOException e) {
                                in.close();
                                throw e;
                            }
                            oisLists.add(ois);
                            // Each file holds one serialized String of JSON text, the format
                            // written by parseAndSaveFile and checkUpdate.
                            local = new JSONObject((String) ois.readObject());
                            fileName = file.getName();
                            md5 = local.optString("md5");
                            // Only these seven file names are matched; any other file in the
                            // folder is read and then ignored.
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
                    // Input streams stay open until the loop ends and are then closed together. A
                    // stream whose constructor threw is not in the list; its file is closed at once.
                    for (ObjectInputStream stream : oisLists) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Called even if every file failed to read; the response is expected back as
                // DOWNLOAD_STATIC_DATA_SUCCESS.
                NetTool.getInstance().obtainStaticData(mHandler, areaMd5, departmentMd5, jobMd5, checktypeMd5,
                        portraittypeMd5, doctorgroupMd5, doctorintentMd5);
            }
        });
    }

    /**
     * 判断目录是否存在
     *
     * @return
     */
    private boolean isDirExist(File parent, String name) {
        // File.exists() is true for a plain file as well as a folder, so a file named "static"
        // also counts as present.
        File staticDir = new File(parent, name);
        return staticDir.exists();
    }

    /**
     * 在私有文件下面建静态资源的保存文件,并且异步保存数据
     *
     * @param jsonSource
     */
    private void parseAndSaveFile(final JSONObject jsonSource) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // mkdir's result is not checked; if the folder cannot be made, each file creation
                // below fails and is only printed.
                File saveDir = createDir(getFilesDir(), STATIC_DATA_SAVE_DIR);
                // 开始保存数据
                Iterator<String> allDataKeysIterator = jsonSource.keys();
                String key;
                ObjectOutputStream oos;
                List<ObjectOutputStream> oosList = new ArrayList<>();
                while (allDataKeysIterator.hasNext()) {
                    try {
                        key = allDataKeysIterator.next();
                        // Keys that would resolve outside the folder are skipped. Example:
                        // "../area" becomes a canonical path beside "static", not inside it.
                        if (!isInsideDir(saveDir, new File(saveDir, key))) {
                            continue;
                        }
                        try {
                            // The stream is opened, and its header written, before the key's value
                            // is read. A value that is not a JSON object therefore leaves a file
                            // with only the header, and that stream is still closed below.
                            oos = new ObjectOutputStream(new FileOutputStream(createFile(saveDir, key)));
                            oosList.add(oos);
                            writeContentToFile(jsonSource.getJSONObject(key).toString(), oos);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // All streams close after the loop. FINISH_SAVE is sent even if some categories
                // failed.
                for (ObjectOutputStream stream : oosList) {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // 完成
                mHandler.sendEmptyMessage(FINISH_SAVE);
            }
        });
    }

    /**
     * The added separator stops a sibling with the same prefix from passing. Example:
     * ".../static2/x" starts with ".../static" but not with ".../static/".
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the caller skips it.
            return false;
        }
    }

    /**
     * Returns the File whether or not mkdir succeeded, including when the folder already exists.
     */
    private File createDir(File parent, String name) {
        File desDir = new File(parent, name);
        desDir.mkdir();
        return desDir;
    }

    /**
     * 创建文件
     *
     * @param parent
     * @param name
     * @return
     */
    private File createFile(File parent, String name) {
        // Returns the File in every case. createNewFile returns false for an existing file, and
        // the FileOutputStream the caller opens truncates it anyway.
        File des = new File(parent, name);
        try {
            try {
                des.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            return des;
        }

    }

    /**
     * 将数据写入文件
     *
     * @param content
     * @param objectOutputStream
     */
    private void writeContentToFile(String content, ObjectOutputStream objectOutputStream) {
        // Writes the text as one serialized String object; a write failure is printed and the file
        // may be left incomplete.
        try {
            objectOutputStream.writeObject(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites only the categories whose object carries non-empty "data" and keeps every other
     * saved file as it is. The whole category object, md5 included, is stored so the next download
     * sends its new md5.
     */
    private void checkUpdate(final JSONObject jsonSource) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String name;
                JSONObject categoryObject = null;
                File saveDir;
                ObjectOutputStream oos;
                List<ObjectOutputStream> oosList = new ArrayList<>();
                Iterator<String> categoryKeysIterator = jsonSource.keys();
                while (categoryKeysIterator.hasNext()) {
                    try {
                        name = categoryKeysIterator.next();
                        categoryObject = jsonSource.getJSONObject(name);
                        String data = categoryObject.optString("data");
                        // A category with empty or missing data keeps its old file and so its old
                        // md5.
                        if (!TextUtils.isEmpty(data)) {
                            saveDir = new File(getFilesDir(), STATIC_DATA_SAVE_DIR);
                            File target = new File(saveDir, name);
                            if (isInsideDir(saveDir, target)) {
                                // The folder is not created here; this path runs only when the
                                // DOWNLOAD_STATIC_DATA_SUCCESS case found it present.
                                // FileOutputStream creates a new category file or truncates an
                                // existing one.
                                oos = new ObjectOutputStream(new FileOutputStream(target));
                                oosList.add(oos);
                                oos.writeObject(categoryObject.toString());
                            }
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

                for (ObjectOutputStream stream : oosList) {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // 完成
                mHandler.sendEmptyMessage(FINISH_SAVE);
            }
        });
    }

    /**
     * Countdown shown on the skip button; it leaves the page when it ends, unless onStop has
     * cancelled it.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            leaveCurrentPage();
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Whole seconds by integer division. Example: 3500 ms left shows "跳过(3)".
            auto_close_button.setText("跳过" + "(" + millisUntilFinished / 1000 + ")");
        }
    }
}
