/*
 * Tests that the app opens from its start screen and handles a new version's first start. The host
 * starts AppstartActivity and the test waits for the ad to show and the static data to be saved.
 * After that the screen moves to WelcomeActivity, and then on to login or, with a saved account,
 * to MainActivity. Two failures are also forced: a broken route URL and a missing ad picture. Each
 * is made through a system property or the stub server's seed, and each is restored in a finally
 * block so later tests see the normal values.
 */
package com.gartaro.mingjiaonline_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.gartaro.mingjiaonline_patient.activity.AppstartActivity;
import com.gartaro.mingjiaonline_patient.activity.LoginActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.WelcomeActivity;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** Opening the app, and the first start of a new version. */
public class StartTest extends AppTest {

	@Test
	public void firstStartShowsTheAdThenTheGuideThenLogin() {
		host.start(AppstartActivity.class, new Intent(Intent.ACTION_MAIN));
		host.waitFor(() -> view(R.id.iv_ad).getVisibility() == View.VISIBLE);
		// The test only lets time run on after the static data is saved, so the check on the saved
		// version below is not racing that write.
		host.waitFor(this::staticDataSaved);
		// Runs 7000 ms of app time so the start screen's timed step can move on to
		// WelcomeActivity.
		host.run(7000);
		assertTrue(host.top() instanceof WelcomeActivity);
		click(R.id.btn_enter);
		assertTrue(host.top() instanceof LoginActivity);
		// The first start records the current version name under "locationVersion".
		assertEquals(CommonUtils.getVersionName(context), SharedPreferencesUtil.getShareString("locationVersion", context));
	}

	/** The start screen still leaves when the route call fails or the ad's picture can't be loaded. */
	@Test
	public void startLeavesWithoutARouteOrAnAdPicture() throws Exception {
		String route = System.getProperty("route.url");
		// Turning route.php into none.php makes the route call fail. The finally block puts back
		// the exact old value, so later tests get the working route.
		System.setProperty("route.url", route.replace("route.php", "none.php"));
		try {
			startAndLeave();
		} finally {
			System.setProperty("route.url", route);
		}
		// seed is a private static field on StubServer, read here by reflection. The ad object is
		// changed in place, so the server now serves a picture name that cannot be loaded.
		Field seed = StubServer.class.getDeclaredField("seed");
		seed.setAccessible(true);
		JSONObject ad = ((JSONObject) seed.get(null)).getJSONObject("ad");
		String pic = ad.getString("pic");
		ad.put("pic", "none.png");
		try {
			startAndLeave();
		} finally {
			ad.put("pic", pic);
		}
	}

	private void startAndLeave() {
		host.start(AppstartActivity.class, new Intent(Intent.ACTION_MAIN));
		// Each poll runs 100 ms of app time before checking, so the start screen's delayed steps
		// get to fire while the test waits.
		host.waitFor(() -> {
			host.run(100);
			return host.top() instanceof WelcomeActivity;
		});
		// Finishes WelcomeActivity and settles, so the second startAndLeave call begins from a
		// fresh start screen.
		host.top().finish();
		host.follow();
	}

	@Test
	public void skipWithASavedAccountGoesToTheShell() {
		signIn();
		startAndSkip();
		assertTrue(host.top() instanceof MainActivity);
	}
}
