/*
 * Settings tab that shows the user's name, mobile number and balance, with rows that open
 * pay-via-other, password change, case information, about, profile and balance activities, plus
 * logout. The root view is inflated once and kept in a field; onDestroyView detaches it from its
 * parent so the next onCreateView can hand the same tree back. On first creation a broadcast
 * receiver is registered on mContext, which updates the balance text on "refresh_balance_info",
 * and it is unregistered in onDestroy. Logout shows a waiting dialog, asks MainActivity to delete
 * the device, then a handler message 2000 ms later clears application data, opens LoginActivity
 * and finishes the host activity.
 */
package com.gartaro.mingjiaonline_patient.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.AboutActivity;
import com.gartaro.mingjiaonline_patient.activity.LoginActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.ModifyPassWordActivity;
import com.gartaro.mingjiaonline_patient.activity.MyInfoActivity;
import com.gartaro.mingjiaonline_patient.activity.MyPayAccountActivity;
import com.gartaro.mingjiaonline_patient.activity.PayViaOtherActivity;
import com.gartaro.mingjiaonline_patient.activity.caseinfo.MyCaseActivity;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;

public class MySettingFragment extends Fragment {

    public static final String TAG = "MySettingFragment";
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    public static final int UPLOAD_FAIL = 11;
    public static final int logout_code = 12;
    /**
     * Request codes for the profile and case activities, which onActivityResult matches on return.
     */
    public static final int edit_myinfo_code = 14;
    public static final int set_mycaseinfo_code = 15;
    public static final int TIME_OUT = 99;


    private Context mContext;
    private View view;
    private RelativeLayout rl_my_account, rl_about_app, rl_logout, rl_case;
    private RelativeLayout rl_my_info;
    private ImageView iv_pic, topButton;

    private RelativeLayout mRlPayViaOther;
    private TextView tv_truename;
    private TextView my_username;
    private TextView tv_banlance;
    private TextView tv_check_banlance;
    private MyBroadcastReciver myBroadcastReciver;
    private AccountInfo user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Later calls skip setup, so listeners and the receiver are registered only once per
        // fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my_setting, container, false);
            initWidget();
            setValueORListener();
            registerObserverAndBroadcast();
        }
        return view;
    }


    /**
     * 初始化小部件
     */
    private void initWidget() {
        mContext = getActivity();
        iv_pic = (ImageView) view.findViewById(R.id.img_userpic);
        mRlPayViaOther = (RelativeLayout) view.findViewById(R.id.rl_pay_via_other);
        rl_my_account = (RelativeLayout) view.findViewById(R.id.rl_my_account);
        rl_case = (RelativeLayout) view.findViewById(R.id.rl_case);
        rl_about_app = (RelativeLayout) view.findViewById(R.id.rl_about_app);
        rl_logout = (RelativeLayout) view.findViewById(R.id.rl_logout);
        rl_my_info = (RelativeLayout) view.findViewById(R.id.rl_my_info);
        tv_truename = (TextView) view.findViewById(R.id.tv_truename);
        my_username = (TextView) view.findViewById(R.id.my_username);
        tv_banlance = (TextView) view.findViewById(R.id.tv_banlance);
        tv_check_banlance = (TextView) view.findViewById(R.id.tv_check_banlance);
        topButton = (ImageView) view.findViewById(R.id.topButton);
        // The bubble icon starts in the state of the global notice flag.
        if (MyApplication.getInstance().isNotice)
            topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_notice));
        else
            topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon));
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_pay_via_other:
                    Intent intent = new Intent();
                    intent.setClass(mContext, PayViaOtherActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_my_account://修改密码
                    Intent ModifyPassWordIntent = new Intent();
                    ModifyPassWordIntent.setClass(mContext, ModifyPassWordActivity.class);
                    startActivity(ModifyPassWordIntent);
                    break;

                case R.id.rl_case://完善病历资料
                    Intent mycaseInfoIntent = new Intent();
                    mycaseInfoIntent.setClass(mContext, MyCaseActivity.class);
                    startActivityForResult(mycaseInfoIntent, set_mycaseinfo_code);
                    break;

                case R.id.rl_about_app:
                    Intent about_appIntent = new Intent();
                    about_appIntent.setClass(mContext, AboutActivity.class);
                    startActivity(about_appIntent);
                    break;

                case R.id.rl_logout:
                    ((MainActivity) getActivity()).showWaiting("正在退出登录...");
                    ((MainActivity) getActivity()).deleteDevice();
                    // The logout_code message reaches mHandler after 2000 ms. The handler
                    // dismisses the waiting dialog before it clears data and switches to login.
                    mHandler.sendEmptyMessageDelayed(logout_code, 2000);
                    break;

                case R.id.rl_my_info:
                    Intent myInfoIntent = new Intent();
                    myInfoIntent.setClass(mContext, MyInfoActivity.class);
                    startActivityForResult(myInfoIntent, edit_myinfo_code);
                    break;
                case R.id.topButton:
                    ((MainActivity) getActivity()).toggle();
                    // Same rule as in the doctor tab: the left notice list reloads only when there
                    // is an unread notice or it has never been loaded.
                    if (MyApplication.getInstance().isNotice || !LeftFragment.hasInit) {
                        ((MainActivity) getActivity()).refreshNoticeListOfLeft();
                        LeftFragment.hasInit = true;//控制只刷新一次左侧消息列表
                    }

                    topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon));
                    MyApplication.getInstance().isNotice = false;
                    break;
                case R.id.tv_check_banlance://跳转余额页面
                    Intent payAccountIntent = new Intent();
                    payAccountIntent.setClass(mContext, MyPayAccountActivity.class);
                    startActivity(payAccountIntent);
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
        iv_pic.setOnClickListener(mOnClickListener);
        mRlPayViaOther.setOnClickListener(mOnClickListener);
        rl_my_account.setOnClickListener(mOnClickListener);
        rl_case.setOnClickListener(mOnClickListener);
        rl_about_app.setOnClickListener(mOnClickListener);
        rl_logout.setOnClickListener(mOnClickListener);
        topButton.setOnClickListener(mOnClickListener);
        rl_my_info.setOnClickListener(mOnClickListener);
        tv_check_banlance.setOnClickListener(mOnClickListener);
    }

    /**
     * Three actions are registered, but the receiver acts only on "refresh_balance_info". It must
     * run after initWidget, because it uses mContext and, through refreshUiData, the text views.
     */
    private void registerObserverAndBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApplication.RECIVENOTICE);
        intentFilter.addAction(MyApplication.CLICKNOTICE);
        intentFilter.addAction("refresh_balance_info");
        myBroadcastReciver = new MyBroadcastReciver();
        mContext.registerReceiver(myBroadcastReciver, intentFilter);

        refreshUiData();
    }

    private void refreshUiData() {
        String userName = MyApplication.getInstance().userName;
        // An empty or null in-memory user name falls back to the "username" value stored in shared
        // preferences.
        if (TextUtils.isEmpty(userName))
            userName = SharedPreferencesUtil.getShareString("username", mContext);
        // The account record is dereferenced without a check, so the database lookup must return
        // an object for this user name.
        user = AccountInfoDbHelper.getInstance().getAccountInfo(userName, mContext);
        // An empty or missing real name shows the "未设置姓名" placeholder instead of blank text.
        if (TextUtils.isEmpty(user.getTruename()))
            tv_truename.setText("未设置姓名");
        else
            tv_truename.setText(user.getTruename());
        my_username.setText(user.getMobile());
        // The balance is shown as the string held by the application object. Other code updates it
        // and then broadcasts "refresh_balance_info".
        tv_banlance.setText(MyApplication.getInstance().balance);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only showing the tab resyncs the icon. Hiding it changes nothing here.
        if (hidden == false) {
            if (MyApplication.getInstance().isNotice)
                topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_notice));
            else
                topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon));
        }
    }

    @Override
    public void onDestroyView() {
        // The kept view must leave its old parent, because ViewGroup.addView throws
        // IllegalStateException for a child that already has a parent.
        super.onDestroyView();
        ((ViewGroup) view.getParent()).removeView(view);
    }

    @Override
    public void onDestroy() {
        // This pairs with the single registration in registerObserverAndBroadcast on the same
        // context.
        mContext.unregisterReceiver(myBroadcastReciver);
        super.onDestroy();
    }

    // The logout message can arrive after the fragment has left its activity, so this uses
    // mContext, not getActivity().
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any message other than TIME_OUT cancels a pending TIME_OUT. The waiting dialog is
            // dismissed for every message, and only logout_code does more.
            if (msg.what != TIME_OUT) {
                mHandler.removeMessages(TIME_OUT);
            }
            ((MainActivity) mContext).DismissWaiting();
            switch (msg.what) {

                case logout_code:  //退出登录

                    // Stored application info is cleared before LoginActivity starts, and the host
                    // activity is finished so Back does not return to it.
                    CommonUtils.clearMyApplicationInfo(mContext);
                    Intent loginIntent = new Intent();
                    loginIntent.setClass(mContext, LoginActivity.class);
                    mContext.startActivity(loginIntent);
                    ((Activity) mContext).finish();

                    break;

            }
        }
    };

    /**
     * Same as the doctor tab: sets the unread icon and the global notice flag.
     */
    public void onReceiveNoticeInfo() {
        topButton.setImageDrawable(getResources().getDrawable(R.drawable.message_icon_notice));
        MyApplication.getInstance().isNotice = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the profile screen, the data is reloaded whatever the result code, and
        // MainActivity is told to refresh user info elsewhere. The case screen triggers a
        // task-list refresh only on RESULT_OK.
        if (requestCode == edit_myinfo_code) {
            refreshUiData();
            ((MainActivity) getActivity()).noticeRefreshUserinfo();
        }

        if (requestCode == set_mycaseinfo_code && resultCode == Activity.RESULT_OK) {
            ((MainActivity) getActivity()).noticeRefreshTaskList();
        }
    }

    /**
     * Inner receiver that writes the current application balance into tv_banlance. The action is
     * compared ignoring case, and it does nothing if the intent or the text view is null.
     */
    private class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String actionString = intent.getAction();
                if ("refresh_balance_info".equalsIgnoreCase(actionString)) {
                    if (tv_banlance != null) {

                        tv_banlance.setText(MyApplication.getInstance().balance);
                    }
                }
            }
        }
    }

}
