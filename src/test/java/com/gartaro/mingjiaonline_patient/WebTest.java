/*
 * Drives the signed-in patient app through the AppTest host against the stub server. It covers the
 * update prompt, the APK download and install hand-off, the three web tabs, the about page rows
 * and the in-app browser. Tests act as the user would: they click views, feed link URLs straight
 * into a WebView's client, and follow the activities this starts. Each page is also fetched over
 * HTTP here, so expected links and titles come from the same HTML the app loads. The published
 * version is a static server setting, so restoreVersion sets it back to "1.0" after every test.
 */
package com.gartaro.mingjiaonline_patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.activity.AboutActivity;
import com.gartaro.mingjiaonline_patient.activity.ImageDetailActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.PhotoViewActivity;
import com.gartaro.mingjiaonline_patient.activity.WebViewActivity;
import com.gartaro.mingjiaonline_patient.activity.fragment.ConsultationFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.HealthFilesFragment;
import com.gartaro.mingjiaonline_patient.activity.fragment.MyDoctorFragment;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.net.NewAPKDownloader;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.view.ActionSheetDialog;
import com.gartaro.mingjiaonline_patient.view.ConfirmCancelAlertDialog;
import com.gartaro.mingjiaonline_patient.view.UpdateNoticcesDialog;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The update check and download, the web tabs, the about pages and the in-app browser. */
public class WebTest extends AppTest {
	private static final String PAGES = Host.BASE + "/mobile/patient_controller/";

	/**
	 * Runs after every test, including failed ones, so a "2.0" published by one test cannot show
	 * an update prompt in the next.
	 */
	@After
	public void restoreVersion() {
		StubServer.publishVersion("1.0");
	}

	@Test
	public void newerVersionOnStartIsDownloadedCheckedAndInstalled() throws Exception {
		// A version newer than the installed one makes the start-up check offer an update.
		StubServer.publishVersion("2.0");
		signIn();
		host.start(MainActivity.class);
		// The up-to-date test waits the same 3100 ms, so both tests look for the prompt at the
		// same point.
		host.run(3100);
		confirmUpdate();
		host.waitFor(() -> shown(UpdateNoticcesDialog.class) != null);
		// The download progress is notification 0; its RemoteViews are inflated here to read the
		// texts the user would see.
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		View nv = n.contentView.apply(context, null);
		assertEquals("100%", ((TextView) nv.findViewById(R.id.content_view_text1)).getText().toString());
		assertEquals("下载完成", ((TextView) nv.findViewById(R.id.content_view_text2)).getText().toString());
		// Fetching the file again by the name the installer intent points at and comparing bytes
		// shows the download is whole and unaltered.
		File apk = install();
		assertArrayEquals(get(Host.BASE + "apk/" + apk.getName()), Files.readAllBytes(apk.toPath()));
		// tapping the notification shows the prompt again
		shown(UpdateNoticcesDialog.class).dismiss();
		// Restarting MainActivity with the notification's saved intent stands in for the tap.
		host.start(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		assertNotNull(shown(UpdateNoticcesDialog.class));
		// a changed file is not installed
		Files.write(apk.toPath(), new byte[]{1, 2, 3});
		shown(UpdateNoticcesDialog.class).findViewById(R.id.btn_install).performClick();
		assertEquals("安装包校验失败,请重新下载", toast());
		// Only the install intent from earlier is there.
		assertEquals(1, host.outside.size());
	}

	@Test
	public void upToDateVersionShowsNothingOnStart() {
		signIn();
		host.start(MainActivity.class);
		host.run(3100);
		idle();
		assertNull(shown(ConfirmCancelAlertDialog.class));
	}

	@Test
	public void aboutChecksForAnUpdate() throws Exception {
		about();
		// The version row is the app name followed directly by the installed version name.
		assertEquals("爱加问诊" + CommonUtils.getVersionName(context), text(R.id.version));
		click(R.id.check_update_container);
		// With "1.0" still published, the first check finds nothing newer.
		host.waitFor(() -> "已经是最新版".equals(toast()));
		StubServer.publishVersion("2.0");
		click(R.id.check_update_container);
		confirmUpdate();
		host.waitFor(() -> shown(UpdateNoticcesDialog.class) != null);
		File apk = install();
		// the file already downloaded is offered at once
		shown(UpdateNoticcesDialog.class).dismiss();
		// Once a download exists, the confirmation at 116 leads straight to the install prompt,
		// with no wait and no new download.
		click(R.id.check_update_container);
		host.waitFor(() -> shown(ConfirmCancelAlertDialog.class) != null);
		shown(ConfirmCancelAlertDialog.class).findViewById(R.id.tv_sure).performClick();
		assertNotNull(shown(UpdateNoticcesDialog.class));
		Files.write(apk.toPath(), new byte[]{1, 2, 3});
		shown(UpdateNoticcesDialog.class).findViewById(R.id.btn_install).performClick();
		// This toast text differs from the start-up path's at 87, so the two paths are told apart.
		assertEquals("下载的安装包校验失败,请重试", toast());
	}

	@Test
	public void aDownloaderStartedAgainFinishesAgain() throws Exception {
		StubServer.publishVersion("2.0");
		NewAPKDownloader d = new NewAPKDownloader(Host.BASE + "apk/patient-2.0.apk", handler);
		// The same downloader runs twice. The count of messages with what 25 must reach 1 after
		// the first run and 2 after the second, so the second start has to post one of its own.
		// The copy into done keeps the lambda's variable effectively final.
		for (int i = 1; i <= 2; i++) {
			int done = i;
			d.downloadByNotification();
			host.waitFor(() -> messages.stream().filter(m -> m.what == 25).count() == done);
		}
	}

	@Test
	public void aboutRowsOpenTheirPages() throws Exception {
		about();
		String id = MyApplication.getInstance().accountID, common = Host.BASE + "/mobile/common_controller/";
		// Each row holds the view to click, the exact URL the browser must load, and the title of
		// the page at that URL.
		Object[][] rows = {
				{R.id.function_introduce_container, common + "webPages?client=patient&sourceid=&patientid=" + id + "&pageid=8", "功能介绍"},
				{R.id.privacy_container, common + "webPages?client=patient&sourceid=&patientid=" + id + "&pageid=9", "隐私政策"},
				{R.id.help_feedback_container, common + "help?client=patient&sourceid=" + id, "帮助"},
				{R.id.suggestion_container, common + "feedBack?client=patient&sourceid=" + id, "意见反馈"},
				{R.id.agreement_tv, Host.BASE + "/public/patientLicence.html", "用户协议"}};
		for (Object[] row : rows) {
			click((Integer) row[0]);
			assertEquals(row[1], web(host.top()).getUrl());
			assertEquals(row[2], title(page((String) row[1])));
			// Back must return to AboutActivity each time, or the next row's click would miss.
			click(R.id.mBackBtn);
			assertTrue(host.top() instanceof AboutActivity);
		}
	}

	@Test
	public void expertTabShowsTheReloadPanelOfflineAndOpensWLinks() throws Exception {
		signIn();
		// Going offline before the start makes the tab's first load fail, so the reload panel is
		// visible at once.
		online(false);
		MainActivity main = host.start(MainActivity.class);
		View tab = tab(main, ConsultationFragment.class).getView();
		View panel = tab.findViewById(R.id.rl_net_error_container);
		assertEquals(View.VISIBLE, panel.getVisibility());
		tab.findViewById(R.id.tv_reload_sure).performClick();
		// A reload while still offline keeps the panel up.
		assertEquals(View.VISIBLE, panel.getVisibility());
		online(true);
		tab.findViewById(R.id.tv_reload_sure).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		String url = PAGES + "index?&patientid=" + MyApplication.getInstance().accountID;
		WebView wv = web(tab);
		assertEquals(url, wv.getUrl());
		String w = link(page(url), "hospital://W/");
		open(wv, w);
		assertEquals(w.substring(13), web(host.top()).getUrl());
	}

	@Test
	public void healthTabHandlesImageWAndSLinks() throws Exception {
		signIn();
		String id = MyApplication.getInstance().accountID, img = Host.BASE + "files/ad.png";
		// Two records are seeded: one with two copies of the image, then one with a single copy.
		// The detail checks at 201 to 206 expect a single image.
		NetTool.getInstance().addHealthRecord(id, "2", "年度体检", Arrays.asList(img, img), handler, context);
		NetTool.getInstance().addHealthRecord(id, "1", "门诊复查", Arrays.asList(img), handler, context);
		MainActivity main = host.start(MainActivity.class);
		click(R.id.rl3);
		WebView wv = web(tab(main, HealthFilesFragment.class).getView());
		String url = PAGES + "healthList?&patientid=" + id, page = page(url);
		assertEquals(url, wv.getUrl());
		open(wv, link(page, "hospital://I/"));
		assertEquals(img, host.top().getIntent().getStringExtra("netimage_url"));
		back(ImageDetailActivity.class);
		open(wv, link(page, "hospital://I/1&"));
		assertArrayEquals(new String[]{img, img}, host.top().getIntent().getStringArrayExtra("image_urls"));
		assertEquals(1, host.top().getIntent().getIntExtra("image_index", 0));
		back(PhotoViewActivity.class);
		open(wv, link(page, "hospital://S/"));
		Dialog sheet = shown(ActionSheetDialog.class);
		assertEquals("只看体检报告", ((TextView) sheet.findViewById(R.id.bt_delete_record)).getText().toString());
		sheet.findViewById(R.id.bt_delete_record).performClick();
		// The sheet's button runs a javascript: URL in the tab, so that call is what getUrl
		// reports.
		assertEquals("javascript:pulldownRefresh(2)", wv.getUrl());
		// The label is checked on the sheet already held, so the second S link must relabel the
		// same dialog rather than show another.
		open(wv, "hospital://S/只看门诊记录@pulldownRefresh(1)");
		assertEquals("只看门诊记录", ((TextView) sheet.findViewById(R.id.bt_delete_record)).getText().toString());
		sheet.findViewById(R.id.bt_delete_record).performClick();
		assertEquals("javascript:pulldownRefresh(1)", wv.getUrl());
		// the newest record's details open in the browser; its B link refreshes the list
		String detail = link(page, "hospital://W/").substring(13), detailPage = page(detail);
		open(wv, "hospital://W/" + detail);
		WebView bv = web(host.top());
		assertEquals(detail, bv.getUrl());
		open(bv, link(detailPage, "hospital://I/"));
		assertArrayEquals(new String[]{img}, host.top().getIntent().getStringArrayExtra("image_urls"));
		back(PhotoViewActivity.class);
		// The B link closes the browser, and the tab's WebView then shows the refresh call with 1.
		open(bv, link(detailPage, "hospital://B/"));
		assertTrue(host.top() instanceof MainActivity);
		assertEquals("javascript:pulldownRefresh(1)", wv.getUrl());
	}

	@Test
	public void myDoctorTabToastsTLinks() throws Exception {
		signIn();
		String id = MyApplication.getInstance().accountID;
		// A consultation is created first so the reply page has an entry; "头痛三天" is then looked
		// for in its HTML.
		NetTool.getInstance().getCreateNewConsult(id, "李四", "30", "1", "头痛三天", "101", new ArrayList<String>(), handler, context);
		MainActivity main = host.start(MainActivity.class);
		click(R.id.rl4);
		WebView wv = web(tab(main, MyDoctorFragment.class).getView());
		String url = PAGES + "consultReply?&patientid=" + id, page = page(url);
		assertEquals(url, wv.getUrl());
		assertTrue(page.contains("头痛三天"));
		open(wv, link(page, "hospital://T/"));
		// A T link gives a toast instead of opening a page.
		assertEquals("医生尚未回复", toast());
	}

	@Test
	public void browserTitleHistoryOfflineReload() throws Exception {
		signIn();
		MainActivity main = host.start(MainActivity.class);
		WebView tv = web(tab(main, ConsultationFragment.class).getView());
		String intro = link(page(tv.getUrl()), "hospital://W/").substring(13), page = page(intro);
		open(tv, "hospital://W/" + intro);
		Activity b = host.top();
		WebView wv = web(b);
		// The page title is delivered to the chrome client directly, as the engine would deliver
		// it.
		wv.getWebChromeClient().onReceivedTitle(wv, title(page));
		assertEquals("功能介绍", text(R.id.website_tv));
		String privacy = link(page, "http");
		// Both pages are pushed into the history before the back key, so going back lands on the
		// intro.
		loaded(wv);
		open(wv, privacy);
		assertEquals(privacy, wv.getUrl());
		loaded(wv);
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(intro, wv.getUrl());
		// Opening a link while offline swaps the title bar text and the page for the reload panel.
		online(false);
		open(wv, privacy);
		assertEquals("无网络连接", text(R.id.website_tv));
		assertEquals(View.VISIBLE, view(R.id.rl_net_error_container).getVisibility());
		click(R.id.tv_reload_sure);
		assertEquals(View.VISIBLE, view(R.id.rl_net_error_container).getVisibility());
		online(true);
		click(R.id.tv_reload_sure);
		assertEquals(View.VISIBLE, wv.getVisibility());
		assertEquals(privacy, wv.getUrl());
		// This time the back key goes through dispatchKeyEvent as a full press, and follow lets
		// the activity change settle before top is checked.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.follow();
		assertTrue(host.top() instanceof MainActivity);
		// a title given by the opener stays
		host.start(WebViewActivity.class, new Intent().putExtra("open_url_data", intro).putExtra("titleName_data", "介绍"));
		wv = web(host.top());
		wv.getWebChromeClient().onReceivedTitle(wv, title(page));
		assertEquals("介绍", text(R.id.website_tv));
	}

	// ---- helpers ----

	private void about() {
		// Signs in and reaches the about page through the rl5 tab and its about row.
		signIn();
		host.start(MainActivity.class);
		click(R.id.rl5);
		click(R.id.rl_about_app);
		assertTrue(host.top() instanceof AboutActivity);
	}

	private void confirmUpdate() {
		// Waits for the confirmation dialog, checks its text, then confirms.
		host.waitFor(() -> shown(ConfirmCancelAlertDialog.class) != null);
		Dialog ask = shown(ConfirmCancelAlertDialog.class);
		assertEquals("检测到新版本!\n是否升级?", ((TextView) ask.findViewById(R.id.title)).getText().toString());
		ask.findViewById(R.id.tv_sure).performClick();
	}

	/** Taps the install button; returns the file handed to the system installer. */
	private File install() {
		// The count is taken before the click, so only the intent this click adds is read.
		int before = host.outside.size();
		shown(UpdateNoticcesDialog.class).findViewById(R.id.btn_install).performClick();
		host.follow();
		assertEquals(before + 1, host.outside.size());
		Intent in = host.outside.get(before);
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		assertEquals("application/vnd.android.package-archive", in.getType());
		return new File(in.getData().getPath());
	}

	/**
	 * Returns the first dialog of the class that is still showing, or null. The isShowing check
	 * skips any that have since been dismissed.
	 */
	private static <T extends Dialog> T shown(Class<T> cls) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (cls.isInstance(d) && d.isShowing()) return cls.cast(d);
		return null;
	}

	private void online(boolean on) {
		// A null active network is what makes the app see no connection.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Throws AssertionError rather than returning null when no fragment of the class exists.
	 */
	private static Fragment tab(MainActivity main, Class<? extends Fragment> cls) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f)) return f;
		throw new AssertionError("no " + cls);
	}

	private static WebView web(Object holder) {
		// The holder is an activity or a tab's root view; either way the WebView has id webview.
		return (WebView) (holder instanceof Activity ? ((Activity) holder).findViewById(R.id.webview) : ((View) holder).findViewById(R.id.webview));
	}

	/** A link tapped in the page: the WebView hands it to the client the app set. */
	private void open(WebView wv, String url) {
		// The client's return value is ignored. follow then lets any activity started by the link
		// come up.
		wv.getWebViewClient().shouldOverrideUrlLoading(wv, url);
		host.follow();
	}

	/** The engine keeps the page it has loaded in its history. */
	private static void loaded(WebView wv) {
		// The Tencent WebView wraps a system WebView, whose shadow keeps the history that the back
		// key reads.
		shadowOf((android.webkit.WebView) wv.getView()).pushEntryToHistory(wv.getUrl());
	}

	private void back(Class<? extends Activity> expected) {
		assertTrue(expected.isInstance(host.top()));
		host.top().onBackPressed();
		host.follow();
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 fails the test here, before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String page(String url) throws Exception {
		return new String(get(url), "UTF-8");
	}

	private static String title(String page) {
		// Non-greedy, so only the first title is taken; gives null when there is none.
		Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** The first link in the page that starts with the prefix, as the browser hands it on. */
	private static String link(String page, String prefix) {
		// Only double-quoted href values are found.
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
		while (m.find()) {
			// &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and not "<".
			String href = m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			if (href.startsWith(prefix)) return href;
		}
		throw new AssertionError("no " + prefix + " link in " + page);
	}
}
