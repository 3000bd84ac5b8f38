/*
 * Drives the account screens the way a user would, against the stub server. Each test types into
 * fields and clicks, then waits on the host for a toast or a new top activity before asserting.
 * Results are checked in three places: the "config" preferences, the local account table read by
 * local, and a fresh login request made by server. Every account comes from newMobile, so each
 * test starts with a number the server has not seen, and registerAccount or signIn set up the
 * preconditions without going through the screens.
 */
package com.gartaro.mingjiaonline_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;

import com.gartaro.mingjiaonline_patient.activity.FindPasswordActivity;
import com.gartaro.mingjiaonline_patient.activity.GetValidateCodeActivity;
import com.gartaro.mingjiaonline_patient.activity.LoginActivity;
import com.gartaro.mingjiaonline_patient.activity.MainActivity;
import com.gartaro.mingjiaonline_patient.activity.ModifyPassWordActivity;
import com.gartaro.mingjiaonline_patient.activity.ModifyTrueNameActvity;
import com.gartaro.mingjiaonline_patient.activity.MyInfoActivity;
import com.gartaro.mingjiaonline_patient.activity.RegisterActivity;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.net.HttpUtil;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Log in, register, reset and change the password, the profile, log out. */
public class AccountTest extends AppTest {

	/** The account as the server answers a login with it, or null when it refuses. */
	private static JSONObject server(String mobile, String password) throws Exception {
		// Sends the login request straight through HttpUtil, bypassing the screens, so it shows
		// what the server accepts right now; after a password change, the old password yields
		// null.
		JSONObject r = new JSONObject(HttpUtil.questDataAsString(NetConstant.LOGIN_URL,
				"&username=" + mobile + "&password=" + password));
		return r.getString("code").equals("0") ? r.getJSONObject("data") : null;
	}

	private AccountInfo local(String mobile) {
		// Reads the locally stored account for that mobile from the app's database singleton.
		return AccountInfoDbHelper.getInstance().getAccountInfo(mobile, context);
	}

	/** A user taps the field before typing: it takes the focus. */
	@Override
	protected void type(int id, String text) {
		// This override applies to every type call in this class, including those inside login and
		// sendCode; the base type only sets the text.
		shadowOf(host.top()).setCurrentFocus(view(id));
		super.type(id, text);
	}

	/** A table of the stub server's data. */
	@SuppressWarnings("unchecked")
	private static List<JSONObject> table(String name) throws Exception {
		// T is a private static map from table name to rows; the birthday test removes rows from
		// the returned list to make the server refuse the next edit.
		Field f = StubServer.class.getDeclaredField("T");
		f.setAccessible(true);
		return ((Map<String, List<JSONObject>>) f.get(null)).get(name);
	}

	private void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// follow lets the work queued by the click run before the caller asserts.
		host.follow();
	}

	private void login(String mobile, String password) {
		type(R.id.login_user_edit, mobile);
		type(R.id.login_passwd_edit, password);
		// Does not wait: callers wait for the toast or the screen that the server's reply brings.
		click(R.id.login_login_btn);
	}

	/** On the code screen: sends a code for the mobile and types it in; returns the code. */
	private String sendCode(String mobile) {
		type(R.id.login_user_edit, mobile);
		click(R.id.sms_send);
		// The stub server's code arrives in the toast text, and stripping every non-digit keeps
		// it, so the toast must carry no other digits.
		host.waitFor(() -> toast() != null && toast().startsWith("验证码已发送"));
		String code = toast().replaceAll("\\D", "");
		type(R.id.rgs_sms_edit, code);
		return code;
	}

	private void settingsRow(int id) {
		host.start(MainActivity.class);
		// rl5 opens the settings tab, and id then picks one of its rows.
		click(R.id.rl5);
		click(id);
	}

	@Test
	public void logInOpensTheShellAndStoresTheAccount() throws Exception {
		String mobile = newMobile();
		// Registered directly through NetTool, so the reply goes to the base class handler rather
		// than to a screen.
		NetTool.getInstance().registerAccount(mobile, "123456", handler);
		host.start(LoginActivity.class);
		login(mobile, "123456");
		host.waitFor(() -> host.top() instanceof MainActivity);
		// A successful login stores the typed credentials and a local account whose patientid
		// matches the server's.
		assertEquals(mobile, SharedPreferencesUtil.getShareString("username", context));
		assertEquals("123456", SharedPreferencesUtil.getShareString("password", context));
		assertEquals(server(mobile, "123456").getString("patientid"), local(mobile).getPatientid());
	}

	@Test
	public void logInRefusesAnEmptyFieldAndAWrongPassword() {
		String mobile = newMobile();
		NetTool.getInstance().registerAccount(mobile, "123456", handler);
		host.start(LoginActivity.class);
		// A password of one space is refused locally with no request, so that toast is asserted
		// without waiting; the wrong password needs the server's reply.
		login(mobile, " ");
		assertEquals("账号密码不能为空", toast());
		login(mobile, "654321");
		host.waitFor(() -> "密码错误".equals(toast()));
		assertTrue(host.top() instanceof LoginActivity);
	}

	@Test
	public void registerWithAnSmsCodeThenLogIn() throws Exception {
		String mobile = newMobile();
		host.start(LoginActivity.class);
		click(R.id.register_btn);
		assertEquals("注册", text(R.id.tv_titile));
		sendCode(mobile);
		// Right after a code is sent, the send button shows its countdown, here at 100.
		assertEquals("重发(100)", text(R.id.sms_send));
		click(R.id.btn_register_sure);
		host.waitFor(() -> host.top() instanceof RegisterActivity);
		// The mobile is carried over from the code screen and cannot be edited there.
		assertEquals(mobile, text(R.id.login_user_edit));
		assertFalse(view(R.id.login_user_edit).isEnabled());
		type(R.id.password_edit, "abc123");
		type(R.id.password_edit_again, "abc123");
		click(R.id.btn_register_sure);
		host.waitFor(() -> "注册成功！请返回登录".equals(toast()));
		// Lets 1200 ms of host time pass, enough for the return to the login screen that follows
		// the success toast.
		host.run(1200);
		assertTrue(host.top() instanceof LoginActivity);
		login(mobile, "abc123");
		host.waitFor(() -> host.top() instanceof MainActivity);
	}

	@Test
	public void registerChecksTheNumberTheCodeAndThePasswords() {
		host.start(LoginActivity.class);
		click(R.id.register_btn);
		// Ten digits fail the local format check before any request; 13800138000 already exists in
		// the stub server's data, so the server refuses it.
		type(R.id.login_user_edit, "1380013800");
		click(R.id.sms_send);
		assertEquals("请输入正确的电话号码!", toast());
		type(R.id.login_user_edit, "13800138000");
		click(R.id.sms_send);
		host.waitFor(() -> "该手机号已注册".equals(toast()));
		String code = sendCode(newMobile());
		// Picks a code sure to differ from the real one: 000001 when the real code happens to be
		// 000000.
		type(R.id.rgs_sms_edit, code.equals("000000") ? "000001" : "000000");
		click(R.id.btn_register_sure);
		host.waitFor(() -> "验证码错误".equals(toast()));
		// A wrong code keeps the user on the code screen.
		assertTrue(host.top() instanceof GetValidateCodeActivity);
		type(R.id.rgs_sms_edit, code);
		click(R.id.btn_register_sure);
		host.waitFor(() -> host.top() instanceof RegisterActivity);
		type(R.id.password_edit, "abc123");
		type(R.id.password_edit_again, "abc124");
		click(R.id.btn_register_sure);
		assertEquals("两次密码输入不一致", toast());
	}

	@Test
	public void resetAForgottenPassword() throws Exception {
		String mobile = newMobile();
		NetTool.getInstance().registerAccount(mobile, "123456", handler);
		host.start(LoginActivity.class);
		click(R.id.find_password_btn);
		assertEquals("找回密码", text(R.id.tv_titile));
		sendCode(mobile);
		click(R.id.btn_register_sure);
		host.waitFor(() -> host.top() instanceof FindPasswordActivity);
		assertEquals(mobile, text(R.id.login_user_edit));
		type(R.id.password_edit, "newpw1");
		type(R.id.password_edit_again, "newpw2");
		click(R.id.btn_reset_password);
		// The mismatch is caught locally, so the toast is checked without waiting.
		assertEquals("两次输入密码不一致", toast());
		type(R.id.password_edit_again, "newpw1");
		click(R.id.btn_reset_password);
		host.waitFor(() -> "密码重置完成,请重新登录".equals(toast()));
		// 2000 ms of host time covers the delay before the login screen returns.
		host.run(2000);
		assertTrue(host.top() instanceof LoginActivity);
		// The old password is refused and the new one is accepted, which proves the server made
		// the change.
		login(mobile, "123456");
		host.waitFor(() -> "密码错误".equals(toast()));
		login(mobile, "newpw1");
		host.waitFor(() -> host.top() instanceof MainActivity);
	}

	@Test
	public void changePasswordThenLogInAgain() throws Exception {
		String mobile = signIn();
		settingsRow(R.id.rl_my_account);
		assertTrue(host.top() instanceof ModifyPassWordActivity);
		type(R.id.edt_info, "111111");
		type(R.id.edt_info2, "222222");
		type(R.id.edt_info3, "222222");
		click(R.id.tv_right);
		// The server checks the old password; the two new entries already match.
		host.waitFor(() -> "旧密码错误".equals(toast()));
		type(R.id.edt_info, "123456");
		click(R.id.tv_right);
		// The success message comes in a dialog that uses the tv_content and tv_confirm ids, so
		// the wait ends once such a dialog is the latest.
		host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null);
		assertEquals("密码修改成功,请重新登录", Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
		host.follow();
		assertTrue(host.top() instanceof LoginActivity);
		// Confirming clears the saved password, while the server keeps the new one.
		assertEquals("", SharedPreferencesUtil.getShareString("password", context));
		assertEquals(null, server(mobile, "123456"));
		assertEquals(mobile, server(mobile, "222222").getString("mobile"));
	}

	@Test
	public void profileShowsAndSavesNameAddressGenderAndBirthday() throws Exception {
		String mobile = signIn();
		settingsRow(R.id.rl_my_info);
		assertTrue(host.top() instanceof MyInfoActivity);
		assertEquals("个人信息", text(R.id.tv_titile));
		// A fresh account shows the placeholders, its mobile, and the birthday default 1990-01-01.
		assertEquals("未设置", text(R.id.tv_my_truename));
		assertEquals(mobile, text(R.id.tv_my_phone));
		assertEquals("请选择性别", text(R.id.tv_gender_selected));
		assertEquals("1990-01-01", text(R.id.tv_birthday_selected));
		assertEquals("请输入您的地址", text(R.id.tv_address));

		click(R.id.rl_truename);
		assertEquals("修改姓名", text(R.id.tv_titile));
		type(R.id.edt_info, "张三");
		click(R.id.tv_right);
		host.waitFor(() -> "修改成功".equals(toast()));
		// 500 ms lets the editor close and the profile screen show the new value.
		host.run(500);
		assertEquals("张三", text(R.id.tv_my_truename));

		click(R.id.rl_address);
		assertEquals("修改地址", text(R.id.tv_titile));
		type(R.id.edt_info, "北京市海淀区");
		// The previous save left a toast with the same text; without the reset, the wait below
		// would pass at once.
		ShadowToast.reset();
		click(R.id.tv_right);
		host.waitFor(() -> "修改成功".equals(toast()));
		host.run(500);
		assertEquals("北京市海淀区", text(R.id.tv_address));

		// The age is read before the sex changes, to prove that saving the sex leaves it
		// untouched.
		int age = local(mobile).getAge();
		click(R.id.rl_gender_selector);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Checking item 0 picks the first gender before the dialog is confirmed.
		picker.getListView().setItemChecked(0, true);
		confirm(picker);
		assertEquals("男", text(R.id.tv_gender_selected));
		host.waitFor(() -> "男".equals(local(mobile).getSex()));
		assertEquals(age, local(mobile).getAge());

		click(R.id.rl_birthday_selector);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 4 is May; the screen shows 1985-5-6 unpadded
		// while the server stores 1985-05-06.
		date.updateDate(1985, 4, 6);
		confirm(date);
		assertEquals("1985-5-6", text(R.id.tv_birthday_selected));
		host.waitFor(() -> "1985-5-6".equals(local(mobile).getBirthday()));

		AccountInfo a = local(mobile);
		assertEquals("张三", a.getTruename());
		assertEquals("北京市海淀区", a.getAddress());
		JSONObject s = server(mobile, "123456");
		assertEquals("张三", s.getString("truename"));
		assertEquals("北京市海淀区", s.getString("address"));
		// No area was picked, so the server keeps areaid empty.
		assertEquals("", s.getString("areaid"));
		assertEquals("男", s.getString("sex"));
		assertEquals("1985-05-06", s.getString("birthday"));
		// Back returns to a screen whose tv_truename shows the saved name.
		click(R.id.bt_back);
		assertEquals("张三", text(R.id.tv_truename));
	}

	/** An account without a birthday (the server's 0000-00-00) can set one; a refused change is undone. */
	@Test
	public void birthdaySetFirstLeavesTheSexUnset() throws Exception {
		String mobile = signIn();
		// Sets the server's birthday to 0000-00-00, then signs in again so that the local copy
		// picks it up.
		NetTool.getInstance().editUserInfo(local(mobile).getPatientid(), mobile, "", "", "0000-00-00", "", "", handler);
		signIn(mobile, "123456");
		host.start(MyInfoActivity.class);
		assertEquals("请选择出生年月", text(R.id.tv_birthday_selected));
		click(R.id.rl_birthday_selector);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1985, 4, 6);
		confirm(date);
		host.waitFor(() -> "1985-5-6".equals(local(mobile).getBirthday()));
		// Only the birthday was sent, so the local sex stays null.
		assertEquals(null, local(mobile).getSex());

		// With the patient rows deleted, the server refuses the gender edit, and the label must
		// fall back to its prompt.
		table("patients").removeIf(p -> p.optString("mobile").equals(mobile));
		click(R.id.rl_gender_selector);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		picker.getListView().setItemChecked(0, true);
		confirm(picker);
		host.waitFor(() -> "请选择性别".equals(text(R.id.tv_gender_selected)));
	}

	@Test
	public void profileEditRefusesAnEmptyNameOrAddress() {
		signIn();
		host.start(MyInfoActivity.class);
		click(R.id.rl_truename);
		click(R.id.tv_right);
		// Empty fields are refused locally, so these toasts need no wait.
		assertEquals("请输入姓名", toast());
		click(R.id.bt_back);
		click(R.id.rl_address);
		click(R.id.tv_right);
		assertEquals("请输入地址", toast());
		// The name and the address rows open the same editor activity, which is still open after
		// the refusal.
		assertTrue(host.top() instanceof ModifyTrueNameActvity);
	}

	@Test
	public void logOutRemovesTheDeviceAndOpensLogin() throws Exception {
		signIn();
		// The test first waits until the device table holds a row for this account, so that the
		// removal checked after logout means something.
		String patientid = MyApplication.getInstance().accountID;
		List<JSONObject> devices = table("devices");
		host.start(MainActivity.class);
		click(R.id.rl5);
		host.waitFor(() -> devices.stream().anyMatch(d -> d.optString("patientid").equals(patientid)));
		click(R.id.rl_logout);
		// A progress dialog shows while the device is removed.
		assertEquals("正在退出登录...", Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
		host.waitFor(() -> devices.stream().noneMatch(d -> d.optString("patientid").equals(patientid)));
		host.run(2000);
		assertTrue(host.top() instanceof LoginActivity);
		assertEquals("", SharedPreferencesUtil.getShareString("password", context));
		// Relaunching from the launcher lands on login again, because no password is saved any
		// more.
		startAndSkip();
		assertTrue(host.top() instanceof LoginActivity);
	}
}
