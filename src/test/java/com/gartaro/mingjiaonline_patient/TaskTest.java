/*
 * Tests the task list, creating a task, paying for it, the clinic report, the account log and
 * paying for someone else. The helpers first build the server state directly through NetTool
 * calls, whose replies arrive on the shared handler and collect in messages. Then the tests drive
 * the screens through host, using StubServer to add balance. patient() stores the bound case in a
 * field, and publish reads it, so patient must come first. doctors() reads a private list of
 * CreateTaskActivity by reflection, so that screen must be on top when it is called.
 */
package com.gartaro.mingjiaonline_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.gartaro.mingjiaonline_patient.activity.ClinicResultActivity;
import com.gartaro.mingjiaonline_patient.activity.CreateTaskActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.MyInfoActivity;
import com.gartaro.mingjiaonline_patient.activity.PhotoViewActivity;
import com.gartaro.mingjiaonline_patient.activity.caseinfo.SearchMyCaseInfoActivity;
import com.gartaro.mingjiaonline_patient.db.bean.CaseInfo;
import com.gartaro.mingjiaonline_patient.db.bean.PayLog;
import com.gartaro.mingjiaonline_patient.db.bean.Task;
import com.gartaro.mingjiaonline_patient.net.NetTool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.StubServer;

/** The task list, creating and paying a task, the clinic report, the account log and paying for another. */
public class TaskTest extends AppTest {
	/**
	 * The case bound by the latest patient() call; publish files its tasks on this case's medical
	 * id and number.
	 */
	private CaseInfo bound;

	/** A fresh signed-in account with a real name and one bound case; returns its mobile. */
	private String patient() {
		String mobile = signIn();
		String id = MyApplication.getInstance().accountID;
		// The real name 张三 set here is what lets task creation go past the real-name prompt that
		// createTaskAsksForTheRealNameFirst hits.
		NetTool.getInstance().editUserInfo(id, "", "张三", "男", "1990-01-01", "", "", handler);
		NetTool.getInstance().bindMedical(id, "1", "T" + mobile, "张三", "男", "1990-01-01", "2024-1-1", handler, context);
		// Waits for both replies; the reply that lands last is taken as the bound case.
		host.follow();
		bound = (CaseInfo) last();
		// Signs in again with the same mobile and password. The mobile is returned so tests can
		// top up or search this account.
		signIn(mobile, "123456");
		return mobile;
	}

	private Object last() {
		// The obj of the newest message. An empty messages list asks for index -1 and throws.
		return messages.get(messages.size() - 1).obj;
	}

	/** Files n tasks (张明, 主任医师 ￥300) on the bound case; returns the last. */
	private Task publish(int n) {
		for (int i = 0; i < n; i++)
			NetTool.getInstance().publishTask(MyApplication.getInstance().accountID, bound.getMedicalid(), bound.getMedicalno(),
					"张三", "男", "1990-01-01", "1", "101", "101", "1", handler, context);
		// All n requests are sent before a single wait, so last() is whichever publish reply
		// arrived last.
		host.follow();
		return (Task) last();
	}

	private void payFromBalance(Task t) {
		// Does not wait for the reply; callers depend on a later host wait before they check the
		// payment.
		NetTool.getInstance().getPayInfo(t.getTaskid(), "", 0, MyApplication.getInstance().accountID, handler, context);
	}

	/** The app's shell on tab 2, its list loaded. */
	private ListView openTasks() {
		host.start(MainActivity.class);
		// rl2 is the tasks tab; loaded waits for its first page or its empty view.
		click(R.id.rl2);
		return loaded(R.id.mytask_listview);
	}

	private ListView loaded(int id) {
		ListView list = view(id);
		// Returns once the list has at least one row or the empty-state view is shown, so an empty
		// list does not hang the test.
		host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 || view(R.id.no_data_rl) != null
				&& view(R.id.no_data_rl).getVisibility() == View.VISIBLE);
		host.run(100);
		return list;
	}

	private int count(ListView list) {
		return list.getAdapter().getCount();
	}

	/** Scrolls to the end of the list, which asks for the next page. */
	private void scrollDown(ListView list) {
		int n = count(list);
		// Selecting the last row, n - 1, is what makes the list ask for the next page.
		list.setSelection(n - 1);
		host.run(300);
		// the loading footer counts as a row until the page has answered
		host.waitFor(() -> list.getFooterViewsCount() == 0 && (count(list) != n || "没有更多数据...".equals(toast())));
		host.run(100);
	}

	private View row(ListView list, int i) {
		list.setSelection(i);
		host.run(100);
		// ListView only keeps views for visible rows, so the index is made relative to the first
		// visible position.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private String rowText(ListView list, int i) {
		// Joins all the row's texts with single spaces; the regex and endsWith checks in the tests
		// depend on that spacing.
		return String.join(" ", Host.texts(row(list, i)));
	}

	private void tapStatus(ListView list, int i) {
		row(list, i).findViewById(R.id.tv_task_status).performClick();
		host.follow();
	}

	/** Opens the type popup and taps this entry. */
	private void filter(String name) {
		click(R.id.rl_choce_task);
		// The type choices open as the app's latest popup window, and that window's content view
		// is the list of entries.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < count(list); i++)
			if (list.getAdapter().getItem(i).equals(name)) list.performItemClick(null, i, i);
		host.follow();
	}

	/** Taps this row of ProvinceActivity's list. */
	private void tapRow(String name) {
		ListView list = view(R.id.province_listview);
		for (int i = 0; i < count(list); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).equals(name)) list.performItemClick(null, i, i);
		host.follow();
	}

	/** Picks this entry in the open picker and confirms. */
	private void choose(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.getListView();
		for (int i = 0; i < count(list); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).equals(name)) list.setItemChecked(i, true);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.follow();
	}

	/** Picks this department in the tree and waits for its doctors. */
	private void department(String parent, String name) {
		click(R.id.tv_deapartment_name);
		// Picks the parent row first and then the child row on the next level of the same list.
		tapRow(parent);
		tapRow(name);
		host.waitFor(() -> doctors() > 0);
	}

	/** How many doctors CreateTaskActivity holds for its department, 0 until the search answers. */
	private int doctors() throws ReflectiveOperationException {
		Field f = CreateTaskActivity.class.getDeclaredField("doctorList");
		f.setAccessible(true);
		// Reads the list from host.top(). If another activity is on top, the field get throws.
		List<?> doctors = (List<?>) f.get(host.top());
		// A null list counts as 0, so waiting on doctors() > 0 holds off until the search has
		// answered.
		return doctors == null ? 0 : doctors.size();
	}

	private String submit() {
		click(R.id.btn_bind);
		// The toast after submit is the screen's check message for the first field still empty, or
		// its success text.
		return toast();
	}

	private void search(String keyword) {
		EditText input = view(R.id.et_search_input);
		input.setText(keyword);
		// Sends the keyboard's search action, which is how the screen starts a search.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.follow();
	}

	private void waitPayInfo() {
		// The total price text stays empty until the pay info reply fills it.
		host.waitFor(() -> text(R.id.total_price).length() > 0);
	}

	@Test
	public void taskListFiltersAndPages() {
		String mobile = patient();
		// Eleven unpaid tasks at ￥300. A 300 top-up pays exactly the first, leaving one in
		// progress and ten unpaid.
		Task first = publish(1);
		publish(10);
		StubServer.topUp(mobile, 300);
		payFromBalance(first);
		ListView list = openTasks();
		// The first page shows 10 rows. Row 0 is a newer unpaid task, and the paid first task only
		// appears on page two.
		assertEquals(10, count(list));
		assertTrue(rowText(list, 0), rowText(list, 0).matches("院内会诊 订单号： \\d+ 患者： 张三 男 \\d+岁 病历号： T" + mobile
				+ " 创建： 心血管内科 张明 医院： 北京第一人民医院 时间： .* 专家： 张明 北京第一人民医院 付款"));
		scrollDown(list);
		// The second page adds the eleventh and oldest task, the paid one, as row 10.
		assertEquals(11, count(list));
		assertTrue(rowText(list, 10).endsWith("进行中"));

		filter("问诊报告-进行中");
		host.waitFor(() -> count(list) == 1);
		assertEquals("问诊报告-进行中", text(R.id.tv_username));
		tapStatus(list, 0);
		assertEquals("进行中", toast());
		filter("问诊报告-已完成");
		host.waitFor(() -> view(R.id.no_data_rl).getVisibility() == View.VISIBLE);
		filter("问诊报告-未支付");
		// The ten unpaid tasks fill one page, so scrolling finds no further rows.
		host.waitFor(() -> count(list) == 10);
		scrollDown(list);
		assertEquals("没有更多数据...", toast());
		assertEquals(10, count(list));
		// a task finished elsewhere reloads the list; the user scrolls before the reply
		Intent done = new Intent(MyReceiver.task_change_status).putExtra("taskid", first.getTaskid()).putExtra("taskstaus", 3);
		// Delivers the status-change broadcast straight to every registered receiver that lists
		// that action.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.intentFilter.hasAction(MyReceiver.task_change_status)) w.broadcastReceiver.onReceive(w.context, done);
		// A touch at x 100 that starts at y 10, moves to 150 and then 300, and lifts at 300. This
		// downward drag lands while the reload is still pending, and the list must still end at 10
		// rows.
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}})
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		host.waitFor(() -> count(list) == 10);
	}

	@Test
	public void createTaskAsksForTheRealNameFirst() {
		// This account has no real name, so the plus button brings up the prompt dialog instead of
		// CreateTaskActivity.
		signIn();
		openTasks();
		click(R.id.iv_plus);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_improve).performClick();
		host.follow();
		assertTrue(host.top() instanceof MyInfoActivity);
	}

	@Test
	public void createTaskThroughThePickers() {
		patient();
		publish(1);
		// Restarts the app with the saved account, so the shell reloads the task published above.
		startAndSkip();
		click(R.id.rl2);
		ListView list = loaded(R.id.mytask_listview);
		click(R.id.iv_plus);
		assertTrue(host.top() instanceof CreateTaskActivity);
		host.run(300);
		// idle lets the case list and static data replies settle before the first submit.
		idle(); // the screen has its cases and the static data
		assertEquals("请选择病历", submit());

		click(R.id.et_mMedicalno);
		// The picker's neutral button leads to the case search screen; going back returns to the
		// form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.follow();
		assertTrue(host.top() instanceof SearchMyCaseInfoActivity);
		host.top().onBackPressed();
		host.follow();
		click(R.id.et_mMedicalno);
		choose(bound.getMedicalno());
		assertEquals("张三", text(R.id.et_name_display));
		assertEquals("北京第一人民医院", text(R.id.tv_hosptail_name));
		assertEquals("请选择科室", submit());
		// a doctor, then another department whose doctors come, then another hospital: the doctor is gone
		department("内科", "心血管内科");
		click(R.id.tv_doctor_name);
		choose("张明");
		department("内科", "消化内科");
		assertEquals("请选择医生", submit());
		click(R.id.tv_doctor_name);
		choose("王丽");

		click(R.id.tv_hosptail_name);
		// Province and then city are both 北京市; the list then turns into the hospital list, seen
		// from its title.
		tapRow("北京市");
		tapRow("北京市");
		host.waitFor(() -> view(R.id.tv_title) != null && text(R.id.tv_title).equals("选择医院"));
		tapRow("北京东城中心医院");
		assertEquals("北京东城中心医院", text(R.id.tv_hosptail_name));
		assertEquals("请选择医生", submit());
		click(R.id.tv_deapartment_name);
		tapRow("儿科");
		// 儿科 at the new hospital has no doctors, and the doctor field says so.
		host.waitFor(() -> text(R.id.tv_doctor_name).equals("暂时没有医生选择"));
		click(R.id.tv_doctor_name);
		assertEquals("暂时没医生选择", toast());
		department("内科", "心血管内科");
		assertEquals("心血管内科", text(R.id.tv_deapartment_name));
		assertEquals("请选择医生", submit());
		click(R.id.tv_doctor_name);
		choose("孙芳");
		assertEquals("请选择专家级别", submit());
		click(R.id.tv_group_name);
		choose("主任医师");
		submit();
		host.waitFor(() -> host.top() instanceof MainActivity);
		assertEquals("创建成功", toast());
		// The task filed by publish(1) plus the new one; the new one is row 0.
		assertEquals(2, count(list));
		assertTrue(rowText(list, 0), rowText(list, 0).contains("北京第一人民医院 时间： ") && rowText(list, 0).endsWith("专家： 孙芳 北京东城中心医院 付款"));

		NetTool.getInstance().getTasksByPatientId(MyApplication.getInstance().accountID, 1, 0, handler);
		host.follow();
		List<Task> stored = messages.get(messages.size() - 1).getData().getParcelableArrayList("tasks");
		assertEquals(2, stored.size());
		// The server's first stored task is the newest, which has the expert picked last.
		assertEquals("孙芳", stored.get(0).getLeadingExpertName());
	}

	@Test
	public void payFromTheBalance() {
		String mobile = patient();
		publish(1);
		// A 500 balance covers the ￥300 task and leaves 200.00, which the balance check below
		// confirms.
		StubServer.topUp(mobile, 500);
		ListView list = openTasks();
		tapStatus(list, 0);
		waitPayInfo();
		assertEquals("￥300.00", text(R.id.total_price));
		assertEquals("￥500.00", text(R.id.balance));
		assertEquals("余额支付￥500.00", text(R.id.tv_my_banlance));
		click(R.id.rl_balance_pay);
		click(R.id.btn_pay);
		host.waitFor(() -> view(R.id.ll_pay_success_container).getVisibility() == View.VISIBLE);
		click(R.id.btn_finish);
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(rowText(list, 0).endsWith("进行中"));

		NetTool.getInstance().getBalanceById(MyApplication.getInstance().accountID, context);
		assertEquals("200.00", MyApplication.getInstance().balance);
		NetTool.getInstance().getPaylog(MyApplication.getInstance().accountID, 0, 2, handler, context);
		host.follow();
		// Page 0 with size 2; entry 0 is the newest log row, the 300 payment.
		List<PayLog> out = (List<PayLog>) last();
		assertEquals("300.00", out.get(0).getPrice());
	}

	@Test
	public void alipayAndWeChatLeaveTheTaskUnpaid() {
		patient();
		publish(1);
		ListView list = openTasks();
		tapStatus(list, 0);
		waitPayInfo();
		// With no top-up the balance cannot cover the task, so its option is drawn at half alpha.
		assertEquals(0.5f, view(R.id.rl_balance_pay).getAlpha(), 0);
		assertTrue(text(R.id.need_pay).endsWith("300.00"));
		click(R.id.btn_pay);
		// The first pay uses the selected channel with PayTask's current result and ends in a
		// failure dialog.
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("支付失败"));
		ShadowDialog.getLatestDialog().dismiss();
		click(R.id.rl_wx_pay);
		click(R.id.btn_pay);
		assertEquals("没有安装微信,请先安装微信", toast());
		// Status 9000 makes the Alipay path report success; the finally block restores status 6001
		// so later tests fail the same way again.
		PayTask.RESULT = "resultStatus={9000};memo={};result={}";
		try {
			click(R.id.rl_alipay);
			click(R.id.btn_pay);
			host.waitFor(() -> "支付成功".equals(toast()));
		} finally {
			PayTask.RESULT = "resultStatus={6001};memo={};result={}";
		}
		assertEquals(View.VISIBLE, view(R.id.ll_pay_success_container).getVisibility());
		// A payment screen the pay page started (the real SDKs') hands its result back: the row reads paid.
		shadowOf(host.top()).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
		host.follow();
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(rowText(list, 0).endsWith("进行中"));

		// the stand-ins never confirm: the server still lists it unpaid
		NetTool.getInstance().getTasksByPatientId(MyApplication.getInstance().accountID, 1, 0, handler);
		host.follow();
		assertEquals(10, messages.get(messages.size() - 1).what);
	}

	@Test
	public void clinicReportAndItsPictures() {
		// A seeded account with one finished clinic report.
		signIn("13800138000", "123456");
		ListView list = openTasks();
		filter("问诊报告-已完成");
		host.waitFor(() -> count(list) == 1);
		tapStatus(list, 0);
		assertTrue(host.top() instanceof ClinicResultActivity);
		host.waitFor(() -> view(R.id.nsv).getVisibility() == View.VISIBLE);
		assertEquals("会诊详情", text(R.id.tv_result_title));
		assertEquals("院内会诊", text(R.id.tv_clinic_level));
		assertTrue(text(R.id.tv_patient_name).contains("李华"));
		assertTrue(text(R.id.tv_clinic_result).startsWith("心电图及心脏彩超未见明显异常"));
		assertEquals("张明", text(R.id.tv_conclusion_doctor));
		assertEquals("王丽", text(R.id.tv_summary_doctor_name));
		host.run(300);
		RecyclerView pics = view(R.id.rv_summary_pic);
		assertEquals(2, pics.getAdapter().getItemCount());
		// Tapping the second picture opens the viewer at 2/2, with deleting hidden for a report's
		// picture.
		pics.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.follow();
		assertTrue(host.top() instanceof PhotoViewActivity);
		assertEquals("2/2", text(R.id.indicator));
		assertEquals(View.GONE, view(R.id.btn_delete_pic).getVisibility());
	}

	@Test
	public void accountLogPagesAndFilters() {
		String mobile = patient();
		// Eleven top-ups of 30 make 330. Paying the ￥300 task leaves 30, giving 12 log rows.
		for (int i = 0; i < 11; i++) StubServer.topUp(mobile, 30);
		payFromBalance(publish(1));
		host.start(MainActivity.class);
		click(R.id.rl5);
		click(R.id.tv_check_banlance);
		ListView list = loaded(R.id.cardlist_listview);
		assertEquals(10, count(list));
		// Row 0 is the newest entry, the payment, after which 30.00 is left.
		assertTrue(rowText(list, 0).matches("支出 .* -300.00 余额：30.00"));
		scrollDown(list);
		assertEquals(12, count(list));
		// Row 11 is the oldest entry, the first top-up, which also left 30.00.
		assertTrue(rowText(list, 11).matches("充值 .* \\+30.00 余额：30.00"));
		filter("支出");
		host.waitFor(() -> count(list) == 1);
		filter("转入");
		// Only the 11 top-ups match, and the first page holds 10 of them.
		host.waitFor(() -> count(list) == 10);
		assertTrue(rowText(list, 0).startsWith("充值"));
	}

	@Test
	public void payForAnotherPerson() {
		String other = patient();
		publish(1);
		// The second patient() signs in as a new account, so the payer here is not the task's
		// owner.
		String payer = patient();
		StubServer.topUp(payer, 500);
		host.start(MainActivity.class);
		click(R.id.rl5);
		click(R.id.rl_pay_via_other);
		search("");
		assertEquals("请输入用户账号或病历号", toast());
		search("13699999999");
		host.waitFor(() -> "没有相关数据".equals(toast()));
		// Searching by the other account's mobile lists their unpaid task with the pay-for-them
		// label.
		search(other);
		ListView list = loaded(R.id.mytask_listview);
		assertEquals(1, count(list));
		assertTrue(rowText(list, 0).startsWith("院内会诊") && rowText(list, 0).endsWith("代付款"));
		tapStatus(list, 0);
		waitPayInfo();
		click(R.id.rl_balance_pay);
		click(R.id.btn_pay);
		host.waitFor(() -> view(R.id.ll_pay_success_container).getVisibility() == View.VISIBLE);
		click(R.id.btn_finish);
		assertTrue(rowText(list, 0).endsWith("已付款"));
		search(other);
		host.waitFor(() -> count(list) == 1);
		assertTrue(rowText(list, 0).endsWith("已付款"));
		NetTool.getInstance().getBalanceById(MyApplication.getInstance().accountID, context);
		// The payer's 500 less the ￥300 task leaves 200.00.
		assertEquals("200.00", MyApplication.getInstance().balance);
	}
}
