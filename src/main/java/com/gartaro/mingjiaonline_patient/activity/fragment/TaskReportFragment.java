/*
 * Shows the patient's consultation tasks as a paged list that can be filtered by status, and keeps
 * that list in step with payment, task creation and status-change broadcasts. onCreateView builds
 * the view once, then wires listeners and registers the receiver. The first load happens in
 * onActivityCreated or in setUserVisibleHint, whichever sees the fragment visible first. Every
 * load goes through loadNetDatas, which reads the shared index and statusid fields on a pool
 * thread and passes the handler to NetTool. The handler's messages then update the adapter and the
 * refresh helper on the main thread.
 */
package com.gartaro.mingjiaonline_patient.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.Adapter.MyTaskListAdapter;
import com.gartaro.mingjiaonline_patient.Adapter.SpinnerList_Company_Adapter;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.MyReceiver;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.ClinicResultActivity;
import com.gartaro.mingjiaonline_patient.activity.CreateTaskActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.MyInfoActivity;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.db.bean.Task;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.ScreenUtil;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.loadmore.OnLoadMoreListener;
import com.gartaro.mingjiaonline_patient.view.loadmore.SwipeRefreshHelper;
import com.gartaro.mingjiaonline_patient.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;

// 问诊报告fg
public class TaskReportFragment extends Fragment {

    /**
     * Request code for MyInfoActivity; onActivityResult reloads the user for this code whatever
     * the result code is.
     */
    private final int complete_my_user_info = 1; // 完善个人信息

    private static final String tag = "TaskReportFragment";

    private View view;
    private Context mContext;
    private ListView mListView;
    private SwipeRefreshLayout swipeRefreshView;
    private ImageView topButton; // 头部左侧按钮
    private ImageView tv_plus; // 创建任务 -- 头部加号img
    private MyTaskListAdapter listAdapter; // 任务展示listview适配器数据
    private RelativeLayout rl_choce_task; // 选择任务
    private TextView tv_package_name; // 选择的套餐名
    private ImageView spinner; // 侧边框下拉
    private RelativeLayout companymsg_title; // 选择套餐
    private RelativeLayout no_data_rl; // 无数据

    private PopupWindow popupWindow; // 弹出窗体布局
    private ListView splistView; // 选择套餐问诊报告
    private SpinnerList_Company_Adapter mSpinnerListAdapter;

    private SwipeRefreshHelper mSwipeRefreshHelper;

    /**
     * Together with isLoadDataCompleted, makes the first load run once, whether onActivityCreated
     * or setUserVisibleHint triggers it.
     */
    private boolean isViewCreated; // 有没有加载view
    private boolean isLoadDataCompleted; // 有没有加载数据

    private Bundle dataBundle;
    /**
     * Last page of tasks received from the handler's get_task_ok message.
     */
    private ArrayList<Task> backTasks;

    /**
     * The order of these labels is the popup's position order, and itemListener maps each position
     * straight to statusid.
     */
    private List<String> allStrs; // 存储所有套餐问诊报告状态String数据集合
    private MyBroadcastReciver myBroadcastReciver;

    private AccountInfo user;

    /**
     * Offset of the page being requested, with 10 items per page: 0 means the first page and each
     * load-more adds 10, so after two load-mores it is 20.
     */
    public int index = 0; // 首页
    /**
     * Status filter sent with every request; per the labels, 0 is all, 1 unpaid, 2 in progress and
     * 3 completed.
     */
    private int statusid = 0; // 选择的状态Id

    // 广播 -- 接收者
    private class MyBroadcastReciver extends BroadcastReceiver {

        /**
         * Hold the values from the latest task_change_status broadcast.
         */
        private String taskId;
        private int taskstatus;

        // 主线程
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();

                if (action.equals(MyReceiver.task_change_status)) {
                    taskId = intent.getStringExtra("taskid");
                    // The extra key is spelled "taskstaus"; if the extra is missing the status is
                    // -1.
                    taskstatus = intent.getIntExtra("taskstaus", -1);

                    // Status 3 does not patch the list in place: it clears it and reloads the
                    // first page with the current filter.
                    if (taskstatus == 3) {
                        swipeRefreshView.setRefreshing(true);
                        index = 0;

                        if (listAdapter != null && listAdapter.lists.size() > 0) {
                            listAdapter.clearDatas();
                        }

                        loadNetDatas();
                    } else {

                        // Other statuses are patched in place on the first task whose id matches;
                        // if none matches, nothing changes, but the adapter is still notified.
                        if (listAdapter != null && listAdapter.lists.size() > 0) {

                            for (int i = 0; i < listAdapter.lists.size(); i++) {
                                Task task = listAdapter.lists.get(i);

                                if (task.getTaskid().equals(taskId)) {
                                    listAdapter.lists.get(i).setStatus(taskstatus);
                                    break;
                                }
                            }
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // 下拉列表点击事件
    private class itemListener implements AdapterView.OnItemClickListener {

        public itemListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closing the popup also runs its dismiss listener, which turns the arrow back down.
            popupWindow.dismiss();

            // 选择 -- 哪个套餐进行搜索
            switch (position) {
                // A position outside 0 to 3 keeps the previous filter and title, but the list is
                // still cleared and reloaded below.
                case 0: // 所有套餐
                    statusid = 0;
                    tv_package_name.setText("问诊报告-全部");
                    break;
                case 1: // 未支付套餐
                    statusid = 1;
                    tv_package_name.setText("问诊报告-未支付");
                    break;
                case 2: // 进行中套餐
                    statusid = 2;
                    tv_package_name.setText("问诊报告-进行中");
                    break;
                case 3: // 已完成套餐
                    statusid = 3;
                    tv_package_name.setText("问诊报告-已完成");
                    break;
            }

            // Clearing and resetting the offset makes the new filter's first page replace the old
            // rows instead of being appended to them.
            if (listAdapter != null && listAdapter.lists.size() > 0) {
                listAdapter.clearDatas();
            }
            index = 0;

            loadNetDatas();
        }

    }

    /**
     * Shared by the plus icon, the filter title bar and the top-left button, told apart by view
     * id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_plus: // 添加任务

                    // Without a real name the user is sent to complete their info
                    // (createRequestDialog) instead of creating a task.
                    if (TextUtils.isEmpty(user.getTruename())) {
                        Dialog dialog = createRequestDialog(mContext);
                        dialog.show();
                    } else {
                        Intent creatIntent = new Intent();
                        creatIntent.setClass(mContext, CreateTaskActivity.class);
                        // CreateTaskActivity's result comes back under creat_task_questcode with
                        // the new task in the "addtask" extra.
                        startActivityForResult(creatIntent, creat_task_questcode);
                    }
                    break;

                case R.id.rl_choce_task: // 选择问诊套餐

                    // The arrow points up while the popup is open; the dismiss listener set below
                    // points it down again.
                    spinner.setBackgroundResource(R.drawable.jiantou2_up);

                    // 创建PopWindow
                    if (popupWindow == null) {
                        // The popup and its list are built only on the first open and reused after
                        // that, so the popup width comes from companymsg_title's width at that
                        // first click.
                        LayoutInflater lay = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        splistView = (ListView) lay.inflate(R.layout.popupwindow, null);
                        // 给listView 设定条目选择的监听器
                        splistView.setOnItemClickListener(new itemListener());

                        // 创建PopWindow 并设置
                        popupWindow = new PopupWindow(splistView, companymsg_title.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        // A transparent background plus outside touch lets a tap outside the popup
                        // dismiss it.
                        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setAnimationStyle(R.style.spinnerAnimation);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            public void onDismiss() {
                                spinner.setBackgroundResource(R.drawable.jiantou2_down);
                            }
                        });
                    }
                    // PopWindow 相关设定 - 获取布局 && 比较显示内容
                    String titleStr = tv_package_name.getText().toString();
                    // The adapter is created once with allStrs; later opens only pass the current
                    // title so the adapter can compare it with each row.
                    if (mSpinnerListAdapter == null) {
                        mSpinnerListAdapter = new SpinnerList_Company_Adapter(mContext, allStrs, titleStr);
                        splistView.setAdapter(mSpinnerListAdapter);
                    } else {
                        mSpinnerListAdapter.setStrs(titleStr);
                        mSpinnerListAdapter.notifyDataSetChanged();
                    }
                    // 在给定View下显示或移动选择列表
                    popupWindow.showAsDropDown(companymsg_title, 0, 0);
                    break;

                case R.id.topButton: // 头部-左侧按钮

                    // Assumes the host activity is MainActivity.
                    MainActivity main = (MainActivity) getActivity();
                    main.toggle();
                    // Refreshes the left-side notice list when a notice is pending or the left
                    // fragment has not been filled yet; after hasInit is set, later clicks refresh
                    // only when a new notice has arrived.
                    if (MyApplication.getInstance().isNotice || !LeftFragment.hasInit) {

                        // 每次点击后刷新左侧item数据
                        main.refreshNoticeListOfLeft();
                        LeftFragment.hasInit = true;
                    }

                    // Opening the side panel counts as seeing the notices, so both the icon and
                    // the flag go back to the no-notice state.
                    topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon));
                    MyApplication.getInstance().isNotice = false;
                    break;
            }
        }
    };

    // 设置数据
    private void setValueORListener() {

        // Filter labels, matching positions 0 to 3 in itemListener.
        allStrs = new ArrayList<>();
        allStrs.add("问诊报告-全部");
        allStrs.add("问诊报告-未支付");
        allStrs.add("问诊报告-进行中");
        allStrs.add("问诊报告-已完成");

        // 监听
        topButton.setOnClickListener(mOnClickListener);
        rl_choce_task.setOnClickListener(mOnClickListener);
        tv_plus.setOnClickListener(mOnClickListener);

        // 刷新组件监听
        mSwipeRefreshHelper.setOnSwipeRefreshListener(new SwipeRefreshHelper.OnSwipeRefreshListener() {
            // 下拉刷新
            @Override
            public void onfresh() {
                // 开启刷新
                swipeRefreshView.setRefreshing(true);
                // Load-more stays off while a pull-to-refresh runs; the handler turns it back on
                // only when a full page of 10 arrives.
                mSwipeRefreshHelper.setLoadMoreEnable(false);
                index = 0; // 位置为0，实现数据刷新

                if (listAdapter != null && listAdapter.lists.size() > 0) {
                }

                // The list is not cleared here: with index 0, the handler's get_task_ok replaces
                // the adapter's list through setTaskList.
                loadNetDatas();
            }
        });

        // 上拉加载更多
        mSwipeRefreshHelper.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // Advances the offset by the page size, which matches the handler's check for a
                // full page of 10.
                index = index + 10; // 位置自增
                loadNetDatas();
            }
        });

    }

    // 广播注册
    private void registerObserverAndBroadcast() {

        // The account loaded here is what the plus-icon click checks for a real name.
        user = AccountInfoDbHelper.getInstance().getAccountInfo(MyApplication.getInstance().userName, mContext);

        // 广播 -- 任务状态改变
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyReceiver.task_change_status);

        myBroadcastReciver = new MyBroadcastReciver();
        // Registered on the activity context once per fragment instance and unregistered in
        // onDestroy.
        mContext.registerReceiver(myBroadcastReciver, intentFilter);

    }

    // 初始化view
    private void initWidget() {
        // Must run before setValueORListener, which uses these views and mSwipeRefreshHelper.
        statusid = 0;
        // mContext stays null until this point, which is what noticeRefreshUserinfo checks for.
        mContext = getActivity();
        tv_plus = (ImageView) view.findViewById(R.id.iv_plus);
        tv_package_name = (TextView) view.findViewById(R.id.tv_username); // 获取问诊-报告
        spinner = (ImageView) view.findViewById(R.id.more_user);
        rl_choce_task = (RelativeLayout) view.findViewById(R.id.rl_choce_task);
        companymsg_title = (RelativeLayout) view.findViewById(R.id.companymsg_title);
        topButton = (ImageView) view.findViewById(R.id.topButton);
        mListView = (ListView) view.findViewById(R.id.mytask_listview);
        swipeRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.srl);
        swipeRefreshView.setColorSchemeResources(R.color.ui_background);

        no_data_rl = (RelativeLayout) view.findViewById(R.id.no_data_rl);

        mSwipeRefreshHelper = new SwipeRefreshHelper(swipeRefreshView);
        mSwipeRefreshHelper.setLoadMoreEnable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached, so when the view is recreated, setup and receiver
        // registration are skipped and happen only once.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my_mission, container, false);

            initWidget();

            setValueORListener();

            registerObserverAndBroadcast();

            isViewCreated = true;
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 未加载网络数据
        if (getUserVisibleHint()) {
            // If the fragment is not yet visible here, setUserVisibleHint does the first load
            // later.
            isLoadDataCompleted = true;
            loadNetDatas();
        }
    }

    // 刷新处理
    public void pullDownRefresh() {

    }

    // fg异步加载数据
    public void loadNetDatas() {

        // 创建问诊列表 -- 异步加载数据
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {

                // index and statusid are read when the task runs, not when it is queued; results
                // come back as handler messages such as get_task_ok or get_task_nodata.
                NetTool.getInstance().getTasksByPatientId(MyApplication.getInstance().accountID, statusid, index, handler);
            }
        });
    }

    /**
     * Message codes the handler switches on for the results of getTasksByPatientId.
     */
    public static final int get_task_ok = 10;
    public static final int get_task_fail = 11;
    public static final int get_task_nodata = 12;


    /**
     * Request code for WXPayEntryActivity; on RESULT_OK its "taskId" extra marks the task as paid.
     */
    public static final int pay_requst_code = 13;
    /**
     * Its message carries a Task in msg.obj that replaces the row with the same task id.
     */
    public static final int refresh_one_task_data = 22; // 更新items数据
    public static final int TIME_OUT = 99;

    /**
     * Request code for CreateTaskActivity.
     */
    public static final int creat_task_questcode = 23;

    public static final int get_task_nodata_refreshData = 21;

    // 问诊数据更新
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Any message other than TIME_OUT cancels a pending TIME_OUT; every message, whatever
            // its kind, stops the refresh spinner.
            if (msg.what != TIME_OUT) {
                handler.removeMessages(TIME_OUT);
            }
            swipeRefreshView.setRefreshing(false);

            switch (msg.what) {
                case get_task_nodata: // 没有网络数据 -- 提示当前无任何问诊

                    // Only shows the empty panel; rows already in the adapter stay.
                    no_data_rl.setVisibility(View.VISIBLE);
                    break;

                case get_task_nodata_refreshData: // 刷新列表时没有获取到新数据

                    Toast.makeText(mContext, "没有更多数据...", Toast.LENGTH_SHORT).show();

                    // No more pages: load-more is switched off until a later full page turns it
                    // back on.
                    mSwipeRefreshHelper.setLoadMoreEnable(false);
                    mSwipeRefreshHelper.loadMoreComplete(true);
                    break;

                case get_task_ok: // 成功获取网络数据

                    no_data_rl.setVisibility(View.GONE);


                    dataBundle = msg.getData();
                    // The page arrives as a parcelable list under the "tasks" key of the message
                    // bundle.
                    backTasks = dataBundle.getParcelableArrayList("tasks");

                    // The first successful load creates the adapter whatever the offset; after
                    // that, offset 0 replaces the rows and any other offset appends them.
                    if (listAdapter == null) {
                        listAdapter = new MyTaskListAdapter(backTasks, TaskReportFragment.this, mContext);
                        mListView.setAdapter(listAdapter);
                    } else {
                        if (index == 0) { // 首页数据替换
                            listAdapter.setTaskList(backTasks);
                        } else {
                            listAdapter.addListDatas(backTasks);
                        }
                        listAdapter.notifyDataSetChanged();
                    }

                    // A full page of 10 means there may be more, so load-more stays on; for
                    // example, 7 tasks returned turns it off. Either way the current load-more is
                    // marked complete.
                    if (backTasks.size() == 10) {
                        mSwipeRefreshHelper.setLoadMoreEnable(true);
                        mSwipeRefreshHelper.loadMoreComplete(true);
                    } else {
                        mSwipeRefreshHelper.setLoadMoreEnable(false);
                        mSwipeRefreshHelper.loadMoreComplete(true);
                    }
                    break;

                case refresh_one_task_data: // 刷新单条任务数据

                    Task changeTask = (Task) msg.obj;

                    // The first row with the same task id is replaced by the new object; with no
                    // match, only a redraw happens.
                    if (changeTask != null) {
                        String taskid = changeTask.getTaskid();

                        for (int i = 0; i < listAdapter.lists.size(); i++) {
                            Task bean = listAdapter.lists.get(i);
                            if (bean.getTaskid().equals(taskid)) {
                                listAdapter.lists.set(i, changeTask);
                                break;
                            }
                        }
                        listAdapter.notifyDataSetChanged();
                    }


                    break;

            }
        }
    };

    // fg回调方法
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();

        // The payment and create-task results are handled only on RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case pay_requst_code: // 微信支付

                    String taskid = data.getStringExtra("taskId");

                    // The loop does not stop at the first match, so every row with that id is set
                    // to status 2, the in-progress state.
                    for (Task task : listAdapter.lists) {
                        if (task.getTaskid().equals(taskid)) {
                            task.setStatus(2);
                        }
                    }

                    listAdapter.notifyDataSetChanged();
                    break;
                case creat_task_questcode: // 创建任务 -- 问诊任务

                    Task addtask = data.getParcelableExtra("addtask");

                    // The new task is put at the top only when the list already has rows; on an
                    // empty list only the empty panel is hidden.
                    if (listAdapter != null && listAdapter.lists.size() > 0) {
                        listAdapter.lists.add(0, addtask);
                        listAdapter.notifyDataSetChanged();
                    }

                    if (no_data_rl.getVisibility() == View.VISIBLE) {
                        no_data_rl.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        // Checked outside the RESULT_OK block, so the user is reloaded even when MyInfoActivity is
        // cancelled.
        switch (requestCode) {
            case complete_my_user_info: // 完善用户信息
                user = AccountInfoDbHelper.getInstance().getAccountInfo(MyApplication.getInstance().userName, mContext);
                break;
        }
    }

    // 注销
    public void onDestroy() {

        // Pairs with the registration in registerObserverAndBroadcast.
        if (myBroadcastReciver != null) {
            mContext.unregisterReceiver(myBroadcastReciver);
        }
        super.onDestroy();
    }

    // 在FM隐藏或者显示的时候调用该方法的onHiddenChanged方法
    public void onHiddenChanged(boolean hidden) {

        // On showing, the icon is set from the shared isNotice flag, which onReceiveNoticeInfo
        // sets and the top-button click clears.
        if (!hidden) {
            if (MyApplication.getInstance().isNotice) {
                topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_notice));
            } else {
                topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon));
            }
        }
        super.onHiddenChanged(hidden);
    }

    // 收到消息
    public void onReceiveNoticeInfo(){
        // Sets the shared flag so onHiddenChanged and the top-button click see the pending notice.
        topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_notice));
        MyApplication.getInstance().isNotice = true;
    }

    // 刷新用户信息
    public void noticeRefreshUserinfo(){
        // Before initWidget has run, mContext is null and the reload is skipped;
        // registerObserverAndBroadcast loads the user later anyway.
        if (mContext != null){ // view创建前为空
            user = AccountInfoDbHelper.getInstance().getAccountInfo(MyApplication.getInstance().userName, mContext);
        }
    }

    // 加载数据
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Loads only the first time the fragment becomes visible after its view exists; if it
        // becomes visible before that, onActivityCreated does the load.
        if (isVisibleToUser && isViewCreated) {
            if (!isLoadDataCompleted) {

                swipeRefreshView.setRefreshing(true);
                loadNetDatas();
                isLoadDataCompleted = true;
            }
        }
    }

    public void startPayTaskActiity(Task task) {
        Intent payIntent = new Intent();
        // The task travels under WXPayEntryActivity.TASK_BEAN; the result is handled under
        // pay_requst_code.
        payIntent.putExtra(WXPayEntryActivity.TASK_BEAN, task);
        payIntent.setClass(mContext, WXPayEntryActivity.class);

        startActivityForResult(payIntent, pay_requst_code);
    }

    public void startCloudReportActiity(Task task) {
        Intent cloudIntent = new Intent();
        // Only the task id is passed, and no result is expected back.
        cloudIntent.putExtra("taskid", task.getTaskid());
        cloudIntent.setClass(mContext, ClinicResultActivity.class);

        startActivity(cloudIntent);
    }

    // 创建任务提示框
    public Dialog createRequestDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.dialog_fast_improve);
        Window window = dialog.getWindow();

        //获取对话框当前的参数值
        final WindowManager.LayoutParams lp = window.getAttributes();
        // Dialog width is 0.7066 of the screen width and height is 0.9547 of that width: on a 1080
        // px screen, 763 by 728.
        lp.width = (int) (0.7066 * ScreenUtil.getInStance(getActivity()).getWidth());
        lp.height = (int) (0.9547 * lp.width);

        final View v = dialog.findViewById(R.id.iv_indicator);
        final View content = dialog.findViewById(R.id.fl_content);
        final View text = dialog.findViewById(R.id.ll_text);
        final View close = dialog.findViewById(R.id.iv_close);
        final View tvImprove = dialog.findViewById(R.id.tv_improve);
        final View tvIndicator = dialog.findViewById(R.id.tv_indicator);
        final View btImprove = dialog.findViewById(R.id.bt_improve);

        // Posted so it runs after the dialog's views have layout params. All sizes come from lp:
        // with width 763, the indicator is 431 by 304, and content and text get a top margin of
        // 152.
        v.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams p = v.getLayoutParams();
                p.width = (int) (0.566 * lp.width);
                p.height = (int) (p.width * 0.7066);
                v.setLayoutParams(p);

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
                mlp.topMargin = p.height / 2;
                content.setLayoutParams(mlp);
                ViewGroup.MarginLayoutParams textMargin = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
                textMargin.topMargin = p.height / 2;
                text.setLayoutParams(textMargin);
                ViewGroup.MarginLayoutParams closeMargin = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
                // The left margin takes the close button's old top margin before it is
                // overwritten; top, right and bottom then get 0.03396 of the dialog width, which
                // is 25 at width 763.
                closeMargin.leftMargin = closeMargin.topMargin;
                closeMargin.topMargin = (int) (0.03396 * lp.width);
                closeMargin.rightMargin = closeMargin.topMargin;
                closeMargin.bottomMargin = closeMargin.topMargin;
                close.setLayoutParams(closeMargin);
                ViewGroup.MarginLayoutParams tvImproveMargin = (ViewGroup.MarginLayoutParams) tvImprove.getLayoutParams();
                // These values scale with dialog height: at 728, the text margins are 27, and the
                // button gets a top margin of 54, a width of 477 and a height of 126.
                tvImproveMargin.topMargin = (int) (lp.height * 0.0374);
                tvImprove.setLayoutParams(tvImproveMargin);
                ViewGroup.MarginLayoutParams tvIndicatorMargin = (ViewGroup.MarginLayoutParams) tvIndicator.getLayoutParams();
                tvIndicatorMargin.topMargin = (int) (lp.height * 0.0374);
                tvIndicator.setLayoutParams(tvIndicatorMargin);
                ViewGroup.MarginLayoutParams btImproveMargin = (ViewGroup.MarginLayoutParams) btImprove.getLayoutParams();
                btImproveMargin.topMargin = (int) (0.0748 * lp.height);
                btImproveMargin.width = (int) (lp.width * 0.6264);
                btImproveMargin.height = (int) (lp.height * 0.1739);
                btImprove.setLayoutParams(btImproveMargin);
                Log.e("width", v.getWidth() + "");
            }
        });

        // Opens MyInfoActivity under complete_my_user_info, so the account is reloaded in
        // onActivityResult when the user returns.
        btImprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myInfoIntent = new Intent();
                myInfoIntent.setClass(mContext, MyInfoActivity.class);
                startActivityForResult(myInfoIntent, complete_my_user_info);
                dialog.dismiss();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Returns null until the first get_task_ok message has created the adapter.
     */
    public MyTaskListAdapter getListAdapter() {
        return listAdapter;
    }
}
