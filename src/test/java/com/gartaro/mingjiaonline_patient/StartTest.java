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

import org.junit.Test;

/** J1 open the app, J2 first start of a new version. */
public class StartTest extends AppTest {

	@Test
	public void firstStartShowsTheAdThenTheGuideThenLogin() {
		host.start(AppstartActivity.class, new Intent(Intent.ACTION_MAIN));
		host.waitFor(() -> view(R.id.iv_ad).getVisibility() == View.VISIBLE);
		host.waitFor(this::staticDataSaved);
		host.run(7000);
		assertTrue(host.top() instanceof WelcomeActivity);
		click(R.id.btn_enter);
		assertTrue(host.top() instanceof LoginActivity);
		assertEquals(CommonUtils.getVersionName(context), SharedPreferencesUtil.getShareString("locationVersion", context));
	}

	@Test
	public void skipWithASavedAccountGoesToTheShell() {
		signIn();
		startAndSkip();
		assertTrue(host.top() instanceof MainActivity);
	}
}
