/*
 * Shows the account's transaction log in a list, filtered by a type picked from a drop-down popup,
 * with pull-to-refresh and paging in steps of 10. processLogic starts the first fetch.
 * getDatasFromNet queues NetTool.getPaylog on the thread pool with the current index and type, and
 * passes it handler, which handles get_log_ok, get_log_null and TIME_OUT. handler then builds,
 * replaces or extends the list adapter and decides whether load-more stays on. The UI callbacks
 * and handler share index and type: picking a filter or refreshing resets index to 0 before
 * fetching, and load-more adds 10 first.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartaro.mingjiaonline_patient.Adapter.PayLog_Adapter;
import com.gartaro.mingjiaonline_patient.Adapter.SpinnerList_Company_Adapter;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.db.bean.PayLog;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.loadmore.OnLoadMoreListener;
import com.gartaro.mingjiaonline_patient.view.loadmore.SwipeRefreshHelper;

import java.util.ArrayList;
import java.util.List;

public class MyPayAccountActivity extends BaseActivity {

    private Context mContext;

    private Button bt_back;

    private ListView cardlist_listview;

    private TextView tv_package_name;
    private ImageView spinner;
    private PopupWindow popupWindow;
    private RelativeLayout companymsg_title;
    private RelativeLayout rl_choce_task;
    /**
     * List inside the popup. It is inflated on the first tap of the type selector and reused after
     * that.
     */
    private ListView splistView;

    /* 交易类型列表 */
    private List<String> allStrs;
    /**
     * Built once on the first popup open from allStrs and the current title. Later opens only pass
     * the title text again.
     */
    private SpinnerList_Company_Adapter mSpinnerListAdapter;

    /* 分页起始位置 */
    private int index = 0;

    /* 交易记录list列表 */
    private List<PayLog> mPayLogLists = new ArrayList<PayLog>();
    /**
     * Holds only the page most recently received, while mPayLogLists keeps every page that has been
     * received.
     */
    private List<PayLog> mAddPayLogLists;

    /**
     * Stays null until the first get_log_ok reply builds it. Before that, a filter change skips
     * clearing rows.
     */
    private PayLog_Adapter adapter;
    /**
     * Message codes read by handler's switch. The three public ones are the replies handled for
     * the request sent in getDatasFromNet.
     */
    public final static int TIME_OUT = 0x06;
    public final static int get_log_ok = 0x07;
    public final static int get_log_null = 0x08;
    private final int REFRESH_COMPLETE = 0X04;
    private final int LOADMORE_COMPLETE = 0X05;
    private SwipeRefreshLayout swipeRefreshView;
    private SwipeRefreshHelper mSwipeRefreshHelper;

    @Override
    protected void loadViewLayout() {
        mContext = this;
        setContentView(R.layout.activity_my_pay_account_list);
    }

    @Override
    protected void findViewById() {
        bt_back = (Button) findViewById(R.id.bt_back);
        cardlist_listview = (ListView) findViewById(R.id.cardlist_listview);

        rl_choce_task = (RelativeLayout) findViewById(R.id.rl_choce_task);
        tv_package_name = (TextView) findViewById(R.id.tv_username);
        spinner = (ImageView) findViewById(R.id.more_user);
        companymsg_title = (RelativeLayout) findViewById(R.id.rl_top);
        tv_package_name.setText("全部");
        swipeRefreshView = (SwipeRefreshLayout) findViewById(R.id.srl);
        swipeRefreshView.setColorSchemeResources(R.color.ui_background);
        mSwipeRefreshHelper = new SwipeRefreshHelper(swipeRefreshView);
        // Load-more starts enabled. After each reply, handler turns it on or off by the size of
        // the page.
        mSwipeRefreshHelper.setLoadMoreEnable(true);
    }


    /* 点击事件 */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.bt_back: // 返回按钮
                    finish();
                    break;
                case R.id.rl_choce_task: // 交易类型选择
                    // The arrow points up while the popup is open. The dismiss listener below sets
                    // it back to the down arrow.
                    spinner.setBackgroundResource(R.drawable.jiantou2_up);
                    // The popup is built lazily on the first tap. By then the title bar has been
                    // laid out, so getWidth gives its real width for the popup.
                    if (popupWindow == null) {
                        LayoutInflater lay = (LayoutInflater) mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        splistView = (ListView) lay.inflate(
                                R.layout.popupwindow, null);
                        splistView.setOnItemClickListener(new itemListener());
                        // Focusable is true, so touches outside the popup and the back key dismiss
                        // it. The transparent background drawable lets outside touches reach the
                        // popup.
                        popupWindow = new PopupWindow(splistView,
                                companymsg_title.getWidth(),
                                LinearLayout.LayoutParams.WRAP_CONTENT, true);
                        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setAnimationStyle(R.style.spinnerAnimation);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                spinner.setBackgroundResource(R.drawable.jiantou2_down);
                            }
                        });
                    }

                    String titleStr = tv_package_name.getText().toString();
                    if (mSpinnerListAdapter == null) {
                        mSpinnerListAdapter = new SpinnerList_Company_Adapter(
                                mContext, allStrs, titleStr);
                        splistView.setAdapter(mSpinnerListAdapter);
                    } else {
                        mSpinnerListAdapter.setStrs(titleStr);
                        mSpinnerListAdapter.notifyDataSetChanged();
                    }
                    // The popup opens directly under the title bar with no offset.
                    popupWindow.showAsDropDown(companymsg_title, 0, 0);

                    break;
            }
        }
    };

    /**
     * listview单击事件
     */
    private class itemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The tapped position becomes the type sent to the server. It follows allStrs order:
            // choosing "支出" at position 2 sets type 2 and reloads from offset 0.
            popupWindow.dismiss();
            String item = (String) parent.getAdapter().getItem(position);
            // 设置sppiner上的显示
            tv_package_name.setText(item);
            type = position;
            if (adapter != null && adapter.lists.size() > 0) {
                adapter.clearDatas();
            }
            // Must be reset before getDatasFromNet, which reads index when it queues the task.
            index = 0;
            // Turns the spinner on by code, since this reload does not come from a swipe.
            swipeRefreshView.setRefreshing(true);
            getDatasFromNet();
        }

    }

    @Override
    protected void setListener() {

        bt_back.setOnClickListener(mOnClickListener);
        rl_choce_task.setOnClickListener(mOnClickListener);

        // 交易类型集合
        allStrs = new ArrayList<String>();
        // The order of these entries fixes the type values 0, 1 and 2 that itemListener sends.
        allStrs.add("全部");
        allStrs.add("转入");
        allStrs.add("支出");

        mSwipeRefreshHelper.setOnSwipeRefreshListener(new SwipeRefreshHelper.OnSwipeRefreshListener() {
            @Override
            public void onfresh() {
                swipeRefreshView.setRefreshing(true);
                // Load-more is off during a refresh. handler turns it back on only if the new
                // first page is full.
                mSwipeRefreshHelper.setLoadMoreEnable(false);
                index = 0;
                getDatasFromNet();
            }
        });

        mSwipeRefreshHelper.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void loadMore() {
                // The offset steps by the page size of 10, so the third page is requested with
                // start 20.
                index = index + 10;
                getDatasFromNet();
            }
        });
    }

    @Override
    protected void processLogic() {
        swipeRefreshView.setRefreshing(true);
        getDatasFromNet();
    }

    /**
     * 交易类型下拉
     */
    private int type = 0;

    /**
     * index and type are read when the task is queued, not when the pool runs it. An exception is
     * only printed, and no message is posted to handler.
     */
    public void getDatasFromNet() {
        final int start = index, logType = type;
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    NetTool.getInstance().getPaylog(MyApplication.getInstance().accountID, start, logType, handler, mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any real reply removes a queued TIME_OUT message, so a late timeout toast does not
            // follow a success.
            if (msg.what != MyPayAccountActivity.TIME_OUT) {
                handler.removeMessages(MyPayAccountActivity.TIME_OUT);
            }
            // Runs for every message. REFRESH_COMPLETE turns the spinner back on in its own case.
            swipeRefreshView.setRefreshing(false);
            switch (msg.what) {
                case get_log_null:
                    // An empty first page drops the rows shown and shows the no-data background. An
                    // empty later page only ends load-more.
                    if (index == 0) {
                        if (adapter != null) {
                            adapter.clearDatas();
                        }
                        swipeRefreshView.setBackgroundResource(R.drawable.my_log_nodata);
                    } else {
                        mSwipeRefreshHelper.setLoadMoreEnable(false);
                        mSwipeRefreshHelper.loadMoreComplete(true);
                    }
                    break;
                case get_log_ok:
                    // msg.obj is cast to List<PayLog> without a check. A non-null list is expected
                    // here.
                    mAddPayLogLists = (List<PayLog>) msg.obj;
                    // Removes the no-data background that a get_log_null reply at offset 0 may
                    // have set.
                    swipeRefreshView.setBackgroundResource(0);
                    // On the first reply the adapter is built on mPayLogLists. After that, a page at
                    // offset 0 replaces the adapter's rows and any later page is appended.
                    if (adapter == null) {
                        mPayLogLists.addAll(mAddPayLogLists);
                        adapter = new PayLog_Adapter(mContext, mPayLogLists);
                        cardlist_listview.setAdapter(adapter);
                    } else {
                        if (index == 0) {
                            // A new first page after a refresh or filter change replaces the rows
                            // instead of being appended.
                            adapter.setUserinfos(mAddPayLogLists);
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.addData(mAddPayLogLists);
                        }
                    }
                    // Load-more stays on only when the page holds exactly 10 rows. Any other size
                    // ends paging.
                    if (mAddPayLogLists.size() == 10) {
                        mSwipeRefreshHelper.setLoadMoreEnable(true);
                        mSwipeRefreshHelper.loadMoreComplete(true);
                    } else {
                        mSwipeRefreshHelper.setLoadMoreEnable(false);
                        mSwipeRefreshHelper.loadMoreComplete(true);
                    }
                    break;
                // Starts a refresh from a message. It resets the offset, empties both lists and
                // fetches again from 0.
                case REFRESH_COMPLETE:
                    swipeRefreshView.setRefreshing(true);
                    mSwipeRefreshHelper.setLoadMoreEnable(false);
                    index = 0;
                    if (mPayLogLists.size() > 0) {
                        mPayLogLists.clear();
                    }
                    if (adapter.lists.size() > 0) {
                        adapter.lists.clear();
                        adapter.notifyDataSetChanged();
                    }
                    getDatasFromNet();
                    break;
                // Same step as the load-more listener: it adds 10 to the offset and fetches the
                // next page.
                case LOADMORE_COMPLETE:
                    index = index + 10;
                    getDatasFromNet();
                    break;
                case MyPayAccountActivity.TIME_OUT:
                    // A timeout shows only a toast. The spinner was already stopped above, and
                    // index keeps its value.
                    Toast.makeText(mContext, R.string.net_is_busy, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


}
