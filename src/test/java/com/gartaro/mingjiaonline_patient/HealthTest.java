/*
 * Drives the health-record, consult, image-viewer and picture-picking screens end to end under
 * Robolectric. Host starts the activities the app asks for, and the server at Host.BASE answers
 * the app's requests. Every test except imageViewerRefusals signs in first, opens a tab or
 * activity, and fills its form through the base-class helpers. It then checks toasts, the top
 * activity, the tab WebView's URL and the HTML the server now returns for the account. The @Before
 * step writes picture files to DCIM, and picture(i) rebuilds their paths for the assertions. The
 * private helpers at the end wrap the repeated gestures: confirming a list dialog, tapping the
 * grid's plus cell, ticking pictures in the selector, long-pressing to save, confirming a delete
 * and handing a page's image link to the WebView client.
 */
package com.gartaro.mingjiaonline_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.Adapter.PatientChoosePicsGridAdapter;
import com.gartaro.mingjiaonline_patient.activity.CreateConsultActivity;
import com.gartaro.mingjiaonline_patient.activity.CreateHealthFilesActivity;
import com.gartaro.mingjiaonline_patient.activity.ImageDetailActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.PhotoViewActivity;
import com.gartaro.mingjiaonline_patient.activity.fragment.HealthFilesFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.MyDoctorFragment;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** Health records, consults, network images and picked pictures. */
@SuppressWarnings("unchecked")
public class HealthTest extends AppTest {

	@Before
	public void pictures() throws Exception {
		// The directory may not exist yet in a fresh Robolectric storage; without mkdirs the
		// copies below would fail on the missing parent folder.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		// Seven files, p1.png to p7.png, which is more than the largest picture cap of six.
		// REPLACE_EXISTING keeps a second run from failing on files already there.
		for (int i = 1; i <= 7; i++)
			Files.copy(Paths.get("stubs/server/ad.png"), new File(dcim, "p" + i + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void createHealthRecordWithPictures() throws Exception {
		signIn();
		// Opens MainActivity on the health-files tab and returns that fragment, whose plus button
		// starts the record editor.
		Fragment tab = tab(R.id.rl3, HealthFilesFragment.class);
		tab.getView().findViewById(R.id.iv_plus).performClick();
		// The click only records a started intent; follow() turns it into the
		// CreateHealthFilesActivity asserted next.
		host.follow();
		assertTrue(host.top() instanceof CreateHealthFilesActivity);
		click(R.id.rl_document_type_selector);
		// Item 0 of the single-choice type list; the server page later lists the record under that
		// type's label.
		pick(0);
		type(R.id.patient_desc_edit, "血常规复查");
		// Ticks the first two pictures, so the viewer opened from the saved record shows 1/2.
		select(0, 2);
		click(R.id.btn_sure);
		// The upload runs on the app's threads, so this polls without moving the clock until
		// toast() reports success.
		host.waitFor(() -> "创建成功!".equals(toast()));
		// Then 1.3 s of looper time pass, after which the editor is gone and MainActivity is back
		// on top.
		host.run(1300);
		assertTrue(host.top() instanceof MainActivity);
		// The tab's WebView was last given the page's refresh call for page 1.
		assertEquals("javascript:pulldownRefresh(1)", url(tab));
		// Reads the account's record page straight from the server to see what was stored.
		String page = get(NetConstant.getHealthFiles_url + MyApplication.getInstance().accountID);
		assertTrue(page.contains("门诊记录") && page.contains("血常规复查"));
		tapImageLink(tab, page);
		assertTrue(host.top() instanceof PhotoViewActivity);
		assertEquals("1/2", text(R.id.indicator));
		// The delete button is hidden for pictures of a saved record, unlike the picked ones in
		// browseAndDeletePickedPictures.
		assertEquals(View.GONE, view(R.id.btn_delete_pic).getVisibility());
	}

	@Test
	public void healthRecordChecks() throws Exception {
		signIn();
		host.start(CreateHealthFilesActivity.class);
		// Each click stops at the first missing field, in the order type, remark, pictures. One
		// field is filled between clicks to reach the next message.
		click(R.id.btn_sure);
		assertEquals("请选择一个类型", toast());
		click(R.id.rl_document_type_selector);
		pick(1);
		// Item 1 of the picker becomes the shown type.
		assertEquals("体检报告", text(R.id.tv_document_type_selected));
		click(R.id.btn_sure);
		assertEquals("请输入备注信息!", toast());
		type(R.id.patient_desc_edit, "年度体检");
		click(R.id.btn_sure);
		assertEquals("请上传至少一张图片!", toast());
		// Six picked pictures fill the grid, so the plus cell then refuses with the six-picture
		// message.
		select(0, 6);
		plus();
		assertEquals("最多只能上传6张图片", toast());
		// a refused record gives the button back
		MyApplication.getInstance().accountID = "0";
		// With account "0" the server refuses the record. While the hold is open the button stays
		// disabled; after it closes, the refusal enables it again without leaving the editor.
		try (AutoCloseable held = hold()) {
			click(R.id.btn_sure);
			assertFalse(view(R.id.btn_sure).isClickable());
		}
		host.waitFor(() -> view(R.id.btn_sure).isClickable());
		assertTrue(host.top() instanceof CreateHealthFilesActivity);
		// so does an upload that takes longer than 20 s
		try (AutoCloseable held = hold()) {
			click(R.id.btn_sure);
			// Twenty seconds of looper time, in 100 ms steps while the hold is open, let the app's
			// timeout fire, show its toast and re-enable the button.
			host.run(20000);
			assertEquals("请求超时,请稍后重试...", toast());
			assertTrue(view(R.id.btn_sure).isClickable());
		}
	}

	@Test
	public void createConsultWithPictures() throws Exception {
		signIn();
		String id = MyApplication.getInstance().accountID;
		// a task with 张明 makes him one of the patient's doctors
		NetTool.getInstance().publishTask(id, "", "M1", "王五", "男", "1980-01-01", "1", "101", "101", "3", handler, context);
		Fragment tab = tab(R.id.rl4, MyDoctorFragment.class);
		tab.getView().findViewById(R.id.iv_plus).performClick();
		host.follow();
		assertTrue(host.top() instanceof CreateConsultActivity);
		// The age field arrives already filled with digits, so only name, gender and doctor are
		// set here.
		assertTrue(text(R.id.patient_age_edit).matches("\\d+"));
		type(R.id.patient_name_edit, "王五");
		click(R.id.rl_select_gender);
		pick(0);
		// The doctor list loads on the app's threads, so each poll clicks the selector again until
		// a dialog with the doctor-choice title is showing.
		host.waitFor(() -> {
			view(R.id.rl_select_hosp).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "选择咨询医生".equals(String.valueOf(shadowOf(d).getTitle()));
		});
		// Item 0 is the doctor that the task published above linked to the account.
		pick(0);
		assertEquals("张明", text(R.id.tv_doctor_name));
		type(R.id.patient_desc_edit, "胸闷两周&气短");
		// Ticks the third picture only.
		select(2, 3);
		click(R.id.btn_sure);
		// Sending the consult closes the editor and returns to MainActivity.
		host.waitFor(() -> host.top() instanceof MainActivity);
		String page = get(NetConstant.getConsultReply_url + id);
		// The greedy leading .* makes the match the last id="c…" in the page: with ids c3 and then
		// c7 the result is "7".
		String cid = page.replaceAll("(?s).*id=\"c(\\d+)\".*", "$1");
		// The doctors tab was told to refresh with that consult id.
		assertEquals("javascript:refresh(" + cid + ")", url(tab));
		// The & typed in the description comes back as &amp; in the HTML, so it reached the server
		// inside the text. The picture is shown through an http image link.
		assertTrue(page.contains("咨询 张明") && page.contains("胸闷两周&amp;气短") && page.contains("<img src=\"http"));
	}

	@Test
	public void consultChecks() {
		signIn();
		host.start(CreateConsultActivity.class);
		// The checks run in the order name, gender, age, doctor, and each click reports only the
		// first missing one.
		click(R.id.btn_sure);
		assertEquals("请输入姓名", toast());
		type(R.id.patient_name_edit, "王五");
		click(R.id.btn_sure);
		assertEquals("请选择性别", toast());
		click(R.id.rl_select_gender);
		pick(1);
		// The age field is prefilled, so it is cleared to reach the age message.
		type(R.id.patient_age_edit, "");
		click(R.id.btn_sure);
		assertEquals("请输入年龄", toast());
		type(R.id.patient_age_edit, "30");
		click(R.id.btn_sure);
		assertEquals("请选择咨询的医生", toast());
		// After idle(), this account's doctor list is empty, so the selector shows a toast instead
		// of a dialog.
		idle();
		click(R.id.rl_select_hosp);
		assertEquals("没有医生可供选择", toast());
		// Consults allow five pictures, one fewer than records.
		select(0, 5);
		plus();
		assertEquals("最多只能上传5张图片", toast());
		// With account "0" the doctor request fails as the editor starts, and the app reports it
		// by toast.
		MyApplication.getInstance().accountID = "0";
		host.start(CreateConsultActivity.class);
		host.waitFor(() -> "获取医生数据失败".equals(toast()));
	}

	@Test
	public void viewAndSaveANetworkImage() throws Exception {
		// Saving needs mounted external storage; imageViewerRefusals checks the removed case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signIn();
		String id = MyApplication.getInstance().accountID;
		// Cleared so that message 0 is the upload's reply.
		messages.clear();
		NetTool.getInstance().uploadMultiplePicPath(handler, Arrays.asList(picture(1)), context);
		host.waitFor(() -> !messages.isEmpty());
		// The upload's reply carries the list of server paths, passed straight into a new record
		// of type "2".
		NetTool.getInstance().addHealthRecord(id, "2", "体检单", (List<String>) messages.get(0).obj, handler, context);
		Fragment tab = tab(R.id.rl3, HealthFilesFragment.class);
		// The record page's first picture link opens the network image viewer.
		String link = tapImageLink(tab, get(NetConstant.getHealthFiles_url + id));
		assertTrue(host.top() instanceof ImageDetailActivity);
		// Saving is attempted only once the image has a drawable.
		loaded();
		save();
		// Named after the link's last path segment: a link ending in /files/a1.png is saved as
		// savePicPath/a1.png.
		File saved = new File(AppConstants.savePicPath, link.substring(link.lastIndexOf('/') + 1));
		// The save finishes off the main thread, so its toast is awaited before the file is
		// checked.
		host.waitFor(() -> String.valueOf(toast()).startsWith("文件保存在"));
		assertEquals("文件保存在" + new File(AppConstants.savePicPath).getAbsolutePath(), toast());
		assertTrue(saved.length() > 0);
		// A second save of the same file is refused as already existing.
		save();
		assertEquals("文件已存在", toast());
		View image = view(R.id.image);
		// A short tap in the middle, with no clock advance between down and up, closes the viewer.
		// After 500 ms MainActivity is on top.
		touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2, image.getHeight() / 2);
		touch(image, MotionEvent.ACTION_UP, image.getWidth() / 2, image.getHeight() / 2);
		host.run(500);
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void imageViewerRefusals() {
		// A file the server does not have gives the download-error toast.
		host.start(ImageDetailActivity.class, new Intent().putExtra("netimage_url", Host.BASE + "files/none.png"));
		host.waitFor(() -> "下载错误".equals(toast()));
		// With storage removed the image still loads from the network, but saving reports the card
		// unavailable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.start(ImageDetailActivity.class, new Intent().putExtra("netimage_url", Host.BASE + "files/ad.png"));
		loaded();
		save();
		assertEquals("sd卡不可用", toast());
	}

	@Test
	public void browseAndDeletePickedPictures() {
		signIn();
		Fragment tab = tab(R.id.rl3, HealthFilesFragment.class);
		tab.getView().findViewById(R.id.iv_plus).performClick();
		host.follow();
		// Three picked pictures give the grid four items, the last being the plus cell.
		select(0, 3);
		AdapterView<?> grid = view(R.id.choose_pics_grid);
		// Position 1 opens the pager on the second picture, 2/3.
		grid.performItemClick(null, 1, 1);
		host.follow();
		assertTrue(host.top() instanceof PhotoViewActivity);
		assertEquals("2/3", text(R.id.indicator));
		((ViewPager) view(R.id.pager)).setCurrentItem(2);
		assertEquals("3/3", text(R.id.indicator));
		// Deleting the last picture leaves the pager on the new last one, 2/2.
		delete();
		assertEquals("2/2", text(R.id.indicator));
		click(R.id.btn_back);
		grid = view(R.id.choose_pics_grid);
		// Two pictures plus the plus cell remain. Item 1 is picture 2, so picture 3 was the one
		// removed.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(picture(2), grid.getAdapter().getItem(1));
		// Opening the first picture and deleting twice empties the list; the pager closes and only
		// the plus cell remains.
		grid.performItemClick(null, 0, 0);
		host.follow();
		delete();
		delete();
		assertTrue(host.top() instanceof CreateHealthFilesActivity);
		assertEquals(1, ((AdapterView<?>) view(R.id.choose_pics_grid)).getAdapter().getCount());
		// opened on the second, moved to the first, then recreated: delete takes the first
		select(0, 3);
		((AdapterView<?>) view(R.id.choose_pics_grid)).performItemClick(null, 1, 1);
		host.follow();
		((ViewPager) view(R.id.pager)).setCurrentItem(0);
		host.top().recreate();
		host.follow();
		delete();
		// Of p1, p2 and p3 the first is gone, leaving p2 and p3 in the adapter's shared list.
		assertEquals(Arrays.asList(picture(2), picture(3)), PatientChoosePicsGridAdapter.getPicList());
	}

	// ---- helpers ----

	private <T extends Fragment> T tab(int rl, Class<T> cls) {
		// Starts MainActivity, switches to the tab behind the given row id and returns the first
		// attached fragment of the wanted class. The AssertionError names the class when none is
		// attached.
		MainActivity main = host.start(MainActivity.class);
		main.findViewById(rl).performClick();
		host.follow();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f)) return cls.cast(f);
		throw new AssertionError(cls);
	}

	/** Confirms item i in the latest picker. */
	private void pick(int i) {
		// Checks item i and confirms with the positive button, so the app reads the checked item
		// when the dialog is confirmed.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getListView().setItemChecked(i, true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.follow();
	}

	private static String picture(int i) {
		// The same path the @Before step wrote, which the grid's items are compared with.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "p" + i + ".png").getAbsolutePath();
	}

	private void plus() {
		AdapterView<?> grid = view(R.id.choose_pics_grid);
		// The plus cell is the grid's last item: with two pictures picked the count is 3 and
		// position 2 is clicked.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		host.follow();
	}

	/** Taps delete on the pager and confirms. */
	private void delete() {
		click(R.id.btn_delete_pic);
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails unless the confirmation is the delete-picture dialog.
		assertEquals("要删除这张照片吗?", ((TextView) d.findViewById(R.id.title)).getText().toString());
		d.findViewById(R.id.tv_sure).performClick();
		host.follow();
	}

	/** Long-presses the image and taps "保存图片". */
	private void save() {
		View image = view(R.id.image);
		// Down, then one second of looper time so the long-press timeout passes, then up at the
		// same point. This opens the menu dialog with the save item.
		touch(image, MotionEvent.ACTION_DOWN, 10, 10);
		host.run(1000);
		touch(image, MotionEvent.ACTION_UP, 10, 10);
		TextView item = ShadowDialog.getLatestDialog().findViewById(R.id.bt_delete_record);
		assertEquals("保存图片", item.getText().toString());
		item.performClick();
		host.follow();
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with metaState 0.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void loaded() {
		host.waitFor(() -> ((ImageView) view(R.id.image)).getDrawable() != null);
	}

	/** Taps the first picture link of the page, as the WebView hands it to the app; returns the link. */
	private String tapImageLink(Fragment tab, String page) {
		String link = page.replaceAll("(?s).*?<a href=\"(hospital://I/[^\"]+)\".*", "$1").replace("&amp;", "&");
		WebView web = tab.getView().findViewById(R.id.webview);
		// Calls the page's WebViewClient as the WebView would on a tap, so the app's own link
		// handling starts the viewer.
		web.getWebViewClient().shouldOverrideUrlLoading(web, link);
		host.follow();
		return link;
	}

	/** Taps the grid's plus cell and ticks the pictures from..to-1 in the selector. */
	private void select(int from, int to) {
		plus();
		assertTrue(host.top() instanceof MultiImageSelectorActivity);
		// The selector screen's root layout: child 0 is the picture list and child 1 the control
		// that confirms the ticks.
		ViewGroup root = (ViewGroup) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(0);
		// List positions from to to-1, so select(2, 3) ticks position 2 only.
		for (int i = from; i < to; i++) list.performItemClick(null, i, i);
		root.getChildAt(1).performClick();
		host.follow();
	}

	private static String url(Fragment f) {
		// The URL last loaded into the tab's WebView.
		return ((WebView) f.getView().findViewById(R.id.webview)).getUrl();
	}

	private static String get(String u) throws Exception {
		// The whole response body as UTF-8; try-with-resources closes the stream.
		try (InputStream in = new URL(u).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
