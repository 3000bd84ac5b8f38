/*
 * Drives the case screens against the stub server. It lists and unbinds bound cases, searches seed
 * records by number, and binds either a hit or a new record picked through province, city and
 * hospital, including a bind started from task creation. Setup often binds or unbinds straight
 * through NetTool with the base handler, and serverCases asks the server for the bound list again
 * to confirm what the screens did. Waits go through the host because replies arrive from
 * background tasks.
 */
package com.gartaro.mingjiaonline_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.activity.CreateTaskActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.caseinfo.BindCasenfoActivity;
import com.gartaro.mingjiaonline_patient.activity.caseinfo.MyCaseActivity;
import com.gartaro.mingjiaonline_patient.db.bean.CaseInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** My cases and unbinding, searching a case, binding a case. */
public class CaseTest extends AppTest {

	/** A new account whose real name is the one of the seed's hospital records BJ2024000x. */
	private void signInAsLiHua() {
		// Gives a new account, on the server, the patient name used by the seed records, then
		// signs in again so that the app's local account holds that name.
		String mobile = signIn();
		NetTool.getInstance().editUserInfo(MyApplication.getInstance().accountID, mobile, "李华", "男", "1985-06-15", "", "", handler);
		signIn(mobile, "123456");
	}

	/** Settings tab, "case" row. */
	private MyCaseActivity openMyCases() {
		// Expects MainActivity on top, with rl5 as the settings tab; 300 ms of host time passes
		// before the caller reads the list.
		click(R.id.rl5);
		click(R.id.rl_case);
		MyCaseActivity cases = (MyCaseActivity) host.top();
		host.run(300);
		return cases;
	}

	private void search(String no) {
		EditText in = view(R.id.et_search_input);
		in.setText(no);
		// Fires the search action as the keyboard's search key would.
		in.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Returns once no dialog is showing, which also covers input refused before any progress
		// dialog appears.
		host.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private ListView list(int id, int rows) {
		ListView lv = view(id);
		// Counts laid-out child rows, not adapter items, so every expected row must fit on screen.
		host.waitFor(() -> lv.getChildCount() == rows);
		return lv;
	}

	private void tapRow(int id, int i) {
		ListView lv = view(id);
		// Waits until row i is laid out, then clicks it with item id 0.
		host.waitFor(() -> lv.getChildCount() > i);
		lv.performItemClick(lv.getChildAt(i), i, 0);
		host.follow();
	}

	/** Swipes row i to the left, then taps its "删除". */
	private void swipeDelete(int i) {
		ListView lv = view(R.id.cardlist_listview);
		// Touches 5 px below the row's top: down at x 300, then move and up at x 100, a 200 px
		// swipe to the left.
		float y = lv.getChildAt(i).getTop() + 5;
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}})
			lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], y, 0));
		ArrayList<View> found = new ArrayList<>();
		// Searches only inside row i for the view showing the delete text, and clicks the first
		// match.
		lv.getChildAt(i).findViewsWithText(found, "删除", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		host.run(300);
	}

	private void pick(int id, int item) {
		click(id);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicks the list item by position with a null view, then confirms.
		d.getListView().performItemClick(null, item, 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.follow();
	}

	private void date(int id, int y, int m, int d) {
		click(id);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as DatePickerDialog expects.
		dialog.updateDate(y, m, d);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.follow();
	}

	private String bindToast() {
		click(R.id.btn_bind);
		// Returns the latest toast even if the click raised none, so consecutive checks must
		// expect different texts.
		return toast();
	}

	@SuppressWarnings("unchecked")
	private List<CaseInfo> serverCases() {
		messages.clear();
		NetTool.getInstance().getMycaseInfo(MyApplication.getInstance().accountID, handler, context);
		host.follow();
		// Any first message whose what is not 7 counts as no cases; a call that delivers no
		// message throws on get(0).
		return messages.get(0).what == 7 ? (List<CaseInfo>) messages.get(0).obj : new ArrayList<CaseInfo>();
	}

	private boolean shown(int id) {
		// isShown needs the view and all its ancestors to be visible.
		return view(id).isShown();
	}

	@Test
	public void myCasesListsTheBoundCasesAndASwipeUnbindsOne() {
		signInAsLiHua();
		String id = MyApplication.getInstance().accountID;
		// Both bindings go straight to the server, and the list screen must read them back.
		NetTool.getInstance().bindMedical(id, "1", "BJ20240001", "李华", "男", "1985-06-15", "2024-3-1", handler, context);
		NetTool.getInstance().bindMedical(id, "2", "BJ20240002", "李华", "男", "1985-06-15", "2024-4-1", handler, context);
		host.start(MainActivity.class);
		MyCaseActivity cases = openMyCases();
		assertEquals(2, list(R.id.cardlist_listview, 2).getCount());
		assertEquals("BJ20240001", text(R.id.tv_medicalno));
		// The date sent as 2024-3-1 is shown zero-padded.
		assertEquals("2024-03-01", text(R.id.tv_addtime));
		assertEquals("北京第一人民医院", text(R.id.tv_hopstailname));

		swipeDelete(0);
		list(R.id.cardlist_listview, 1);
		assertEquals("BJ20240002", text(R.id.tv_medicalno));
		// The swipe also unbound the case on the server.
		assertEquals(1, serverCases().size());
		// a case already unbound elsewhere: the server's refusal, and the row stays
		NetTool.getInstance().unbindMedical(id, serverCases().get(0).getMedicalid(), handler, context);
		// This second swipe targets a case that the server no longer has.
		swipeDelete(0);
		host.waitFor(() -> "病历不存在".equals(toast()));
		assertEquals(1, list(R.id.cardlist_listview, 1).getCount());

		click(R.id.bt_back);
		// Leaving my cases reports RESULT_OK to the screen that opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(cases).getResultCode());
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void searchListsTheHitsAndAHitBindsIntoMyCases() {
		signInAsLiHua();
		host.start(MainActivity.class);
		openMyCases();
		// A new account starts with the no-data layout.
		host.waitFor(() -> shown(R.id.no_data_rl));
		click(R.id.iv_plus);
		search("");
		assertEquals("请输入病历号", toast());
		// "0240" hits both seed numbers; in BJ20240002 it first occurs at index 3, so the
		// highlight spans 3 to 7.
		search("0240");
		ListView hits = list(R.id.lv_doctor_list, 2);
		TextView no = hits.getChildAt(1).findViewById(R.id.tv_medicalno);
		assertEquals("BJ20240002", no.getText().toString());
		Spanned s = (Spanned) no.getText();
		ForegroundColorSpan hl = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
		assertEquals(3, s.getSpanStart(hl));
		assertEquals(7, s.getSpanEnd(hl));

		tapRow(R.id.lv_doctor_list, 0);
		assertTrue(host.top() instanceof BindCasenfoActivity);
		assertEquals("BJ20240001", text(R.id.et_mMedicalno));
		assertEquals("北京第一人民医院", text(R.id.et_hosptail_name));
		assertEquals("2024-03-01", text(R.id.tv_case_create_time));
		// A hit's number is fixed; only a new record's number can be typed.
		assertFalse(view(R.id.et_mMedicalno).isEnabled());
		click(R.id.btn_bind);
		host.waitFor(() -> host.top() instanceof MyCaseActivity);
		assertFalse(shown(R.id.no_data_rl));
		assertEquals("BJ20240001", text(R.id.tv_medicalno));
		assertEquals("BJ20240001", serverCases().get(0).getMedicalno());
		// a search shows the bound case's bind time as my cases do
		String bound = serverCases().get(0).getBindtime();
		messages.clear();
		// Searches directly with the seed name and the bound number to read the bind time the
		// search returns.
		NetTool.getInstance().SearchcaseInfo(MyApplication.getInstance().accountID, "李华", "BJ20240001", handler, context);
		host.follow();
		assertEquals(bound, ((List<CaseInfo>) messages.get(0).obj).get(0).getBindtime());

		// the same record again: the server refuses it
		click(R.id.iv_plus);
		// Binding the same record again must be refused and leave one case on the server.
		search("BJ20240001");
		tapRow(R.id.lv_doctor_list, 0);
		click(R.id.btn_bind);
		host.waitFor(() -> "该病历已绑定".equals(toast()));
		assertTrue(host.top() instanceof BindCasenfoActivity);
		assertEquals(1, serverCases().size());
	}

	@Test
	public void aNewCaseIsBoundThroughProvinceCityAndHospital() throws Exception {
		signIn();
		// the app's start stores the provinces and cities the hospital picker lists
		startAndSkip();
		openMyCases();
		click(R.id.iv_plus);
		// ZZ900 matches no seed record, so the no-found image and the reload button show.
		search("ZZ900");
		assertEquals(R.drawable.no_found, shadowOf(((ImageView) view(R.id.iv_no_found)).getDrawable()).getCreatedFromResId());
		assertTrue(shown(R.id.iv_no_found));
		// the hospital is tapped before the screen has read the static data
		try (AutoCloseable held = hold()) {
			// While held, the app's background tasks wait in a queue, so this screen opens before
			// it reads the static data; closing the handle runs them.
			click(R.id.tv_reload_sure);
			// The searched number is carried into the new bind screen.
			assertEquals("ZZ900", text(R.id.et_mMedicalno));

			type(R.id.et_mMedicalno, "");
			// The checks run in order: number, hospital, name, gender, birthday, then creation
			// time, and each missing field shows its own toast.
			assertEquals("请输入病历号码", bindToast());
			type(R.id.et_mMedicalno, "ZZ900");
			assertEquals("请选择医院", bindToast());
			click(R.id.et_hosptail_name);
		}
		assertEquals("选择省份", text(R.id.tv_title));
		tapRow(R.id.province_listview, 2);
		assertEquals("选择城市", text(R.id.tv_title));
		tapRow(R.id.province_listview, 1);
		host.run(500);
		// idle waits for the hospital request, so the unchanged title checked next is final.
		idle();
		assertEquals("选择城市", text(R.id.tv_title)); // 深圳市 has no hospitals
		click(R.id.bt_back);
		// The first province and the first city lead to the hospital list, where row 1 is picked.
		tapRow(R.id.province_listview, 0);
		tapRow(R.id.province_listview, 0);
		host.waitFor(() -> text(R.id.tv_title).equals("选择医院"));
		tapRow(R.id.province_listview, 1);
		assertTrue(host.top() instanceof BindCasenfoActivity);
		assertEquals("北京东城中心医院", text(R.id.et_hosptail_name));
		assertEquals("请输入姓名", bindToast());
		type(R.id.et_name_display, "张三");
		assertEquals("请选择性别", bindToast());
		pick(R.id.tv_activity_create_new_task_gender_selected, 0);
		assertEquals("请选择生日", bindToast());
		// Month 0 is January, so the birthday is stored as 1980-01-02; the later month 4 gives
		// 2024-05-06.
		date(R.id.tv_activity_create_new_task_birthday_selected, 1980, 0, 2);
		assertEquals("请选择病历创建时间", bindToast());
		date(R.id.tv_case_create_time, 2024, 4, 6);
		click(R.id.btn_bind);
		host.waitFor(() -> host.top() instanceof MyCaseActivity);

		assertEquals("ZZ900", text(R.id.tv_medicalno));
		assertEquals("张三", text(R.id.tv_name));
		assertEquals("男", text(R.id.tv_sex));
		assertEquals("北京东城中心医院", text(R.id.tv_hopstailname));
		CaseInfo c = serverCases().get(0);
		assertEquals("ZZ900", c.getMedicalno());
		assertEquals("1980-01-02", c.getBirthday());
		assertEquals("2024-05-06", c.getAddtime());
		// The hospital at row 1 has id 2 on the server.
		assertEquals("2", c.getHospitalid());
	}

	@Test
	public void aCaseBoundFromCreateTaskFillsItsCaseField() {
		signInAsLiHua();
		host.start(MainActivity.class);
		// rl2 opens the tab whose plus button starts task creation.
		click(R.id.rl2);
		click(R.id.iv_plus);
		assertTrue(host.top() instanceof CreateTaskActivity);
		click(R.id.iv_add_case);
		// BJ2024 matches both seed records, and row 1 is the second of them.
		search("BJ2024");
		tapRow(R.id.lv_doctor_list, 1);
		click(R.id.btn_bind);
		host.waitFor(() -> host.top() instanceof CreateTaskActivity);
		// A bind started from here returns to the task screen with the case fields filled.
		assertEquals("BJ20240002", text(R.id.et_mMedicalno));
		assertEquals("李华", text(R.id.et_name_display));
		assertEquals("北京东城中心医院", text(R.id.tv_hosptail_name));
		assertEquals("BJ20240002", serverCases().get(0).getMedicalno());
	}
}
