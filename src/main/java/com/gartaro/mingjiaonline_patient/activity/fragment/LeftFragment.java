/*
 * Side-menu list of notices stored through NoticeInfoDbHelper. On view creation it shows the
 * stored notices, then fetches offline messages on a pool thread, and the Handler adds the ones
 * whose item id is not yet stored to both the database and the list. Tapping a notice marks it
 * read and asks MainActivity to switch page by its action. Swiping deletes one notice, and the
 * delete button clears all of the account's notices after confirmation. The list, adapter and
 * context are static and shared by the handler, the listeners and refreshNoticeList.
 */
package com.gartaro.mingjiaonline_patient.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.gartaro.mingjiaonline_patient.Adapter.NoticeAdapter;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.db.NoticeInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.NoticeInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.ConfirmCancelAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class LeftFragment extends Fragment implements View.OnClickListener {

    private SwipeMenuListView noticeList;
    /**
     * Static and shared by mHandler, the list listeners and refreshNoticeList; findViews replaces
     * them each time the view is created.
     */
    private static List<NoticeInfo> items;
    private static NoticeAdapter noticeAdapter;
    private static NoticeInfoDbHelper noticeDB = NoticeInfoDbHelper.getInstance();
    private static Context mContext;
    private ImageView deleButton;
    private ConfirmCancelAlertDialog mConfirmDialog;
    private List<NoticeInfo> offlinemsgs;
    /**
     * mHandler reads a message with this what as a List<NoticeInfo> of offline messages in obj.
     */
    public static final int get_offline_msg_ok = 10;
    /**
     * Set to true by HealthFilesFragment after its top button first asks MainActivity to refresh
     * this list.
     */
    public static boolean hasInit = false;

    /**
     * Carries results from background threads back to the thread that created the fragment, where
     * the adapter is updated.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case get_offline_msg_ok:
                    offlinemsgs = (List<NoticeInfo>) msg.obj;
                    if (offlinemsgs != null && offlinemsgs.size() > 0) {
                        // Stored notices are reloaded so new ones are compared against the
                        // database, and the adapter is switched to this fresh list.
                        items = noticeDB.getNoticeList(mContext);
                        noticeAdapter.setItems(items);
                        List<NoticeInfo> addlists = new ArrayList<NoticeInfo>();
                        // A remote notice is kept only if no stored notice has the same item id.
                        // Example: stored ids [a, b] and remote ids [b, c] give addlists [c].
                        // equals is called on remoteItemid, so remote ids must not be null.
                        for (NoticeInfo remoteNotice : offlinemsgs) {
                            boolean flag = false;
                            String remoteItemid = remoteNotice.getItemid();
                            for (int i = 0; i < items.size(); i++) {
                                String localItemid = items.get(i).getItemid();
                                if (remoteItemid.equals(localItemid)) {
                                    flag = true;
                                }
                            }
                            if (!flag) {
                                addlists.add(remoteNotice);
                            }
                        }
                        // New notices are saved to the database first, then appended to the
                        // adapter and redrawn.
                        if (addlists.size() > 0) {
                            for (NoticeInfo newNotice : addlists) {
                                noticeDB.insertNoticeInfo(newNotice, mContext);
                            }
                            noticeAdapter.addListDatas(addlists);
                            noticeAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Result posted by refreshNoticeList's thread; an empty or null query leaves the
                // shown list as it is.
                case 1:
                    List<NoticeInfo> noticeInfos = (List<NoticeInfo>) msg.obj;
                    if (noticeInfos != null && noticeInfos.size() > 0) {
                        items.clear();
                        items.addAll(noticeInfos);
                        noticeAdapter.notifyDataSetChanged();
                    }

                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.layout_menu, null);
        findViews(view);
        // Must come after findViews, since the handler's result uses noticeAdapter.
        getoffLineMessage();

        return view;
    }

    private void getoffLineMessage() {

        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // NetTool posts its result through mHandler; any exception here is only
                    // printed.
                    NetTool.getInstance().getMessage(mHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });


    }

    /**
     * The list is refreshed at once from the database, then queried again on a new thread whose
     * result (what 1) replaces items a second time.
     */
    public void refreshNoticeList() {
        items.clear();
        items.addAll(noticeDB.getNoticeList(getActivity()));
        noticeAdapter.notifyDataSetChanged();
        new Thread() {
            @Override
            public void run() {
                List<NoticeInfo> queryList = noticeDB.getNoticeList(getActivity());
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = queryList;
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    public void findViews(View view) {
        mContext = getActivity();
        noticeList = (SwipeMenuListView) view.findViewById(R.id.notice_listview);
        deleButton = (ImageView) view.findViewById(R.id.deleButton);
        // If the query returns null, no adapter is set, but the menu and listeners are still
        // registered.
        items = noticeDB.getNoticeList(mContext);
        if (items != null) {
            noticeAdapter = new NoticeAdapter(items, mContext);
            noticeList.setAdapter(noticeAdapter);
        }
        noticeList.setMenuCreator(creator);

        noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (items != null && items.size() > 0) {
                    NoticeInfo noticeInfo = items.get(position);
                    // "1" marks the notice read in the database, and the row's text colour is
                    // changed at once without reloading the list.
                    noticeInfo.setReaded("1");
                    noticeDB.updateNoticeInfo(noticeInfo, mContext);
                    ((TextView) view.findViewById(R.id.id_content)).setTextColor(mContext.getResources().getColor(R.color.tab_text_normal));
                    // The action picks a MainActivity page, and "system" also passes the task id.
                    // A null or unknown action only marks the notice read.
                    String action = noticeInfo.getAction();
                    if (action != null) {
                        if (action.equals(MyApplication.TASK)) {
                            ((MainActivity) getActivity()).changePage("task", null);
                        } else if (action.equals(MyApplication.CONSULT)) {
                            ((MainActivity) getActivity()).changePage("consult", null);
                        } else if (action.equals("money")) {
                            ((MainActivity) getActivity()).changePage("money", null);
                        } else if (action.equals("system")) {
                            ((MainActivity) getActivity()).changePage("system", noticeInfo.getTaskid());
                        }
                    }
                }
            }
        });

        noticeList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                try {
                    // The notice is deleted from the database by item id, then from the list; any
                    // exception, such as a stale position, is printed and the list is left as it
                    // is.
                    NoticeInfo noticeInfo = items.get(position);
                    noticeDB.deleteNoticeInfo(noticeInfo.getItemid(), mContext);
                    items.remove(position);
                    noticeAdapter.setItems(items);
                    noticeAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        deleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap, and the adapter is cleared only when the
                // database reports that the delete succeeded.
                mConfirmDialog = new ConfirmCancelAlertDialog(mContext) {

                    @Override
                    public void clickCallBack() {
                        dismiss();
                        boolean issuccess = noticeDB.deleteAllNoticeInfos(MyApplication.getInstance().accountID,
                                mContext);
                        if (issuccess) {
                            noticeAdapter.clearDatas();
                        }
                    }
                };
                mConfirmDialog.show();
                // The texts are set after show, replacing the dialog's default labels.
                mConfirmDialog.setSureText("确定");
                mConfirmDialog
                        .setInfoText("确定删除所有消息?");

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * Gives every row one red delete item 90 dp wide; onMenuItemClick ignores the item index
     * because this is the only item.
     */
    SwipeMenuCreator creator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    getActivity().getApplicationContext());
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
            // set item width
            deleteItem.setWidth(dp2px(90));
            // set item title
            deleteItem.setTitle("删除");
            // set item title fontsize
            deleteItem.setTitleSize(18);
            // set item title font color
            deleteItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(deleteItem);

        }
    };

    /**
     * Scales dp by screen density and truncates to int; for example, 90 dp at density 2.0 gives
     * 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }
}
