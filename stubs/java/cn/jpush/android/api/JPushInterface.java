// Stand-in for the JPush client: a stable registration id and tag setting; it delivers no push by itself.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
	// the broadcast actions and extras by which a push reaches the app's receiver
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED",
			ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED",
			ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED",
			EXTRA_ALERT = "cn.jpush.android.ALERT", EXTRA_TITLE = "cn.jpush.android.TITLE",
			EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE",
			EXTRA_MESSAGE = "cn.jpush.android.MESSAGE", EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static synchronized String getRegistrationID(Context c) {
		SharedPreferences sp = c.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
		String id = sp.getString("rid", "");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("rid", id).commit();
		}
		return id;
	}

	// the tags last set are kept under "tags" in the same preferences
	public static void setTags(Context c, Set<String> tags, TagAliasCallback callback) {
		c.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).edit().putStringSet("tags", new HashSet<String>(tags)).commit();
		if (callback != null) callback.gotResult(0, null, tags);
	}
}
