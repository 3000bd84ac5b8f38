/*
 * Searches tasks by the user account or record number typed in the search box and lists them for
 * payment. The search key or pull-to-refresh clears the list, resets index to 0 and calls
 * loadNetDatas. loadNetDatas queues NetTool.proxyPay on the thread pool with the text and offset,
 * and load-more adds 10 before calling it. Replies reach mHandler, which appends each page to
 * mAdapter and keeps load-more on only for full 10-row pages. startPayTaskActiity opens
 * WXPayEntryActivity for a result. A RESULT_OK carrying the task id marks matching rows with
 * status 2.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.Adapter.PayTaskOtherAdapter;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.bean.Task;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.loadmore.OnLoadMoreListener;
import com.gartaro.mingjiaonline_patient.view.loadmore.SwipeRefreshHelper;
import com.gartaro.mingjiaonline_patient.wxapi.WXPayEntryActivity;

import java.util.ArrayList;

/**
 * 
 * 支付界面
 *
 */
public class PayViaOtherActivity extends BaseActivity {

    private Context mContext;

    private Button mBack;

    private EditText mEtInput;

    private InputMethodManager mImm;

    private ImageView mIvClear;

    /**
     * Holds the Bundle of the last get_task_ok reply.
     */
    private Bundle dataBundle;

    /**
     * First passed to the adapter in processLogic. Each get_task_ok reply reassigns the field to
     * the page just received, so from then on it refers to that page.
     */
    private ArrayList<Task> backTasks = new ArrayList<Task>();

    private PayTaskOtherAdapter mAdapter;

    /**
     * Offset of the next page. Search, refresh and clearing the text reset it to 0, and load-more
     * adds 10.
     */
    private int index = 0;

    private ListView mListView;

    /**
     * Kept so showToast can cancel the previous toast before showing the next one.
     */
    private Toast mToast;

    public final static int get_task_ok = 0x0a;

    public final static int get_task_nodata = 0x0b;

    public final static int TIME_OUT = 0x63;

    /**
     * Request code that ties the WXPayEntryActivity result back to onActivityResult.
     */
    public final static int pay_requst_code = 0x01;

    private SwipeRefreshLayout swipeRefreshView;

    private SwipeRefreshHelper mSwipeRefreshHelper;

    @Override
    protected void loadViewLayout() {
        mContext = this;
        setContentView(R.layout.activity_pay_via_other);
    }

    @Override
    protected void findViewById() {
        mBack = (Button) findViewById(R.id.bt_back);
        mEtInput = (EditText) findViewById(R.id.et_search_input);
        mIvClear = (ImageView) findViewById(R.id.iv_clear);
        mListView = (ListView) findViewById(R.id.mytask_listview);
        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        swipeRefreshView = (SwipeRefreshLayout) findViewById(R.id.srl);
        swipeRefreshView.setColorSchemeResources(R.color.ui_background);
        // The list area stays hidden until the first reply. mHandler makes it visible for any
        // message.
        swipeRefreshView.setVisibility(View.GONE);
        mSwipeRefreshHelper = new SwipeRefreshHelper(swipeRefreshView);
        mSwipeRefreshHelper.setLoadMoreEnable(true);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 返回键
                case R.id.bt_back:
                    finish();
                    break;
                // 清空EditText
                case R.id.iv_clear:
                    mEtInput.setText("");
                    break;
            }
        }
    };

    @Override
    protected void setListener() {
        mBack.setOnClickListener(mOnClickListener);
        mIvClear.setOnClickListener(mOnClickListener);

        mEtInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Clearing the text resets the screen: the clear icon hides, paging stops, index
                // returns to 0 and the rows are emptied.
                if (s.length() > 0) {
                    if (mIvClear.getVisibility() != View.VISIBLE) {
                        mIvClear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mIvClear.getVisibility() != View.GONE) {
                        mIvClear.setVisibility(View.GONE);
                    }
                    if (mSwipeRefreshHelper.isLoadMoreEnable()) {
                        mSwipeRefreshHelper.setLoadMoreEnable(false);
                    }
                    index = 0;
                    mAdapter.clearDatas();
                }
            }
        });

        mEtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 点击键盘上的搜索按钮
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 搜索框没有输入字符
                    if (TextUtils.isEmpty(mEtInput.getText().toString())) {
                        showToast("请输入用户账号或病历号");
                        return true;
                    }
                    // 隐藏键盘
                    if (mImm.isActive()) {
                        mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // The waiting dialog is dismissed by DissSystemWaiting in mHandler, which runs
                    // for every message it gets.
                    showSystemWaiting("正在搜索");
                    // Clearing before loading is needed because mHandler appends each page instead
                    // of replacing rows.
                    mAdapter.clearDatas();
                    index = 0;
                    loadNetDatas();
                    return true;
                }
                return false;
            }
        });

        mSwipeRefreshHelper.setOnSwipeRefreshListener(new SwipeRefreshHelper.OnSwipeRefreshListener() {
            @Override
            public void onfresh() {
                // An empty search box sends nothing, as with the search key.
                if (TextUtils.isEmpty(mEtInput.getText().toString())) {
                    swipeRefreshView.setRefreshing(false);
                    showToast("请输入用户账号或病历号");
                    return;
                }
                // Posts a 15-second TIME_OUT on refresh only. Any other reply removes it. When it
                // does arrive, mHandler only stops the spinner, shows the list and dismisses the
                // dialog, because no case handles it.
                mHandler.sendEmptyMessageDelayed(TIME_OUT, 15 * 1000);
                swipeRefreshView.setRefreshing(true);
                mSwipeRefreshHelper.setLoadMoreEnable(false);
                index = 0;
                mAdapter.clearDatas();
                loadNetDatas();
            }
        });

        mSwipeRefreshHelper.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void loadMore() {
                index = index + 10;
                loadNetDatas();
            }
        });
    }

    @Override
    protected void processLogic() {
        mAdapter = new PayTaskOtherAdapter(backTasks, this, mContext);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result is read. It must carry a "taskId" extra.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case pay_requst_code:
                    String taskid = data.getStringExtra("taskId");
                    // Every row whose task id matches is set to status 2, not only the first one.
                    for (int i = 0; i < mAdapter.lists.size(); i++) {
                        Task s = mAdapter.lists.get(i);
                        if (s.getTaskid().equals(taskid)) {
                            mAdapter.lists.get(i).setStatus(2);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    public void loadNetDatas() {
        // The search text and offset are read here on the UI thread, when the task is queued.
        final String keyword = mEtInput.getText().toString();
        final int start = index;
        ThreadPoolManager.getInstance().addTask(new Runnable() {

            @Override
            public void run() {
                NetTool.getInstance().proxyPay("patient", MyApplication.getInstance().accountID, keyword, start, mHandler, mContext);
            }
        });
    }

    /**
     * The Task is passed as an extra under WXPayEntryActivity.TASK_BEAN. pay_requst_code routes
     * the result to onActivityResult.
     */
    public void startPayTaskActiity(Task task) {
        Intent payIntent = new Intent();
        payIntent.putExtra(WXPayEntryActivity.TASK_BEAN, task);
        payIntent.setClass(mContext, WXPayEntryActivity.class);
        startActivityForResult(payIntent, pay_requst_code);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any real reply cancels a pending TIME_OUT message so it cannot fire later.
            if (msg.what != TIME_OUT) {
                mHandler.removeMessages(TIME_OUT);
            }
            if (swipeRefreshView.isRefreshing()) {
                swipeRefreshView.setRefreshing(false);
            }
            if (swipeRefreshView.getVisibility() == View.GONE) {
                swipeRefreshView.setVisibility(View.VISIBLE);
            }
            DissSystemWaiting();
            switch (msg.what) {
                case get_task_ok:
                    dataBundle = msg.getData();
                    backTasks = dataBundle.getParcelableArrayList("tasks");
                    // The page is appended to the rows already shown. With 10 rows, load-more
                    // stays on and the next request uses start 10.
                    mAdapter.addListDatas(backTasks);
                    mAdapter.notifyDataSetChanged();
                    if (backTasks.size() == 10) {
                        mSwipeRefreshHelper.setLoadMoreEnable(true);
                        mSwipeRefreshHelper.loadMoreComplete(true);
                    } else {
                        mSwipeRefreshHelper.setLoadMoreEnable(false);
                        mSwipeRefreshHelper.loadMoreComplete(true);
                    }
                    break;
                // An empty reply shows the toast at any offset, including when a later page comes
                // back empty, and ends paging.
                case get_task_nodata:
                    showToast("没有相关数据");
                    mSwipeRefreshHelper.setLoadMoreEnable(false);
                    mSwipeRefreshHelper.loadMoreComplete(true);
                    break;
            }

        }
    };

    /**
     * Cancelling the previous toast stops toasts from queuing when the user repeats an action.
     */
    private void showToast(String content) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
