/*
 * Handles JPush broadcasts in two branches. When a notification is opened, it starts MainActivity
 * if an account id is held in memory, otherwise AppstartActivity, and passes along the push's
 * action and actionid. When a notification or custom message arrives, it either rebroadcasts a
 * logout, or stores the push as an unread NoticeInfo and announces it with a RECIVENOTICE
 * broadcast. It also sends a task_change_status broadcast when the extra carries a status.
 */
package com.gartaro.mingjiaonline_patient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.gartaro.mingjiaonline_patient.activity.AppstartActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.db.NoticeInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.NoticeInfo;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送接收：保存通知并广播给界面，点击通知打开应用
 */
public class MyReceiver extends BroadcastReceiver {
	// 任务状态改变的广播
	public static String task_change_status = "task_change_status";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// 附加字段为 JSON：action、actionid、logid、addtime、status
		JSONObject extra;
		try {
			// A missing or malformed extra falls back to an empty object, so every optString below
			// returns an empty string instead of throwing.
			extra = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
		} catch (Exception e) {
			extra = new JSONObject();
		}
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			// 点击通知：已登录时直接回到首页，否则从启动页进入；由首页按 action 切换页面
			Intent start = new Intent(context, TextUtils.isEmpty(MyApplication.getInstance().accountID)
					? AppstartActivity.class : MainActivity.class);
			// Needed because the context here belongs to a receiver, not an activity.
			start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			start.putExtra("action", extra.optString("action"));
			start.putExtra("taskid", extra.optString("actionid"));
			context.startActivity(start);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)
				|| JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
			// 账号在其他设备登录：交给首页强制重新登录，不存为通知
			if ("logout".equals(extra.optString("action"))) {
				context.sendBroadcast(new Intent("logout"));
				return;
			}
			NoticeInfo notice = new NoticeInfo();
			notice.setReaded("0");
			notice.setItemid(extra.optString("logid"));
			notice.setAddtime(extra.optString("addtime"));
			notice.setAction(extra.optString("action"));
			notice.setTaskid(extra.optString("actionid"));
			// 自定义消息的内容在 EXTRA_MESSAGE 中
			notice.setContent(intent.getStringExtra(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)
					? JPushInterface.EXTRA_MESSAGE : JPushInterface.EXTRA_ALERT));
			notice.setTitile(intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE));
			NoticeInfoDbHelper.getInstance().insertNoticeInfo(notice, context);

			Intent notify = new Intent(MyApplication.RECIVENOTICE);
			notify.putExtra("action", notice.getAction());
			// The key is taskId here, but taskid in the other two intents.
			notify.putExtra("taskId", notice.getTaskid());
			context.sendBroadcast(notify);
			// 带状态的是任务状态改变
			if (extra.has("status")) {
				Intent change = new Intent(task_change_status);
				change.putExtra("taskid", notice.getTaskid());
				// optInt gives 0 when status is present but not a number.
				change.putExtra("taskstaus", extra.optInt("status"));
				context.sendBroadcast(change);
			}
		}
	}
}
