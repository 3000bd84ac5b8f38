/*
 * Helpers shared by screens, the main one being the loader for cached static data. getLocalDatas
 * reads three files saved under AppstartActivity.STATIC_DATA_SAVE_DIR, each holding a serialized
 * JSON string. It turns each file's data array into InfoDataBean trees through toBeans, and splits
 * the area entries into provinces and cities by pid.
 */
package com.gartaro.mingjiaonline_patient.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.activity.AppstartActivity;
import com.gartaro.mingjiaonline_patient.db.bean.InfoDataBean;
import com.gartaro.mingjiaonline_patient.db.bean.localDatas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class CommonUtils {

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isMobileNO(String mobiles) {
		// Matches a 1 followed by exactly ten digits: 12345678901 matches, 2345678901 does not; a
		// null argument throws.
		return mobiles.matches("^1\\d{10}$");
	}

	// 退出登录:清空密码(保留用户名)和内存中的账户信息
	public static void clearMyApplicationInfo(Context context) {
		SharedPreferencesUtil.setShareString("password", "", context);
		MyApplication app = MyApplication.getInstance();
		app.accountID = app.userName = app.trueName = app.tags = app.balance = app.gender = app.age = "";
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 is 5.0,
		// which gives 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// 读取本地保存的静态数据(地区,科室,专家级别)
	public static localDatas getLocalDatas(Context context) {
		localDatas datas = new localDatas();
		JSONArray area = readStaticData(context, "area");
		ArrayList<InfoDataBean> areas = toBeans(area);
		ArrayList<InfoDataBean> provinces = new ArrayList<InfoDataBean>();
		ArrayList<InfoDataBean> citys = new ArrayList<InfoDataBean>();
		for (int i = 0; i < areas.size(); i++) {
			// 省份的pid为"0",其余为市
			if ("0".equals(area.optJSONObject(i).optString("pid"))) {
				provinces.add(areas.get(i));
			} else {
				citys.add(areas.get(i));
			}
		}
		datas.setProvinces(provinces);
		datas.setCitys(citys);
		datas.setDepartments(toBeans(readStaticData(context, "department")));
		datas.setDoctorgroups(toBeans(readStaticData(context, "doctorgroup")));
		return datas;
	}

	// 文件内容为{"md5":..,"data":[..]},返回data,读取失败时为空数组
	private static JSONArray readStaticData(Context context, String name) {
		File file = new File(new File(context.getFilesDir(), AppstartActivity.STATIC_DATA_SAVE_DIR), name);
		// The file holds a Java-serialized String, not raw JSON text, so it must be read with
		// ObjectInputStream; any failure, including a missing file, yields an empty array.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
			JSONArray data = new JSONObject((String) ois.readObject()).optJSONArray("data");
			return data == null ? new JSONArray() : data;
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static ArrayList<InfoDataBean> toBeans(JSONArray array) {
		ArrayList<InfoDataBean> list = new ArrayList<InfoDataBean>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			InfoDataBean bean = new InfoDataBean();
			bean.setItemId(obj.optString("id"));
			bean.setItemName(obj.optString("name"));
			// 没有childs的为末级
			JSONArray childs = obj.optJSONArray("childs");
			if (childs != null) {
				// Recurses once per nested level, so the tree is as deep as the JSON.
				bean.setChilds(toBeans(childs));
			}
			list.add(bean);
		}
		return list;
	}
}
