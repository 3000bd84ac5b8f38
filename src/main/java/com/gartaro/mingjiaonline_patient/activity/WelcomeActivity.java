/*
 * Guide screen with an enter button. The button stores the current version name under
 * locationVersion, then opens MainActivity when both a saved username and a saved password exist,
 * otherwise LoginActivity. It then finishes itself, so pressing back does not return to the guide.
 */
package com.gartaro.mingjiaonline_patient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;

/**
 * 新版本首次启动的引导页
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 记录已看过本版本引导，之后同启动页：有账号密码进首页，否则登录
				SharedPreferencesUtil.setShareString("locationVersion",
						CommonUtils.getVersionName(WelcomeActivity.this), WelcomeActivity.this);
				String username = SharedPreferencesUtil.getShareString("username", WelcomeActivity.this);
				String password = SharedPreferencesUtil.getShareString("password", WelcomeActivity.this);
				// An empty password, as CommonUtils.clearMyApplicationInfo leaves it on logout,
				// sends the user to login even though the username stays saved.
				Intent intent = new Intent(WelcomeActivity.this,
						!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)
								? MainActivity.class : LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
