/*
 * Calls NetTool directly with the base test's handler and reads what it posts to messages after
 * follow(), indexed in call order. It covers login, both refused and accepted, and the md5-keyed
 * static-data request.
 */
package com.gartaro.mingjiaonline_patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.net.NetTool;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Iterator;

/** NetTool as the app calls it, against the stub server: login and the static data. */
public class NetToolTest extends AppTest {

	@Test
	public void loginStoresTheAccountOrReportsTheRefusal() {
		String mobile = newMobile();
		NetTool.getInstance().registerAccount(mobile, "123456", handler);
		NetTool.getInstance().loginByHttp(mobile, "654321", handler, context);
		NetTool.getInstance().loginByHttp(mobile, "123456", handler, context);
		host.follow();
		// Message 0 is the registration's. Message 1, for the wrong password, has what 12 and the
		// refusal text; message 2, for the right one, has what 4.
		assertEquals(12, messages.get(1).what);
		assertEquals("密码错误", messages.get(1).obj);
		assertEquals(4, messages.get(2).what);
		// A successful login stores the account locally with its password and sets the app's
		// current accountID.
		AccountInfo a = AccountInfoDbHelper.getInstance().getAccountInfo(mobile, context);
		assertFalse(a.getPatientid().isEmpty());
		assertEquals(a.getPatientid(), MyApplication.getInstance().accountID);
		assertEquals("123456", a.getPassword());
		// a password with &, = and + arrives whole
		mobile = newMobile();
		NetTool.getInstance().registerAccount(mobile, "a&b=c+d", handler);
		NetTool.getInstance().loginByHttp(mobile, "a&b=c+d", handler, context);
		host.follow();
		// Messages 3 and 4 are the second registration and its login.
		assertEquals(4, messages.get(4).what);
	}

	@Test
	public void staticDataComesOnlyForTheCategoriesWhoseMd5Differs() throws Exception {
		// Empty md5 values ask for every category.
		NetTool.getInstance().obtainStaticData(handler, "", "", "", "", "", "", "");
		host.follow();
		String md5 = ((JSONObject) messages.get(0).obj).getJSONObject("area").getString("md5");
		// Only the first argument carries the area md5 from the first reply. Area then comes back
		// with an empty data string and the other six categories with data, seven keys in all.
		NetTool.getInstance().obtainStaticData(handler, md5, "", "", "", "", "", "");
		host.follow();
		JSONObject data = (JSONObject) messages.get(1).obj;
		assertEquals(100, messages.get(1).what);
		assertEquals("", data.getJSONObject("area").optString("data"));
		for (Iterator<String> it = data.keys(); it.hasNext(); ) {
			String k = it.next();
			assertTrue(k, k.equals("area") || data.getJSONObject(k).getJSONArray("data").length() > 0);
		}
		assertEquals(7, data.length());
	}
}
