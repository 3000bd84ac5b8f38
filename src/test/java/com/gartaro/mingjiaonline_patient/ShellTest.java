/*
 * Exercises MainActivity's tabs, its sliding side menu of notices, push handling, settings rows,
 * the back-to-exit rule and the re-login checks, through Host and the stub server. main holds the
 * shell under test. The private helpers read the visible tab, the bell icon, the latest showing
 * dialog and the stored notices, or send broadcasts, touch events and key events to it. Pushes are
 * broadcasts to the app's own package carrying the push library's extras, so the app's receiver
 * handles them. stored() reads the server's private table map by reflection to check device
 * registrations.
 */
package com.gartaro.mingjiaonline_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.gartaro.mingjiaonline_patient.activity.AboutActivity;
import com.gartaro.mingjiaonline_patient.activity.AppstartActivity;
import com.gartaro.mingjiaonline_patient.activity.LoginActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.ModifyPassWordActivity;
import com.gartaro.mingjiaonline_patient.activity.ModifyTrueNameActvity;
import com.gartaro.mingjiaonline_patient.activity.MyInfoActivity;
import com.gartaro.mingjiaonline_patient.activity.MyPayAccountActivity;
import com.gartaro.mingjiaonline_patient.activity.PayViaOtherActivity;
import com.gartaro.mingjiaonline_patient.activity.WebViewActivity;
import com.gartaro.mingjiaonline_patient.activity.caseinfo.MyCaseActivity;
import com.gartaro.mingjiaonline_patient.activity.fragment.ConsultationFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.HealthFilesFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.LeftFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.MyDoctorFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.MySettingFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.TaskReportFragment;
import com.gartaro.mingjiaonline_patient.db.NoticeInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.NoticeInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import stubserver.StubServer;

/** The main shell: its tabs, side menu, notices, settings and push actions. */
public class ShellTest extends AppTest {
	/**
	 * The shell under test, set by shell() or taken from the top after the start screen.
	 */
	private MainActivity main;

	private MainActivity shell() {
		return main = host.start(MainActivity.class);
	}

	/** The one tab fragment shown. */
	private Fragment tab() {
		// The first attached fragment that is neither the side menu nor hidden, or null if there
		// is none.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (!(f instanceof LeftFragment) && !f.isHidden()) return f;
		return null;
	}

	private int bell() {
		ImageView b = tab().getView().findViewById(R.id.topButton);
		// The resource the bell's drawable was created from, compared with message_icon and
		// message_icon_notice.
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	private void clickBell() {
		tab().getView().findViewById(R.id.topButton).performClick();
		host.follow();
	}

	private static View withText(View v, String text) {
		// Depth-first, with an exact match on the whole text; returns the first hit or null.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The push client hands a push to the app's receiver. */
	private void push(String action, String extra, String alert) {
		// Addressed to the app's own package and category, with the extra under EXTRA_EXTRA. The
		// text goes under EXTRA_MESSAGE for a custom message and under EXTRA_ALERT for a
		// notification.
		context.sendBroadcast(new Intent(action).addCategory(context.getPackageName()).setPackage(context.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, extra).putExtra(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)
						? JPushInterface.EXTRA_MESSAGE : JPushInterface.EXTRA_ALERT, alert));
		host.follow();
	}

	private void swipe(View v, float fromX, float toX, float y) {
		// One drag in three events at 0, 10 and 20 ms, all at height y.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, y, 0));
		host.follow();
	}

	private void back() {
		// Only the key-down is sent.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private int color(int id) {
		return ((TextView) view(id)).getCurrentTextColor();
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog while it is still showing, otherwise null.
		return d != null && d.isShowing() ? d : null;
	}

	/** The user leaves with Home and comes back. */
	private void homeAndBack() {
		// The home-key broadcast comes first. Then the shell goes through pause, stop, restart,
		// start and resume, as when the user leaves and returns.
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		host.follow();
		Instrumentation in = new Instrumentation();
		in.callActivityOnPause(main);
		in.callActivityOnStop(main);
		in.callActivityOnRestart(main);
		in.callActivityOnStart(main);
		in.callActivityOnResume(main);
		host.follow();
	}

	@SuppressWarnings("unchecked")
	private static List<JSONObject> stored(String table) throws Exception {
		// StubServer's private static T, a map from table name to rows, read by reflection.
		Field t = StubServer.class.getDeclaredField("T");
		t.setAccessible(true);
		return ((Map<String, List<JSONObject>>) t.get(null)).get(table);
	}

	@Test
	public void tabsShowTheirFragmentsAndKeepThem() {
		signIn();
		shell();
		// The consult tab is shown first.
		assertTrue(tab() instanceof ConsultationFragment);
		click(R.id.rl2);
		Fragment tasks = tab();
		assertTrue(tasks instanceof TaskReportFragment);
		// The task tab's label textView1 takes the pressed colour while wei keeps the normal one.
		assertEquals(context.getColor(R.color.tab_text_press), color(R.id.textView1));
		assertEquals(context.getColor(R.color.tab_text_normal), color(R.id.wei));
		click(R.id.rl3);
		assertTrue(tab() instanceof HealthFilesFragment);
		click(R.id.rl4);
		assertTrue(tab() instanceof MyDoctorFragment);
		click(R.id.rl5);
		assertTrue(tab() instanceof MySettingFragment);
		assertEquals(context.getColor(R.color.tab_text_normal), color(R.id.textView1));
		View tasksView = tasks.getView();
		click(R.id.rl2);
		// Coming back to a tab shows the same fragment with the same view.
		assertEquals(tasks, tab());
		assertEquals(tasksView, tab().getView());
	}

	@Test
	public void actionExtraOpensItsTab() {
		signIn();
		// Stores the installed version name as the last seen one. In that case the start screen
		// shows its ad and then moves to MainActivity.
		SharedPreferencesUtil.setShareString("locationVersion", CommonUtils.getVersionName(context), context);
		host.start(AppstartActivity.class, new Intent().putExtra("action", "task"));
		host.waitFor(() -> view(R.id.iv_ad).getVisibility() == View.VISIBLE);
		// Seven seconds of looper time take the start screen past its ad to the shell.
		host.run(7000);
		main = (MainActivity) host.top();
		// The task action extra opened the task tab.
		assertTrue(tab() instanceof TaskReportFragment);
		assertEquals(context.getColor(R.color.tab_text_press), color(R.id.textView1));
		host.start(MainActivity.class, new Intent().putExtra("action", "money")); // the shell is stopped below it
		// The existing shell takes the new intent, since tab() reads main, and the consult action
		// shows the doctors tab.
		host.start(MainActivity.class, new Intent().putExtra("action", "consult"));
		assertTrue(tab() instanceof MyDoctorFragment);
		// The money action opens the pay-account screen over the shell.
		host.start(MainActivity.class, new Intent().putExtra("action", "money"));
		assertTrue(host.top() instanceof MyPayAccountActivity);
	}

	@Test
	public void sideMenuListsReadsAndDeletesTheServersNotices() {
		String mobile = signIn();
		StubServer.addNotice(mobile, "system", "8", "系统维护通知");
		StubServer.addNotice(mobile, "task", "7", "任务已完成");
		LeftFragment.hasInit = true; // the menu was opened before in this process: no reload from the database
		shell();
		ListView list = view(R.id.notice_listview);
		// Notices arrive from the server on the app's threads.
		host.waitFor(() -> list.getCount() == 2);
		clickBell();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		List<NoticeInfo> stored = NoticeInfoDbHelper.getInstance().getNoticeList(context);
		assertEquals(2, stored.size());
		String addtime = stored.get(0).getAddtime();
		// Ten digits, epoch seconds, multiplied by 1000 before formatting: 1700000000 becomes
		// 1700000000000 ms.
		assertEquals(10, addtime.length());
		String time = new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(Long.parseLong(addtime) * 1000));
		assertTrue(Host.texts(list).containsAll(java.util.Arrays.asList("系统维护通知", "任务已完成", time)));
		TextView system = (TextView) withText(list, "系统维护通知");
		// Unread notices are black; opening one turns it to the normal tab colour.
		assertEquals(context.getColor(R.color.black), system.getCurrentTextColor());

		int row = list.getPositionForView(system);
		list.performItemClick(list.getChildAt(row), row, row);
		host.follow();
		assertEquals(context.getColor(R.color.tab_text_normal), system.getCurrentTextColor());
		assertTrue(host.top() instanceof WebViewActivity);
		assertTrue(host.top().getIntent().getStringExtra("open_url_data").endsWith("systemNotify.html?id=8"));
		// Only the opened notice is stored with readed "1".
		assertEquals(Collections.singletonList("系统维护通知"), contents("1"));
		host.top().finish();
		host.follow();
		// Closing the web page leaves the menu closed.
		assertFalse(main.getSlidingMenu().isMenuShowing());

		swipe(main.getSlidingMenu(), 5, 300, 300); // from the left margin
		assertTrue(main.getSlidingMenu().isMenuShowing());
		View rowView = list.getChildAt(list.getPositionForView(withText(list, "任务已完成")));
		// Starts 10 px inside the right edge and drags 300 px left at the row's middle, uncovering
		// the row's delete button.
		swipe(list, list.getWidth() - 10, list.getWidth() - 310, rowView.getTop() + rowView.getHeight() / 2f);
		withText(rowView, "删除").performClick();
		host.follow();
		// Deleting the task notice leaves only the system one stored.
		assertEquals(Collections.singletonList("系统维护通知"), contents(null));
		assertEquals(1, list.getCount());

		// The delete-all button asks for confirmation first.
		click(R.id.deleButton);
		Dialog confirm = dialog();
		assertEquals("确定删除所有消息?", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
		confirm.findViewById(R.id.tv_sure).performClick();
		host.follow();
		assertEquals(0, list.getCount());
		assertTrue(contents(null).isEmpty());

		// the next start: the deleted notices stay deleted, a new one comes
		StubServer.addNotice(mobile, "money", "6", "账户余额变动");
		main.finish();
		host.follow();
		shell();
		ListView again = view(R.id.notice_listview);
		host.waitFor(() -> again.getCount() > 0);
		// The new shell fetches only the new notice; the deleted ones are not stored again.
		assertEquals(Collections.singletonList("账户余额变动"), contents(null));
	}

	/** The stored notices' contents (only those with this readed flag, unless null). */
	private List<String> contents(String readed) {
		List<String> l = new java.util.ArrayList<>();
		for (NoticeInfo n : NoticeInfoDbHelper.getInstance().getNoticeList(context))
			if (readed == null || readed.equals(n.getReaded())) l.add(n.getContent());
		return l;
	}

	@Test
	public void pushesAreStoredMarkTheBellPatchTasksAndOpenTheirPage() {
		signIn("13800138000", "123456"); // the seed patient, for its tasks
		shell();
		assertEquals(null, dialog()); // an account with a real name gets no prompt
		// A notification stores an unread notice ("0") and switches the bell to the notice icon.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED,
				"{\"action\":\"consult\",\"actionid\":\"5\",\"logid\":\"p1\",\"addtime\":\"1700000000\"}", "医生回复了您的咨询");
		assertEquals(R.drawable.message_icon_notice, bell());
		assertTrue(contents("0").contains("医生回复了您的咨询"));
		clickBell();
		// Opening the menu resets the bell.
		assertEquals(R.drawable.message_icon, bell());
		assertNotNull(withText(view(R.id.notice_listview), "医生回复了您的咨询"));
		// Closes the menu again.
		main.toggle();

		click(R.id.rl2);
		ListView tasks = view(R.id.mytask_listview);
		host.waitFor(() -> tasks.getCount() > 0);
		// Finds the task row that shows a pay button.
		View paid = null;
		for (int i = 0; i < tasks.getChildCount(); i++)
			if (withText(tasks.getChildAt(i), "付款") != null) paid = tasks.getChildAt(i);
		assertNotNull(paid);
		// A task push with status 2 stores its notice and updates that task in the list, so its
		// pay button disappears.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED,
				"{\"action\":\"task\",\"actionid\":\"2\",\"logid\":\"p2\",\"addtime\":\"1700000100\",\"status\":2}", "任务已付款");
		assertEquals(R.drawable.message_icon_notice, bell());
		assertTrue(contents("0").contains("任务已付款"));
		assertEquals(null, withText(tasks, "付款"));

		// Opening a notification of a system action opens the system page with that action id.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"action\":\"system\",\"actionid\":\"9\"}", null);
		assertTrue(host.top() instanceof WebViewActivity);
		assertTrue(host.top().getIntent().getStringExtra("open_url_data").endsWith("systemNotify.html?id=9"));
	}

	@Test
	public void shellRegistersTheDeviceWithItsPushTags() throws Exception {
		signIn();
		shell();
		// The first-login flag and the push tags are written asynchronously, so the wait covers
		// both.
		host.waitFor(() -> "2".equals(SharedPreferencesUtil.getShareString("isFirstLogin", context))
				&& context.getSharedPreferences("push_stand_in", 0).getStringSet("tags", null) != null);
		// The device must be stored on the server under the account, with device type android and
		// the push client's registration ID.
		String rid = JPushInterface.getRegistrationID(context);
		boolean found = false;
		for (JSONObject d : stored("devices"))
			found |= d.optString("patientid").equals(MyApplication.getInstance().accountID)
					&& d.optString("devicetype").equals("android") && d.optString("jpushid").equals(rid);
		assertTrue(found);
		// The device carries the single tag patient.
		assertEquals(Collections.singleton("patient"),
				context.getSharedPreferences("push_stand_in", 0).getStringSet("tags", null));
	}

	@Test
	public void settingsTabShowsTheBalance() {
		signIn();
		shell();
		click(R.id.rl5);
		// Empty until the balance reply arrives, which needs at least 2.1 s of looper time.
		assertEquals("", text(R.id.tv_banlance));
		host.run(2100);
		host.waitFor(() -> text(R.id.tv_banlance).equals("0.00"));
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		signIn();
		shell();
		host.run(2000); // the fake clock starts near 0, a device's is far past 2 s
		SecurityManager before = System.getSecurityManager();
		// Allows every permission except exit, so System.exit becomes a SecurityException that
		// carries its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			clickBell();
			// With the menu open, back neither closes it nor shows the exit toast.
			back();
			assertTrue(main.getSlidingMenu().isMenuShowing());
			assertEquals(0, ShadowToast.shownToastCount());
			main.toggle();
			back();
			// The first back with the menu closed only warns.
			assertEquals("再按一次退出程序", toast());
			// After more than two seconds the warning has expired, so the next back warns again
			// instead of exiting.
			host.run(2100);
			back();
			assertEquals(2, ShadowToast.shownToastCount());
			assertFalse(main.isFinishing());
			// Within two seconds of the last warning, back calls exit with status 0.
			back();
			// Reached only if no exit happened.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// The shell also finished before the exit.
		assertTrue(main.isFinishing());
	}

	@Test
	public void accountWithoutRealNameIsPromptedToMyInfo() {
		signIn();
		shell();
		// The signed-in account has no real name, so the shell shows the improve-info prompt.
		Dialog prompt = dialog();
		assertNotNull(prompt);
		prompt.findViewById(R.id.bt_improve).performClick();
		host.follow();
		assertFalse(prompt.isShowing());
		assertTrue(host.top() instanceof MyInfoActivity);
	}

	@Test
	public void returnFromHomeChecksTheLoginAgain() {
		String mobile = signIn();
		shell();
		// Closes the real-name prompt so that later dialog() checks see only new dialogs.
		dialog().dismiss();
		homeAndBack();
		// With the password unchanged, coming back after the static data is saved shows no dialog.
		host.waitFor(this::staticDataSaved);
		host.run(500);
		idle();
		assertEquals(null, dialog());

		// The password is changed on the server, so the next return finds the stored one refused.
		NetTool.getInstance().editPassWord(MyApplication.getInstance().accountID, "123456", "654321", handler, context);
		homeAndBack();
		host.waitFor(() -> dialog() != null);
		assertEquals("您的密码已被修改，请重新登录", ((TextView) dialog().findViewById(R.id.tv_content)).getText().toString());
		dialog().findViewById(R.id.tv_confirm).performClick();
		host.follow();
		assertTrue(host.top() instanceof LoginActivity);
		// The stored password is cleared, but the username is kept for the login screen.
		assertEquals("", SharedPreferencesUtil.getShareString("password", context));
		assertEquals(mobile, SharedPreferencesUtil.getShareString("username", context));
	}

	@Test
	public void logoutPushClosesTheOtherScreensAndForcesANewLogin() {
		signIn();
		shell();
		dialog().dismiss();
		click(R.id.rl5);
		click(R.id.rl_about_app);
		assertTrue(host.top() instanceof AboutActivity);
		// A logout push brings the shell back to the top, closing the about screen, and clears the
		// stored notices.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"action\":\"logout\"}", "");
		assertEquals(main, host.top());
		assertTrue(contents(null).isEmpty());
		Dialog d = dialog();
		assertEquals("您的账号已在其他设备登录，请重新登录", ((TextView) d.findViewById(R.id.tv_content)).getText().toString());
		d.findViewById(R.id.tv_confirm).performClick();
		host.follow();
		assertTrue(host.top() instanceof LoginActivity);
		assertEquals("", SharedPreferencesUtil.getShareString("password", context));
	}

	@Test
	public void settingsRowsOpenTheirScreens() {
		String mobile = signIn();
		shell();
		dialog().dismiss();
		click(R.id.rl5);
		// The settings tab shows the no-name text and the mobile number as user name.
		assertEquals("未设置姓名", text(R.id.tv_truename));
		assertEquals(mobile, text(R.id.my_username));
		// Each row with the screen it must open; each screen is finished again before the next row
		// is clicked.
		Object[][] rows = {{R.id.rl_my_account, ModifyPassWordActivity.class}, {R.id.rl_case, MyCaseActivity.class},
				{R.id.rl_pay_via_other, PayViaOtherActivity.class}, {R.id.rl_about_app, AboutActivity.class},
				{R.id.tv_check_banlance, MyPayAccountActivity.class}};
		for (Object[] r : rows) {
			click((Integer) r[0]);
			assertEquals(r[1], host.top().getClass());
			host.top().finish();
			host.follow();
		}
		click(R.id.rl_my_info);
		click(R.id.rl_truename);
		assertTrue(host.top() instanceof ModifyTrueNameActvity);
		type(R.id.edt_info, "张三");
		// Saving the name shows a success toast, and 600 ms later the edit screen has closed.
		click(R.id.tv_right);
		host.waitFor(() -> "修改成功".equals(toast()));
		host.run(600);
		assertTrue(host.top() instanceof MyInfoActivity);
		click(R.id.bt_back);
		// The info screen shows the new name after going back.
		assertEquals("张三", text(R.id.tv_truename));

		click(R.id.rl_logout);
		main.finish(); // the shell closes before the logout is done
		host.follow();
		// 2.1 s of looper time let the logout finish and open the login screen with the password
		// cleared.
		host.run(2100);
		assertTrue(host.top() instanceof LoginActivity);
		assertEquals("", SharedPreferencesUtil.getShareString("password", context));
	}
}
