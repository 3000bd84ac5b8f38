/*
 * Wraps every server call the patient client makes and turns each JSON reply into a Handler
 * Message whose what code tells the screen which outcome occurred. Each method builds its request
 * in one of two ways: key=value text passed to HttpUtil.questDataAsString, or a multipart POST
 * sent through a fresh Apache DefaultHttpClient. The reply is read as a JSONObject whose "code" is
 * "0" or 0 on success, and the payload goes into msg.obj or a Bundle. A few calls also write
 * shared state: login fills MyApplication fields, SharedPreferences and the account table, and
 * later calls read accountID back from MyApplication. All I/O is blocking on the calling thread,
 * so callers run these methods off the main thread.
 */
package com.gartaro.mingjiaonline_patient.net;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.NetConstant;
import com.gartaro.mingjiaonline_patient.db.AccountInfoDbHelper;
import com.gartaro.mingjiaonline_patient.db.bean.AccountInfo;
import com.gartaro.mingjiaonline_patient.db.bean.CaseInfo;
import com.gartaro.mingjiaonline_patient.db.bean.ClinicResult;
import com.gartaro.mingjiaonline_patient.db.bean.DoctorInfo;
import com.gartaro.mingjiaonline_patient.db.bean.DotorIntroInfo;
import com.gartaro.mingjiaonline_patient.db.bean.InfoDataBean;
import com.gartaro.mingjiaonline_patient.db.bean.NoticeInfo;
import com.gartaro.mingjiaonline_patient.db.bean.PayBean;
import com.gartaro.mingjiaonline_patient.db.bean.PayLog;
import com.gartaro.mingjiaonline_patient.db.bean.Task;
import com.gartaro.mingjiaonline_patient.util.BusinessUtil;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;
import com.gartaro.mingjiaonline_patient.util.StringUtil;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetTool {
	private static final String TAG = "NetTool";
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static NetTool instance;

	private URL url = null;
	private HttpURLConnection httpUrlConnection = null;

	private NetTool() {

	}

	/**
	 * The method is synchronized, so two threads calling it for the first time at once still see
	 * one instance.
	 */
	public static synchronized NetTool getInstance() {
		if (null == instance) {
			instance = new NetTool();
		}
		return instance;
	}

	/**
	 * 将毫秒数格式化为“天/小时/分”的文字
	 *
	 * @param mss
	 * @return
	 */
	public static String formatDuring(long mss) {
		// Whole days first, then the remainder split into hours and minutes; seconds are dropped
		// by integer division. For 90061000 ms: days = 1, 90061000 % 86400000 = 3661000 gives 1
		// hour, 90061000 % 3600000 = 61000 gives 1 minute, so the result is "1天1小时1分". A negative
		// input gives negative parts, because Java's / and % truncate toward zero.
		long days = mss / 86400000L;
		long hours = mss % 86400000L / 3600000L;
		long minutes = mss % 3600000L / 60000L;
		return days + "天" + hours + "小时" + minutes + "分";
	}

	/**
	 * 参数值做URL编码, 值中的&、=、+原样到达服务器。编码过的参数拼在地址后, questDataAsString的params传""
	 */
	private static String encode(String value) {
		try {
			// String.valueOf turns a null argument into the four letters "null", so a null value
			// reaches the server as that text, not as an empty field.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so in practice this branch is never taken;
			// if it were, the raw, unencoded value would be returned.
			return value;
		}
	}

	/**
	 *
	 * <p>
	 * 功能描述：验证是否有效
	 * <p>
	 *
	 * @param mobile
	 * @param code
	 * @param type
	 * @param client
	 * @param handler
	 *            void
	 */
	public void ValidateCode(String mobile, String code, String type, String client, Handler handler) {
		try {
			// These values are concatenated without encode(), so any &, = or + inside them would
			// split or change the parameters.
			String params = "&mobile=" + mobile + "&code=" + code + "&type=" + type + "&client=" + client;
			String returnData = HttpUtil.questDataAsString(NetConstant.ValidateCode_URL, params);
			JSONObject result = new JSONObject(returnData);
			// getString throws JSONException when "code" is missing; the catch below only logs, so
			// in that case the handler receives no message at all.
			if (result.getString("code").equals("0")) {
				Message msg = Message.obtain();
				msg.what = 10;
				handler.sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				// optString returns "" when "msg" is absent, so what 11 always carries a String,
				// possibly empty.
				String msgstr = result.optString("msg");
				msg.obj = msgstr;
				msg.what = 11;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * <p>
	 * 功能描述：获取验证码
	 * <p>
	 *
	 * @param mobile
	 * @param type
	 *            验证码用途
	 * @param handler
	 *            void
	 */
	public void getValidateCode(String mobile, String type, Handler handler) {
		try {
			// The client type is fixed to patient; the mobile and type values go out unencoded.
			String params = "&mobile=" + mobile + "&type=" + type + "&client=patient";
			String returnData = HttpUtil.questDataAsString(NetConstant.getValidateCode_URL, params);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				// On success the raw "data" text, or "" when absent, travels as obj with what 21.
				String datastr = result.optString("data");
				Message msg = Message.obtain();
				msg.obj = datastr;
				msg.what = 21;
				handler.sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = 22;
				// obj is filled only when the reply carries "msg"; otherwise what 22 arrives with
				// obj null, and the handler has to allow for that.
				if (result.has("msg")) {
					msg.obj = result.get("msg");
				}
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void versionUpdateCheck(String versionName, Handler handler) {
		try {
			// The version name is sent as given; the server answers with a download url and an MD5
			// for the new package.
			String param = "&client=patient&type=android&version=" + versionName;
			String returnData = HttpUtil.questDataAsString(NetConstant.VERSION_CHECK_URL, param);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {

				// getJSONObject throws if "data" is missing or not an object; that JSONException
				// is only logged, so no message is sent.
				JSONObject dataJsonObject = result.getJSONObject("data");
				String url = dataJsonObject.optString("url");
				String newApkMd5 = dataJsonObject.optString("md5");
				// Results go in a Bundle under the keys "url" and "newApkMd5" rather than in obj;
				// a non-zero code is reported as the empty message 13.
				Bundle data = new Bundle();
				data.putString("url", url);
				data.putString("newApkMd5", newApkMd5);
				Message msg = new Message();
				msg.setData(data);
				msg.what = 11;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(13);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注册
	 *
	 * @param phone
	 * @param passWord
	 */
	public void registerAccount(String phone, String passWord, Handler handler) {
		String url = NetConstant.REGISTER_URL;
		HttpParams httpParams = new BasicHttpParams();
		// Only the connect timeout is set, to 10000 ms; the time allowed for reading the response
		// is left at the library default.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		try {
			MultipartEntity mutipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			mutipartEntity.addPart("mobile", new StringBody(phone, Charset.forName("UTF-8")));
			mutipartEntity.addPart("password", new StringBody(passWord, Charset.forName("UTF-8")));
			httpPost.setEntity(mutipartEntity);
			// execute blocks until the whole response header arrives; the body is read afterwards
			// by EntityUtils.
			HttpResponse response = httpClient.execute(httpPost, localContext);
			int responsecode = response.getStatusLine().getStatusCode();
			if (responsecode == 200) {
				String Response = EntityUtils.toString(response.getEntity());
				JSONObject result = new JSONObject(Response);
				// optInt yields 0 when "code" is absent or not a number, so such a reply takes the
				// success branch and sends what 19.
				if (result.optInt("code") == 0) {
					Message msg = Message.obtain();
					msg.what = 19;
					handler.sendMessage(msg);
				} else {
					String msgstr = result.optString("msg");
					Message msg = Message.obtain();
					msg.what = 20;
					msg.obj = msgstr;
					handler.sendMessage(msg);
				}
			} else {
				// A non-200 status is reported on the same what 20 as a server-side refusal, with
				// the fixed error text as obj.
				handler.obtainMessage(20, "服务器数据异常").sendToTarget();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			handler.obtainMessage(20, "服务器数据异常").sendToTarget();
		} catch (ParseException e) {
			e.printStackTrace();
			handler.obtainMessage(20, "服务器数据异常").sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
			handler.obtainMessage(20, "服务器数据异常").sendToTarget();
		} catch (JSONException e) {
			e.printStackTrace();
			handler.obtainMessage(20, "服务器数据异常").sendToTarget();
		}
	}

	/**
	 * 登陆
	 *
	 * @param userName
	 * @param passWord
	 * @param handler
	 * @param mContext
	 */
	public void loginByHttp(String userName, String passWord, Handler handler, Context mContext) {
		try {
			// Both credentials are URL-encoded into the address itself, so characters such as & or
			// + in a password arrive unchanged.
			String returnData = HttpUtil.questDataAsString(NetConstant.LOGIN_URL
					+ "&username=" + encode(userName) + "&password=" + encode(passWord), "");
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				JSONObject objData = result.getJSONObject("data");
				String birthday = objData.optString("birthday");
				String areaid = objData.optString("areaid");
				// The log line writes a fixed text only; no account data goes to the log.
				Log.d(TAG, "BaiduSDK=MyApplication.getInstance().area");
				// tags is stored in the application object here and again in SharedPreferences
				// below, so both the running process and a later restart can read it.
				MyApplication.getInstance().tags = objData.optString("tags");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// The birthday must be in yyyy-MM-dd form. An empty or malformed value makes
				// sdf.parse throw ParseException, which the catch-all turns into what 13, so such
				// an account cannot log in even when the server accepted it.
				int age = StringUtil.getAge(sdf.parse(birthday));
				String mobile = objData.optString("mobile");
				String patientid = objData.optString("patientid");
				String sex = objData.optString("sex");
				String truename = objData.optString("truename");
				AccountInfo bean = new AccountInfo();
				bean.setAge(age);
				bean.setBirthday(birthday);
				bean.setMobile(mobile);
				// The password is kept exactly as typed, not as returned by the server, in the
				// bean that is written to the local account table.
				bean.setPassword(passWord);
				bean.setPatientid(patientid);
				bean.setSex(sex);
				bean.setTruename(truename);
				bean.setUsername(userName);
				bean.setAddress(objData.optString("address"));
				bean.setAreaid(areaid);
				// The row is written before the in-memory fields are set; if the insert throws,
				// accountID and userName stay unchanged and the catch reports what 13.
				AccountInfoDbHelper.getInstance().insertAccountInfo(bean, mContext);
				// accountID is the value viewReport and getMessage read later, so those calls
				// depend on this login having succeeded first.
				MyApplication.getInstance().accountID = patientid;
				MyApplication.getInstance().userName = userName;
				SharedPreferencesUtil.setShareString("patientid", patientid, mContext);
				SharedPreferencesUtil.setShareString("tags", objData.optString("tags"), mContext);
				// The picture directory is created only when external storage is mounted;
				// otherwise login still succeeds and the directory is left alone.
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					String rootpath = BusinessUtil.getPicpath(null);
					File rootFile = new File(rootpath);
					if (!rootFile.exists()) {
						rootFile.mkdirs();
					}
				}
				Message msg = Message.obtain();
				// what 4 is the only success signal and carries no payload; callers read the
				// account from the places written above.
				msg.what = 4;
				handler.sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				String msgstr = result.optString("msg");
				// A refused login is what 12 with the server text, distinct from what 13 used
				// below for parse or network failures.
				msg.what = 12;
				msg.obj = msgstr;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			// Any exception, including the date parse and the database insert, ends here as what
			// 13 with the fixed error text.
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.what = 13;
			msg.obj = "服务器数据异常";
			handler.sendMessage(msg);
		}
	}

	/**
	 * 重新校验登录，失败时通知handler
	 *
	 * @param userName
	 * @param passWord
	 * @param mContext
	 * @param handler
	 */
	public void loginByHttp_checkPush_token(String userName, String passWord, Context mContext, Handler handler) {
		try {
			// Same request as loginByHttp, but nothing is stored; only a refusal is reported.
			String returnData = HttpUtil.questDataAsString(NetConstant.LOGIN_URL
					+ "&username=" + encode(userName) + "&password=" + encode(passWord), "");
			// A non-zero code sends the empty message 30. A success, an unparsable reply and any
			// exception all send nothing, so silence means the login is still valid or could not
			// be checked.
			if (!new JSONObject(returnData).getString("code").equals("0")) {
				handler.sendEmptyMessage(30);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 查阅报告
	 *
	 * @param taskid
	 * @param handler
	 * @param mContext
	 */
	public void viewReport(String taskid, Handler handler, Context mContext) {
		// The request carries patientid from MyApplication.accountID, so a successful loginByHttp
		// must come first.
		String url = NetConstant.VIEW_REPORT;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		try {
			MultipartEntity mutipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			mutipartEntity.addPart("patientid",
					new StringBody(MyApplication.getInstance().accountID, Charset.forName("UTF-8")));
			mutipartEntity.addPart("taskid", new StringBody(taskid, Charset.forName("UTF-8")));
			httpPost.setEntity(mutipartEntity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			int responsecode = response.getStatusLine().getStatusCode();
			// A non-200 status falls through without any message; only exceptions reach the what
			// 53 path.
			if (responsecode == 200) {
				String Response = EntityUtils.toString(response.getEntity());
				JSONObject result = new JSONObject(Response);
				int code = result.optInt("code");
				Message msg = Message.obtain();
				// Success is what 1 even when "data" is missing or empty; obj is then null, so the
				// handler must check for null before using the report.
				if (code == 0) {
					if (result.has("data")) {
						String data = result.optString("data");
						if (!TextUtils.isEmpty(data)) {
							JSONObject dataObject = new JSONObject(data);
							ClinicResult bean = new ClinicResult();
							// base_info, conclusion and medical are each optional: each is read as
							// text, re-parsed only when non-empty, and a missing section leaves
							// those bean fields unset.
							String baseInfo = dataObject.optString("base_info");
							if (!TextUtils.isEmpty(baseInfo)) {
								JSONObject baseInfoObject = new JSONObject(baseInfo);
								bean.setPatientName(baseInfoObject.optString("name"));
								bean.setAge(baseInfoObject.optString("age"));
								// The server sends seconds; multiplying by 1000 gives the
								// milliseconds StringUtil expects, e.g. 1500000000 becomes
								// 1500000000000. A missing field becomes 0 and so the epoch.
								bean.setFinishDate(StringUtil.getInstance()
										.getListTimeStringByclinic(baseInfoObject.optLong("completetime") * 1000L));
								bean.setClinicExpert(baseInfoObject.optString("expert"));
								String leaderDoctor = baseInfoObject.optString("leader_doctor");
								// leader_doctor is nested inside base_info and, like the sections,
								// is applied only when present.
								if (!TextUtils.isEmpty(leaderDoctor)) {
									JSONObject leaderDoctorObject = new JSONObject(leaderDoctor);
									bean.setResponseDoctorDepartment(leaderDoctorObject.optString("department_name"));
									bean.setResponseDoctorHospital(leaderDoctorObject.optString("hospital_name"));
									bean.setResponseDoctorName(leaderDoctorObject.optString("truename"));
								}
								bean.setIdNumber(baseInfoObject.optString("medicalno"));
								bean.setOrderNumb(baseInfoObject.optString("orderid"));
								bean.setGender(baseInfoObject.optString("sex"));
								bean.setClinicLevel(baseInfoObject.optString("tasktype"));
							}
							String conclusion = dataObject.optString("conclusion");
							if (!TextUtils.isEmpty(conclusion)) {
								JSONObject conclusionObject = new JSONObject(conclusion);
								bean.setConclusionDoctorName(conclusionObject.optString("truename"));
								bean.setConclusionDate(StringUtil.getInstance()
										.getListTimeStringByclinic(conclusionObject.optLong("addtime") * 1000L));
								bean.setClinicResult(conclusionObject.optString("text"));
							}
							String medical = dataObject.optString("medical");
							if (!TextUtils.isEmpty(medical)) {
								JSONObject medicalObject = new JSONObject(medical);
								bean.setSummaryDoctor(medicalObject.optString("truename"));
								bean.setSummaryText(medicalObject.optString("text"));
								String summaryPic = medicalObject.optString("image");
								if (!TextUtils.isEmpty(summaryPic)) {
									List<String> summaryPicsList = new ArrayList<String>();
									// "image" is a comma-separated list of addresses:
									// "a.jpg,b.jpg" becomes two entries and a single address
									// without a comma becomes a one-element list. split drops
									// trailing empty pieces, so "a.jpg," yields one entry.
									if (summaryPic.contains(",")) {
										String[] summaryPicsArray = summaryPic.split(",");
										for (String picUrl : summaryPicsArray) {
											summaryPicsList.add(picUrl);
										}
									} else {
										summaryPicsList.add(summaryPic);
									}
									bean.setSummaryPic(summaryPicsList);
								}
							}
							msg.obj = bean;
						}
					}
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					String msgstr = result.optString("msg");
					// A non-zero code is what 2 with the server text; any exception in building or
					// parsing the request gives the empty what 53 below.
					msg.what = 2;
					msg.obj = msgstr;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(53);
		}
	}

	/**
	 * 获取当前病人绑定的门诊医生
	 *
	 * @param patientid
	 * @param handler
	 */
	public void getPatientClinicianDoctor(String patientid, Handler handler) {
		try {
			// The patient id is appended unencoded.
			String returnData = HttpUtil.questDataAsString(NetConstant.getPatientClinicianDoctor_url,
					"&patientid=" + patientid);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				List<DotorIntroInfo> doctors = new ArrayList<DotorIntroInfo>();
				// "data" must be a JSON array; a missing or non-array value throws, the catch only
				// logs, and the handler then hears nothing.
				JSONArray jsonarry = result.getJSONArray("data");
				// Each doctor keeps only its id and name; an empty array still gives what 11 with
				// an empty list.
				for (int i = 0; i < jsonarry.length(); i++) {
					JSONObject obj = jsonarry.getJSONObject(i);
					DotorIntroInfo doctor = new DotorIntroInfo();
					doctor.setDoctorid(obj.optString("doctorid"));
					doctor.setTruename(obj.optString("truename"));
					doctors.add(doctor);
				}
				Message msg = Message.obtain();
				msg.obj = doctors;
				msg.what = 11;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(12);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 上传图片到服务器
	 *
	 * @param handler
	 *            消息处理handler引用
	 * @param pics
	 *            照片文件列表
	 * @param mContext
	 *            上下文对象
	 */
	public void uploadMultiplePicPath(Handler handler, List<String> pics, Context mContext) {
		String url = NetConstant.UPLOAD_IMG_URL;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		try {
			MultipartEntity mutipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			int i;
			for (i = 0; i < pics.size(); i++) {
				String itemname = pics.get(i);
				Bitmap bt = ImageLoader.getInstance().loadImageSync("file://" + pics.get(i));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality starts at 80, and the loop below lowers it only while the result is over
				// 200 KB.
				int options = 80;
				bt.compress(Bitmap.CompressFormat.JPEG, options, baos);// 质量压缩方法，把压缩后的数据存放到baos中
				// Steps depend on the current size: over 1024 KB cuts 50, over 512 KB cuts 30,
				// otherwise 10. Trace: 80 at 1500 KB becomes 30; at 300 KB it becomes 20; at 250
				// KB, 10; at 210 KB the cut gives 0, nothing is recompressed, and the next pass
				// breaks because 0 < 10, leaving 210 KB.
				while (baos.toByteArray().length / 1024 > 200) // 循环判断如果压缩后图片是否大于200kb,大于继续压缩
				{
					if (options >= 10) {
						if (baos.toByteArray().length / 1024 > 1024) {// 图片大于1M时质量一次降低50
							options -= 50;
						} else if (baos.toByteArray().length / 1024 > 512) {
							options -= 30;
						} else {
							options -= 10;
						}
						// Bitmap.compress accepts quality only from 0 to 100, so a value already
						// cut to zero or below is never passed to it; a 30 cut by 50 gives -20 and
						// is skipped.
						if (options > 0) {
							// The stream is cleared before each recompression so only the newest
							// encoding is kept; without the reset the sizes would add up and the
							// loop would never finish.
							baos.reset();// 重置baos即清空baos
							Log.d(TAG, "当前压缩options=" + options);
							bt.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
						}
					} else {
						break;
					}
				}
				Log.d(TAG,
						"压缩后的图片大小=" + itemname + "size=" + baos.toByteArray().length / 1024 + "kb");
				byte[] data = baos.toByteArray();// 取出压缩后的数据
				// The file name of each part is the full local path as given in pics.
				mutipartEntity.addPart("image" + i, new ByteArrayBody(data, itemname));
			}
			httpPost.setEntity(mutipartEntity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			int responsecode = response.getStatusLine().getStatusCode();
			if (responsecode == 200) {
				String Response = EntityUtils.toString(response.getEntity());
				JSONObject result = new JSONObject(Response);
				if (result.getString("code").equals("0")) {
					JSONObject dataobj = result.getJSONObject("data");
					List<String> imglists = new ArrayList<String>();
					// The reply is read back under the same image0..imageN-1 keys, so the returned
					// list matches pics index by index; a missing key gives "" at that position.
					for (i = 0; i < pics.size(); i++) {
						String picpath = dataobj.optString("image" + i);
						imglists.add(picpath);
					}
					// what 14 carries the server addresses. A non-zero code is the empty what 15,
					// a non-200 status sends nothing, and any exception, including a failed
					// decode, is what 18.
					Message msg = handler.obtainMessage(14);
					msg.obj = imglists;
					handler.sendMessage(msg);
				} else {
					Message msg = Message.obtain();
					msg.what = 15;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.what = 18;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 创建新的网络会诊
	 *
	 * @param patientid
	 * @param name
	 * @param age
	 * @param sex
	 * @param details
	 * @param doctorId
	 * @param pis
	 * @param handler
	 * @param mContext
	 */
	public void getCreateNewConsult(String patientid, String name, String age, String sex, String details,
									String doctorId, List<String> pis, Handler handler, Context mContext) {
		try {
			// patientid and doctorId go out raw while the free-text fields are encoded; all
			// parameters are appended to the address and the second argument stays "".
			String params = "&patientid=" + patientid + "&name=" + encode(name) + "&age=" + encode(age) + "&sex=" + encode(sex)
					+ "&details=" + encode(details) + "&doctorid=" + doctorId;
			// pic is added only for a non-empty list and is sent as one encoded JSON array, e.g.
			// ["a.jpg","b.jpg"].
			if (pis != null && pis.size() > 0) {
				Gson mGson = new Gson();
				params = params + "&pic=" + encode(mGson.toJson(pis));
			}
			String returnData = HttpUtil.questDataAsString(NetConstant.creat_patientConsult_url + params, "");
			JSONObject result = new JSONObject(returnData);
			// Success needs both code "0" and non-empty "data", which is passed as text with what
			// 16; any other reply is the empty what 17.
			if (result.getString("code").equals("0")) {
				String data = result.optString("data");
				if (!TextUtils.isEmpty(data)) {
					Message msg = Message.obtain();
					msg.obj = data;
					msg.what = 16;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(17);
				}
			} else {
				handler.sendEmptyMessage(17);
			}
		} catch (JSONException e) {
			// Only a JSON failure reaches what 18.
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.what = 18;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 创建新的家庭会诊或者健康档案消息
	 *
	 * @param patientid
	 * @param type
	 * @param details
	 * @param pis
	 * @param handler
	 * @param mContext
	 */
	public void addHealthRecord(String patientid, String type, String details, List<String> pis, Handler handler,
								Context mContext) {
		try {
			Gson mGson = new Gson();
			// Gson always runs here; for a null list it produces the text "null", which is then
			// sent as images.
			String imagesJson = mGson.toJson(pis);
			String params = "&patientid=" + patientid + "&healthtype=" + type + "&details=" + encode(details) + "&images=" + encode(imagesJson);
			String returnData = HttpUtil.questDataAsString(NetConstant.addHealthRecord_url + params, "");
			JSONObject result = new JSONObject(returnData);
			// Success needs a non-empty "data" string (what 16); an empty one is the empty what
			// 17.
			if (result.getString("code").equals("0")) {
				String datastr = result.optString("data");
				if (!TextUtils.isEmpty(datastr)) {
					Message msg = Message.obtain();
					msg.obj = datastr;
					msg.what = 16;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(17);
				}
			} else {
				Message msg = Message.obtain();
				msg.what = 17;
				// getString throws when the refusal has no "msg"; that JSONException then lands in
				// the catch and is reported as what 22 instead of 17.
				msg.obj = result.getString("msg");
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.what = 22;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 重设密码
	 *
	 * @param phone
	 * @param passWord
	 * @param handler
	 * @param mContext
	 */
	public void reSetAccountPassword(String phone, String passWord, Handler handler, Context mContext) {
		String url = NetConstant.reset_password_URL;
		HttpParams httpParams = new BasicHttpParams();
		// Same 10000 ms connect timeout as registration.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		try {
			MultipartEntity mutipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			mutipartEntity.addPart("mobile", new StringBody(phone, Charset.forName("UTF-8")));
			mutipartEntity.addPart("password", new StringBody(passWord, Charset.forName("UTF-8")));
			// client is fixed to patient, so the reset applies to patient accounts.
			mutipartEntity.addPart("client", new StringBody("patient", Charset.forName("UTF-8")));
			httpPost.setEntity(mutipartEntity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			int responsecode = response.getStatusLine().getStatusCode();
			if (responsecode == 200) {
				HttpEntity resEntity = response.getEntity();
				String Response = EntityUtils.toString(resEntity);
				JSONObject result = new JSONObject(Response);
				// optInt treats a missing code as 0, so such a reply counts as success (what 20);
				// a refusal is what 21 with the server text.
				if (result.optInt("code") == 0) {
					Message msg = Message.obtain();
					msg.what = 20;
					handler.sendMessage(msg);
				} else {
					String msgstr = result.optString("msg");
					Message msg = Message.obtain();
					msg.what = 21;
					msg.obj = msgstr;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			// Exceptions become the empty what 13; a non-200 status sends nothing.
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.what = 13;
			handler.sendMessage(msg);
		}

	}

	/**
	 * 支付
	 *
	 * @param taskid
	 * @param apitype
	 * @param apimoney
	 * @param clientid
	 * @param handler
	 * @param mContext
	 */
	public void getPayInfo(String taskid, String apitype, double apimoney, String clientid, Handler handler,
						   Context mContext) {
		try {
			// apimoney is a double, so Java's string form is sent: 12.5 goes out as "12.5" and 10
			// as "10.0". None of the values is encoded.
			String questParam = "&client=patient&taskid=" + taskid + "&apimoney=" + apimoney + "&clientid="
					+ clientid;
			// apitype is appended only when non-empty, so an empty one lets the server pick the
			// payment type.
			if (!TextUtils.isEmpty(apitype)) {
				questParam = questParam + "&apitype=" + apitype;
			}
			String returnData = HttpUtil.questDataAsString(NetConstant.getPayInfo_URL, questParam);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				String datastr = result.optString("data");
				if (!TextUtils.isEmpty(datastr)) {
					// A null apitype with non-empty data throws NullPointerException here, which
					// the catch-all reports as what 19.
					if (apitype.equals("wechatpay")) {
						// For wechatpay the nested data.result object is mapped field by field
						// onto PayReq; any missing field makes getString throw and the call ends
						// as what 19.
						JSONObject resultObj = result.getJSONObject("data").getJSONObject("result");
						PayReq req = new PayReq();
						req.appId = resultObj.getString("appid");
						req.partnerId = resultObj.getString("partnerid");
						req.prepayId = resultObj.getString("prepayid");
						req.nonceStr = resultObj.getString("noncestr");
						req.timeStamp = resultObj.getString("timestamp");
						req.packageValue = resultObj.getString("package");
						req.sign = resultObj.getString("sign");
						Message msg = Message.obtain();
						msg.obj = req;
						msg.what = 13;
						handler.sendMessage(msg);
					} else if (apitype.equals("alipay")) {
						Message msg = Message.obtain();
						String resultStr = result.getJSONObject("data").optString("result");
						msg.obj = resultStr;
						msg.what = 10;
						handler.sendMessage(msg);
					} else {
						// Any other or empty apitype hands the raw "data" text on with what 16.
						Message msg = Message.obtain();
						msg.obj = datastr;
						msg.what = 16;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = Message.obtain();
					msg.what = 12;
					// get throws when "msg" is absent, so an empty data reply without a message
					// ends as what 19 instead of 12.
					msg.obj = result.get("msg");
					handler.sendMessage(msg);
				}
			} else {
				Message msg = Message.obtain();
				msg.what = 11;
				// A non-zero code is what 11 with the server message, again needing "msg" to be
				// present.
				msg.obj = result.get("msg");
				handler.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(19);
		}
	}

	/**
	 * 获取支付记录
	 *
	 * @param patientid
	 * @param start
	 * @param type
	 * @param handler
	 * @param mContext
	 */
	public void getPaylog(String patientid, int start, int type, Handler handler, Context mContext) {
		try {
			String questParam = "&type=0&patientid=" + patientid + "&start=" + start + "&type=" + type;
			String returnData = HttpUtil.questDataAsString(NetConstant.getPaylog_URL, questParam);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				// An empty or missing "data" is the empty what 8, kept apart from a refused
				// request (what 11).
				if (!TextUtils.isEmpty(result.optString("data"))) {
					List<PayLog> payLogs = new ArrayList<PayLog>();
					JSONArray jsonarry = result.getJSONArray("data");
					for (int i = 0; i < jsonarry.length(); i++) {
						JSONObject obj = jsonarry.getJSONObject(i);
						PayLog log = new PayLog();
						// addtime comes in seconds and is stored in milliseconds, e.g. 1600000000
						// becomes 1600000000000.
						log.setAddtime(obj.optLong("addtime") * 1000L);
						log.setBalance(obj.optString("balance"));
						log.setId(obj.optString("id"));
						log.setPrice(obj.optString("price"));
						log.setType(obj.optString("type"));
						log.setPurpose(obj.optString("purpose"));
						payLogs.add(log);
					}
					Message msg = Message.obtain();
					msg.obj = payLogs;
					// Each record keeps price, balance, type and purpose as the server's strings;
					// the list is sent with what 7.
					msg.what = 7;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(8);
				}
			} else {
				handler.sendEmptyMessage(11);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 注册推送设备
	 *
	 * @param patientid
	 * @param type
	 * @param registration_id
	 * @param handler
	 */
	public void AddDevice(String patientid, String type, String registration_id, Handler handler) {
		try {
			// Each optional value is appended only when non-empty: patientid "12", empty type and
			// registration id "abc" give "&client=patient&clientid=12&jpushid=abc".
			String questParam = "&client=patient";
			if (!TextUtils.isEmpty(patientid)) {
				questParam = questParam + "&clientid=" + patientid;
			}
			if (!TextUtils.isEmpty(type)) {
				questParam = questParam + "&devicetype=" + type;
			}
			if (!TextUtils.isEmpty(registration_id)) {
				questParam = questParam + "&jpushid=" + registration_id;
			}
			String returnData = HttpUtil.questDataAsString(NetConstant.addDevice_URL, questParam);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				String datastr = result.optString("data");
				// Success with empty "data" sends nothing; with data, the text is passed with what
				// 4.
				if (!TextUtils.isEmpty(datastr)) {
					Message msg = Message.obtain();
					msg.obj = datastr;
					msg.what = 4;
					handler.sendMessage(msg);
				}
			} else {
				// A refusal is reported as what 12 only when the reply carries "msg"; without it
				// the handler hears nothing.
				if (result.has("msg")) {
					result.getString("msg");
					Message msg = Message.obtain();
					msg.what = 12;
					handler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除推送设备
	 *
	 * @param patientid
	 * @param type
	 * @param registrationId
	 * @param handler
	 */
	public void DeleteDevice(String patientid, String type, String registrationId, Handler handler) {
		try {
			// Parameters are built exactly as in AddDevice, so both calls identify a device the
			// same way.
			String questParam = "&client=patient";
			if (!TextUtils.isEmpty(patientid)) {
				questParam = questParam + "&clientid=" + patientid;
			}
			if (!TextUtils.isEmpty(type)) {
				questParam = questParam + "&devicetype=" + type;
			}
			if (!TextUtils.isEmpty(registrationId)) {
				questParam = questParam + "&jpushid=" + registrationId;
			}
			String returnData = HttpUtil.questDataAsString(NetConstant.deleteDevice_URL, questParam);
			// Success is what 5 and any non-zero code is the empty what 12; exceptions send
			// nothing.
			if (new JSONObject(returnData).getString("code").equals("0")) {
				Message msg = Message.obtain();
				msg.what = 5;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(12);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 修改密码
	 *
	 * @param patientid
	 * @param oldpwd
	 * @param newpwd
	 * @param handler
	 * @param mContext
	 */
	public void editPassWord(String patientid, String oldpwd, String newpwd, Handler handler, Context mContext) {
		String url = NetConstant.editPassWord_URL;
		// This client is built without HttpParams, so unlike the other POST calls no connect
		// timeout is set here and the library defaults apply.
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		try {
			MultipartEntity mutipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			mutipartEntity.addPart("client", new StringBody("patient", Charset.forName("UTF-8")));
			mutipartEntity.addPart("clientid", new StringBody(patientid, Charset.forName("UTF-8")));
			mutipartEntity.addPart("oldpassword", new StringBody(oldpwd, Charset.forName("UTF-8")));
			mutipartEntity.addPart("newpassword", new StringBody(newpwd, Charset.forName("UTF-8")));
			httpPost.setEntity(mutipartEntity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			int responsecode = response.getStatusLine().getStatusCode();
			if (responsecode == 200) {
				String Response = EntityUtils.toString(response.getEntity());
				JSONObject result = new JSONObject(Response);
				// getString throws when "code" is absent, which the catch reports as what 13.
				String returnCode = result.getString("code");
				if (returnCode.equals("0")) {
					// Success is the empty what 20, a refusal is what 21 with the server text, and
					// a non-200 status sends nothing.
					handler.sendEmptyMessage(20);
				} else {
					Message msg = Message.obtain();
					String msgstr = result.optString("msg");
					msg.what = 21;
					msg.obj = msgstr;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.what = 13;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 获取服务器根地址
	 *
	 * @param version
	 *            版本号
	 * @param mHandler
	 * @return 服务器根地址
	 */
	public String getBase_Root_Url(String version, Handler mHandler) {
		String url = "";
		// Version, client and platform are sent as v, c and t; version goes out unencoded.
		String questParam = "&v=" + version + "&c=patient&t=Android";
		// The route address comes from the "route.url" system property when set, otherwise from
		// the built-in default, with the query appended directly.
		String returnData = HttpUtil.questDataAsString(System.getProperty("route.url", "https://route.healthapp.example/route.php?") + questParam, "");
		try {
			JSONObject result = new JSONObject(returnData);
			// optString gives "" when "data" is missing, and code is not checked, so any parsable
			// reply is treated as an answer.
			url = result.optString("data");
			Message msg = Message.obtain();
			msg.obj = url;
			msg.what = 10;
			// The handler receives what 10 with the address even when it is empty.
			mHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The same value is also returned; it stays "" when the reply could not be parsed, in
		// which case no message is sent.
		return url;
	}

	/**
	 * 请求广告图片及地址
	 */
	public void getAppStart_ad_Url(Handler mHandler) {
		String questParam = "&client=patient&ostype=Android";
		String returnData = HttpUtil.questDataAsString(NetConstant.GET_AD_URL, questParam);
		// The bundle and message are created before the try so the catch below can still send
		// them.
		Bundle bundle = new Bundle();
		Message msg = Message.obtain();
		try {
			JSONObject result = new JSONObject(returnData);
			String returnCode = result.getString("code");
			if (returnCode.equals("0")) {
				String data = result.optString("data");
				// optString turns a present "data" into text; getJSONObject then throws if that
				// value is a plain string instead of an object, which leads to the catch.
				if (!TextUtils.isEmpty(data)) {
					JSONObject dataobj = result.getJSONObject("data");
					String action = dataobj.optString("action");
					String pic = dataobj.optString("pic");
					bundle.putString("pic", pic);
					String extrasstr = dataobj.optString("extras");
					// extras is optional; type and url are stored only when it is present, so
					// Bundle.getString returns null for them otherwise.
					if (!TextUtils.isEmpty(extrasstr)) {
						JSONObject extrasobj = dataobj.getJSONObject("extras");
						String type = extrasobj.optString("type");
						bundle.putString("type", type);
						String url = extrasobj.optString("url");
						bundle.putString("url", url);
					}
					bundle.putString("action", action);
					msg.setData(bundle);
					msg.what = 15;
					mHandler.sendMessage(msg);
				} else {
					// A non-zero code or empty data is the empty what 16, meaning there is no ad.
					mHandler.sendEmptyMessage(16);
				}
			} else {
				mHandler.sendEmptyMessage(16);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure still sends what 15 with whatever keys were already stored, possibly
			// none, so the handler must treat missing keys as absent values.
			msg.setData(bundle);
			msg.what = 15;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 编辑个人资料
	 *
	 * @param mobile
	 * @param truename
	 * @param sex
	 * @param birthday
	 * @param address
	 * @param areaid
	 * @param handler
	 */
	public void editUserInfo(String patientid, String mobile, String truename, String sex, String birthday,
							 String address, String areaid, Handler handler) {
		String url = NetConstant.EDIT_INFO;
		HttpParams httpParams = new BasicHttpParams();
		// This call allows 16000 ms to connect, more than the 10000 ms used elsewhere.
		HttpConnectionParams.setConnectionTimeout(httpParams, 16000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		try {
			Charset charset = Charset.forName("UTF-8");
			MultipartEntity mutipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// patientid is always sent; each other field is added only when non-empty, so blank
			// fields are left out of the request.
			mutipartEntity.addPart("patientid", new StringBody(patientid, charset));
			if (!TextUtils.isEmpty(mobile)) {
				mutipartEntity.addPart("mobile", new StringBody(mobile, charset));
			}
			if (!TextUtils.isEmpty(truename)) {
				mutipartEntity.addPart("truename", new StringBody(truename, charset));
			}
			if (!TextUtils.isEmpty(sex)) {
				mutipartEntity.addPart("sex", new StringBody(sex, charset));
			}
			if (!TextUtils.isEmpty(birthday)) {
				mutipartEntity.addPart("birthday", new StringBody(birthday, charset));
			}
			if (!TextUtils.isEmpty(address)) {
				mutipartEntity.addPart("address", new StringBody(address, charset));
			}
			if (!TextUtils.isEmpty(areaid)) {
				mutipartEntity.addPart("areaid", new StringBody(areaid, charset));
			}
			httpPost.setEntity(mutipartEntity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			int responsecode = response.getStatusLine().getStatusCode();
			if (responsecode == 200) {
				String Response = EntityUtils.toString(response.getEntity());
				JSONObject result = new JSONObject(Response);
				// optInt treats a missing code as 0, so such a reply counts as success (what 10).
				if (result.optInt("code") == 0) {
					Message msg = Message.obtain();
					msg.what = 10;
					handler.sendMessage(msg);
				} else {
					Message msg = Message.obtain();
					msg.what = 11;
					msg.obj = result.optString("msg");
					handler.sendMessage(msg);
				}
			} else {
				// A non-200 status and any exception share what 11 with the fixed error text, the
				// same code a server refusal uses.
				handler.obtainMessage(11, "服务器数据异常").sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(11, "服务器数据异常").sendToTarget();
		}
	}

	/**
	 * 获取预支付信息
	 *
	 * @param taskid
	 * @param expertid
	 * @param client
	 * @param clientid
	 * @param handler
	 * @param mContext
	 */
	public void getPrePayInfo(String taskid, String expertid, String client, String clientid, Handler handler,
							  Context mContext) {

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(NetConstant.getPrePayInfo_URL);
		try {
			MultipartEntity mutipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			mutipartEntity.addPart("taskid", new StringBody(taskid, Charset.forName("UTF-8")));
			// expertid is optional and left out when empty; the other three fields are always
			// sent.
			if (!TextUtils.isEmpty(expertid)) {
				mutipartEntity.addPart("expertid", new StringBody(expertid, Charset.forName("UTF-8")));
			}
			mutipartEntity.addPart("client", new StringBody(client, Charset.forName("UTF-8")));
			mutipartEntity.addPart("clientid", new StringBody(clientid, Charset.forName("UTF-8")));
			httpPost.setEntity(mutipartEntity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			// The body is read before the status check, so it is consumed even on a non-200 reply.
			String Response = EntityUtils.toString(response.getEntity());
			int responsecode = response.getStatusLine().getStatusCode();
			if (responsecode == 200) {
				JSONObject result = new JSONObject(Response);
				if (result.getString("code").equals("0")) {
					JSONObject dataobj = result.getJSONObject("data");
					// The three amounts are kept as the server's strings and sent as a PayBean
					// with what 17.
					PayBean mPayBean = new PayBean();
					mPayBean.setTotalprice(dataobj.optString("totalprice"));
					mPayBean.setBalance(dataobj.optString("balance"));
					mPayBean.setPayprice(dataobj.optString("payprice"));
					Message msg = Message.obtain();
					msg.what = 17;
					msg.obj = mPayBean;
					handler.sendMessage(msg);
				} else {
					// A refusal is what 18 with the server text; a non-200 status and any
					// exception are the empty what 19.
					String msgstr = result.optString("msg");
					Message msg = Message.obtain();
					msg.what = 18;
					msg.obj = msgstr;
					handler.sendMessage(msg);
				}
			} else {
				handler.sendEmptyMessage(19);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(19);
		}
	}

	/**
	 * 获取账户余额
	 *
	 * @param patientid
	 * @param mContext
	 */
	public void getBalanceById(String patientid, Context mContext) {
		// No Handler is used: the result reaches the app only through the shared balance field and
		// a broadcast.
		try {
			String returnData = HttpUtil.questDataAsString(NetConstant.getBalance_URL,
					"&patientid=" + patientid);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				String balance = result.getJSONObject("data").optString("balance");
				// The balance is stored in the application object before the broadcast, so
				// receivers of "refresh_balance_info" can read the new value.
				MyApplication.getInstance().balance = balance;
				Intent balanceRreshIntent = new Intent("refresh_balance_info");
				mContext.sendBroadcast(balanceRreshIntent);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 病历夹
	 *
	 * @param patientid
	 * @param handler
	 * @param mContext
	 */
	public void getMycaseInfo(String patientid, Handler handler, Context mContext) {
		try {
			String questParam = "&patientid=" + patientid;
			String returnData = HttpUtil.questDataAsString(NetConstant.getPatientCaseInfo_URL, questParam);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				String datastr = result.optString("data");
				// An empty "data" is the empty what 8 (nothing bound), kept apart from what 9 for
				// a non-zero code.
				if (!TextUtils.isEmpty(datastr)) {
					List<CaseInfo> CaseInfos = new ArrayList<CaseInfo>();
					JSONArray jsonarry = result.getJSONArray("data");
					for (int i = 0; i < jsonarry.length(); i++) {
						JSONObject obj = jsonarry.getJSONObject(i);
						CaseInfo caseinfo = new CaseInfo();
						// Both times arrive in seconds and are scaled to milliseconds before
						// StringUtil formats them into display text.
						caseinfo.setAddtime(StringUtil.getInstance().getListTimeStringByMyfromat(obj.optLong("addtime") * 1000L));
						caseinfo.setBindtime(StringUtil.getInstance().getListTimeStringByMyfromat(obj.optLong("bindtime") * 1000L));
						caseinfo.setBirthday(obj.optString("birthday"));
						caseinfo.setHospitalid(obj.optString("hospitalid"));
						caseinfo.setHospitalname(obj.optString("hospitalname"));
						caseinfo.setMedicalid(obj.optString("medicalid"));
						caseinfo.setMedicalno(obj.optString("medicalno"));
						caseinfo.setName(obj.optString("name"));
						caseinfo.setPatientid(obj.optString("patientid"));
						caseinfo.setSex(obj.optString("sex"));
						caseinfo.setAge(obj.optString("age"));
						CaseInfos.add(caseinfo);
					}
					Message msg = Message.obtain();
					msg.obj = CaseInfos;
					// The list goes out with what 7; any exception, including a non-array "data",
					// becomes the empty what 13.
					msg.what = 7;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(8);
				}
			} else {
				handler.sendEmptyMessage(9);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(13);
		}
	}

	/**
	 * 病历搜索
	 *
	 * @param patientid
	 * @param patientname
	 * @param medicalno
	 * @param handler
	 * @param mContext
	 */
	public void SearchcaseInfo(String patientid, String patientname, String medicalno, Handler handler,
							   Context mContext) {
		try {
			// The name and medical number are encoded and appended to the address; patientid is
			// appended raw.
			String questParam = "&patientid=" + patientid + "&patientname=" + encode(patientname) + "&medicalno=" + encode(medicalno);
			String returnData = HttpUtil.questDataAsString(NetConstant.searchMedial_URL + questParam, "");
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				// Items are mapped to CaseInfo exactly as in getMycaseInfo, and the same codes are
				// used: 7 for a list, 8 for empty data, 9 for a refusal, 13 for any exception.
				String datastr = result.optString("data");
				if (!TextUtils.isEmpty(datastr)) {
					List<CaseInfo> CaseInfos = new ArrayList<CaseInfo>();
					JSONArray jsonarry = result.getJSONArray("data");
					for (int i = 0; i < jsonarry.length(); i++) {
						JSONObject obj = jsonarry.getJSONObject(i);
						CaseInfo caseinfo = new CaseInfo();
						caseinfo.setAddtime(
								StringUtil.getInstance().getListTimeStringByMyfromat(obj.optLong("addtime") * 1000L));
						caseinfo.setBindtime(
								StringUtil.getInstance().getListTimeStringByMyfromat(obj.optLong("bindtime") * 1000L));
						caseinfo.setBirthday(obj.optString("birthday"));
						caseinfo.setHospitalid(obj.optString("hospitalid"));
						caseinfo.setHospitalname(obj.optString("hospitalname"));
						caseinfo.setMedicalid(obj.optString("medicalid"));
						caseinfo.setMedicalno(obj.optString("medicalno"));
						caseinfo.setName(obj.optString("name"));
						caseinfo.setPatientid(obj.optString("patientid"));
						caseinfo.setSex(obj.optString("sex"));
						caseinfo.setAge(obj.optString("age"));
						CaseInfos.add(caseinfo);
					}
					Message msg = Message.obtain();
					msg.obj = CaseInfos;
					msg.what = 7;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(8);
				}
			} else {
				handler.sendEmptyMessage(9);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(13);
		}
	}

	/**
	 * <p>
	 * 功能描述：更新本地的各种信息
	 * <p>
	 *
	 * @param handler
	 *            void
	 */
	public void obtainStaticData(Handler handler, String areaMd5, String departmentMd5, String jobTitleMd5,
								 String checktypeMd5, String portraittypeMd5, String doctorgroup, String doctorintentMd5) {
		JSONObject object = null;
		// Seven stored hash values are sent unencoded, one per static table.
		String extraParams = "&area=" + areaMd5 + "&department=" + departmentMd5 + "&jobtitle=" + jobTitleMd5
				+ "&checktype=" + checktypeMd5 + "&portraittype=" + portraittypeMd5 + "&doctorgroup=" + doctorgroup
				+ "&doctorintent=" + doctorintentMd5;
		// The request runs before the try, and the reply is checked for null before parsing.
		String returnData = HttpUtil.questDataAsString(NetConstant.UPDATE_STATIC_DATA_URL, extraParams);
		try {
			if (returnData != null) {
				JSONObject result = new JSONObject(returnData);
				if (result != null) {
					// code is not checked; any reply whose "data" is an object counts as fresh
					// data.
					object = result.getJSONObject("data");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// finally always sends one message: what 100 with the data object, or the empty what
			// 12 for a null reply, a parse failure or a missing "data".
			if (object == null) {
				handler.sendEmptyMessage(12);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = 100;
				msg.obj = object;
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * 获取医院
	 *
	 * @param areaid
	 * @param handler
	 */
	public void getHospitaDatasByAreaid_inMyInfo(String areaid, Handler handler) {
		try {
			// The area id is appended unencoded.
			String returnData = HttpUtil.questDataAsString(NetConstant.Hospital_data_URL,
					"&areaid=" + areaid);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				String data = result.optString("data");
				// Each hospital becomes an InfoDataBean with its id and name; the list is sent
				// with what 14, and empty "data" is what 15.
				if (!TextUtils.isEmpty(data)) {
					ArrayList<InfoDataBean> Hospitals = new ArrayList<InfoDataBean>();
					JSONArray jsonarry = result.getJSONArray("data");
					for (int i = 0; i < jsonarry.length(); i++) {
						JSONObject obj = jsonarry.getJSONObject(i);
						InfoDataBean hospital = new InfoDataBean();
						hospital.setItemId(obj.optString("hospitalid"));
						hospital.setItemName(obj.optString("name"));
						Hospitals.add(hospital);
					}
					Message msg = Message.obtain();
					msg.obj = Hospitals;
					msg.what = 14;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(15);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绑定病历夹
	 *
	 * @param patientid
	 * @param hospitalid
	 * @param medicalno
	 * @param name
	 * @param sex
	 * @param birthday
	 * @param addtime
	 * @param handler
	 * @param mContext
	 */
	public void bindMedical(String patientid, String hospitalid, String medicalno, String name, String sex,
							String birthday, String addtime, Handler handler, Context mContext) {
		try {
			// patientid and hospitalid are appended raw, the rest are encoded, and the second
			// argument stays "".
			String returnData = HttpUtil.questDataAsString(NetConstant.bindmedical_url
					+ "&patientid=" + patientid + "&hospitalid=" + hospitalid + "&medicalno=" + encode(medicalno) + "&name="
							+ encode(name) + "&sex=" + encode(sex) + "&birthday=" + encode(birthday) + "&addtime=" + encode(addtime), "");
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				// The returned CaseInfo mixes request arguments (birthday, hospitalid, medical
				// number, name, sex) with server values (medicalid, age and both times).
				JSONObject dataOBj = result.getJSONObject("data");
				CaseInfo mycase = new CaseInfo();
				mycase.setAddtime(StringUtil.getInstance().getListTimeStringByMyfromat(dataOBj.optLong("addtime") * 1000L));
				mycase.setBindtime(StringUtil.getInstance().getListTimeStringByMyfromat(dataOBj.optLong("bindtime") * 1000L));
				mycase.setBirthday(birthday);
				mycase.setHospitalid(hospitalid);
				mycase.setMedicalno(medicalno);
				mycase.setMedicalid(dataOBj.optString("medicalid"));
				mycase.setPatientid(patientid);
				mycase.setName(name);
				mycase.setSex(sex);
				mycase.setAge(dataOBj.optString("age"));
				Message msg = Message.obtain();
				// Success is what 4100 with the new case, a refusal is what 4101 with the server
				// text, and a parse failure is what 13.
				msg.what = 4100;
				msg.obj = mycase;
				handler.sendMessage(msg);
			} else {
				String msgstr = result.optString("msg");
				Message msg = Message.obtain();
				msg.what = 4101;
				msg.obj = msgstr;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(13);
		}
	}

	/**
	 *
	 * <p>
	 * 功能描述：获取我的任务列表
	 * <p>
	 *
	 * @param patientid
	 * @param status
	 * @param startIndex
	 * @param handler
	 *            void
	 */
	public void getTasksByPatientId(String patientid, int status, int startIndex, Handler handler) {
		try {
			// status and startIndex are sent as status and start.
			String parms = "&patientid=" + patientid + "&status=" + status + "&start=" + startIndex;
			String returnData = HttpUtil.questDataAsString(NetConstant.GET_MY_TASK_URL, parms);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				String datastr = result.optString("data");
				// Empty "data" is what 12 when startIndex is 0 and what 21 otherwise, so the
				// handler can tell an empty list from the end of a list.
				if (!TextUtils.isEmpty(datastr)) {
					ArrayList<Task> tasks = new ArrayList<Task>();
					JSONArray jsonarry = result.getJSONArray("data");
					for (int i = 0; i < jsonarry.length(); i++) {
						JSONObject obj = jsonarry.getJSONObject(i);
						Task mTask = new Task();
						mTask.setTaskid(obj.optString("taskid"));
						mTask.setTasktype(obj.optInt("tasktype"));
						mTask.setStatus(obj.optInt("status"));
						mTask.setOrderid(obj.optString("orderid"));
						mTask.setPatientage(obj.optString("age"));
						mTask.setPatientname(obj.optString("name"));
						mTask.setPatientsex(obj.optString("sex"));
						mTask.setPatientCaseid(obj.optString("medicalno"));
						List<DoctorInfo> Doctors = new ArrayList<DoctorInfo>();
						obj.optString("creatorid");
						// Every task must carry a "doctors" array and every doctor a "hospital"
						// object; if either is missing, getJSONArray or getJSONObject throws and
						// the call sends nothing.
						JSONArray doctorsarr = obj.getJSONArray("doctors");
						for (int j = 0; j < doctorsarr.length(); j++) {
							DoctorInfo bean = new DoctorInfo();
							JSONObject docObj = (JSONObject) doctorsarr.get(j);
							JSONObject hospitalObj = docObj.getJSONObject("hospital");
							String arrdoctorid = docObj.optString("doctorid");
							bean.setDoctorid(arrdoctorid);
							bean.setAvatarUrl(docObj.optString("headimg"));
							bean.setTrueName(docObj.optString("truename"));
							bean.setDepartmentName(hospitalObj.optString("name"));
							int role = docObj.optInt("role");
							// Role 3 fills the leading-expert fields and role 1 the
							// creating-doctor fields; if several doctors share a role, the last
							// one in the array wins.
							if (role == 3) {
								String doctorid = docObj.optString("doctorid");
								mTask.setLeadingExpertId(doctorid);
								mTask.setLeadingExpertName(docObj.optString("truename"));
								mTask.setLeadingExperthospitalname(hospitalObj.optString("name"));
							}
							if (role == 1) {
								mTask.setCreatDoctorname(docObj.optString("truename"));
								mTask.setCreatDepartmentName(docObj.optString("departmentname"));
								mTask.setHospitalname(hospitalObj.optString("name"));
							}
							// The role is kept as text on each DoctorInfo, separate from the int
							// used for the checks above.
							bean.setRole(docObj.optString("role"));
							Doctors.add(bean);
						}
						mTask.setDoctors(Doctors);
						mTask.setAddtime(StringUtil.getInstance()
								.getListTimeStringByMyfromat(obj.optLong("addtime") * 1000L));
						tasks.add(mTask);
					}
					Bundle bundle = new Bundle();
					// The list travels in a Bundle under "tasks" with what 10, not in obj; a
					// non-zero code sends nothing.
					bundle.putParcelableArrayList("tasks", tasks);
					Message msg = Message.obtain();
					msg.setData(bundle);
					msg.what = 10;
					handler.sendMessage(msg);
				} else {
					if (startIndex == 0) {
						handler.sendEmptyMessage(12);
					} else {
						handler.sendEmptyMessage(21);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 病历解绑
	 *
	 * @param patientid
	 * @param medicalid
	 * @param handler
	 * @param mContext
	 */
	public void unbindMedical(String patientid, String medicalid, Handler handler, Context mContext) {
		try {
			// Both ids are appended unencoded.
			String returnData = HttpUtil.questDataAsString(NetConstant.unbindMedical_url,
					"&patientid=" + patientid + "&medicalid=" + medicalid);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				Message msg = Message.obtain();
				msg.what = 10;
				// Success is what 10 and echoes the medicalid argument as obj; a refusal is what
				// 11 with the server text, and a parse failure is what 13.
				msg.obj = medicalid;
				handler.sendMessage(msg);
			} else {
				String msgstr = result.optString("msg");
				Message msg = Message.obtain();
				msg.what = 11;
				msg.obj = msgstr;
				handler.sendMessage(msg);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(13);
		}
	}

	/**
	 * 病人搜索带队专家
	 *
	 * @param hospitalid
	 * @param departmentid
	 * @param handler
	 */
	public void patientSearchLeaderDoctor(String hospitalid, String departmentid, Handler handler) {
		try {
			// Both ids are appended unencoded.
			String returnData = HttpUtil.questDataAsString(NetConstant.patientSearchLeaderDoctor_url,
					"&hospitalid=" + hospitalid + "&departmentid=" + departmentid);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				String datastr = result.optString("data");
				if (!TextUtils.isEmpty(datastr)) {
					ArrayList<DoctorInfo> doctorList = new ArrayList<DoctorInfo>();
					JSONArray jsonArray = result.getJSONArray("data");
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							DoctorInfo doctor = new DoctorInfo();
							// result is reassigned to each element, and the top-level reply is not
							// read again after this point.
							result = jsonArray.getJSONObject(i);
							doctor.setDoctorid(result.optString("doctorid"));
							doctor.setTrueName(result.optString("truename"));
							doctor.setAvatarUrl(result.optString("headimg"));
							doctorList.add(doctor);
						}
					}
					Message msg = Message.obtain();
					// The list, possibly empty, is sent with what 4104; empty data or a non-zero
					// code is the empty what 4105, and a parse failure sends nothing.
					msg.what = 4104;
					msg.obj = doctorList;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(4105);
				}
			} else {
				handler.sendEmptyMessage(4105);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建新的门诊
	 *
	 * @param patientid
	 * @param medicalid
	 * @param medicalno
	 * @param name
	 * @param sex
	 * @param birthday
	 * @param hospitalid
	 * @param departmentid
	 * @param doctorid
	 * @param level
	 * @param handler
	 * @param mContext
	 */
	public void publishTask(String patientid, String medicalid, String medicalno, String name, String sex, String birthday, String hospitalid, String departmentid, String doctorid, String level, Handler handler, Context mContext) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(NetConstant.PUBLISHTASK_URL);
		try {
			MultipartEntity mutipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// All ten fields are sent as UTF-8 multipart parts.
			mutipartEntity.addPart("patientid", new StringBody(patientid, Charset.forName("UTF-8")));
			mutipartEntity.addPart("medicalid", new StringBody(medicalid, Charset.forName("UTF-8")));
			mutipartEntity.addPart("medicalno", new StringBody(medicalno, Charset.forName("UTF-8")));
			mutipartEntity.addPart("name", new StringBody(name, Charset.forName("UTF-8")));
			mutipartEntity.addPart("sex", new StringBody(sex, Charset.forName("UTF-8")));
			mutipartEntity.addPart("birthday", new StringBody(birthday, Charset.forName("UTF-8")));
			mutipartEntity.addPart("hospitalid", new StringBody(hospitalid, Charset.forName("UTF-8")));
			mutipartEntity.addPart("departmentid", new StringBody(departmentid, Charset.forName("UTF-8")));
			mutipartEntity.addPart("doctorid", new StringBody(doctorid, Charset.forName("UTF-8")));
			mutipartEntity.addPart("level", new StringBody(level, Charset.forName("UTF-8")));
			httpPost.setEntity(mutipartEntity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			// The body is read before the status check, and a non-200 status then sends nothing.
			String Response = EntityUtils.toString(response.getEntity());
			int responsecode = response.getStatusLine().getStatusCode();
			if (responsecode == 200) {
				JSONObject result = new JSONObject(Response);
				if (result.getString("code").equals("0")) {
					// The new task is parsed as in getTasksByPatientId, with the same role 3 and
					// role 1 rules, and sent with what 4097.
					JSONObject obj = result.getJSONObject("data");
					Task mTask = new Task();
					mTask.setTaskid(obj.optString("taskid"));
					mTask.setTasktype(obj.optInt("tasktype"));
					mTask.setStatus(obj.optInt("status"));
					mTask.setOrderid(obj.optString("orderid"));
					mTask.setPatientage(obj.optString("age"));
					mTask.setPatientname(obj.optString("name"));
					mTask.setPatientsex(obj.optString("sex"));
					mTask.setPatientCaseid(obj.optString("medicalno"));
					List<DoctorInfo> Doctors = new ArrayList<DoctorInfo>();
					JSONArray doctorsarr = obj.getJSONArray("doctors");
					for (int j = 0; j < doctorsarr.length(); j++) {
						DoctorInfo bean = new DoctorInfo();
						JSONObject docObj = (JSONObject) doctorsarr.get(j);
						JSONObject hospitalObj = docObj.getJSONObject("hospital");
						String arrdoctorid = docObj.optString("doctorid");
						bean.setDoctorid(arrdoctorid);
						bean.setAvatarUrl(docObj.optString("headimg"));
						bean.setTrueName(docObj.optString("truename"));
						bean.setDepartmentName(hospitalObj.optString("name"));
						int role = docObj.optInt("role");
						if (role == 3) {
							mTask.setLeadingExpertId(arrdoctorid);
							mTask.setLeadingExpertName(docObj.optString("truename"));
							mTask.setLeadingExperthospitalname(hospitalObj.optString("name"));
						}
						if (role == 1) {
							mTask.setCreatDoctorname(docObj.optString("truename"));
							mTask.setCreatDepartmentName(docObj.optString("departmentname"));
							mTask.setHospitalname(hospitalObj.optString("name"));
						}
						bean.setRole(docObj.optString("role"));
						Doctors.add(bean);
					}
					mTask.setDoctors(Doctors);
					mTask.setAddtime(StringUtil.getInstance().getListTimeStringByMyfromat(obj.optLong("addtime") * 1000L));
					Message msg = Message.obtain();
					msg.obj = mTask;
					msg.what = 4097;
					handler.sendMessage(msg);
				} else {
					String msgstr = result.optString("msg");
					Message msg = Message.obtain();
					// A refusal is what 4098 with the server text; any exception becomes the empty
					// what 66.
					msg.what = 4098;
					msg.obj = msgstr;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(66);
		}
	}

	/**
	 * 获取当前病人的代缴任务列表
	 *
	 * @param client
	 * @param clientid
	 * @param keyword
	 * @param index
	 * @param handler
	 * @param mContext
	 */
	public void proxyPay(String client, String clientid, String keyword, int index, Handler handler, Context mContext) {
		try {
			// keyword is appended unencoded, so &, = or + in a search term would split or change
			// the parameters.
			String parms = "&client=" + client + "&clientid=" + clientid + "&start=" + index + "&keyword=" + keyword;
			String returnData = HttpUtil.questDataAsString(NetConstant.proxyPay_URL, parms);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				String datastr = result.optString("data");
				if (!TextUtils.isEmpty(datastr)) {
					ArrayList<Task> tasks = new ArrayList<Task>();
					JSONArray jsonarry = result.getJSONArray("data");
					for (int i = 0; i < jsonarry.length(); i++) {
						JSONObject obj = jsonarry.getJSONObject(i);
						Task mTask = new Task();
						mTask.setTaskid(obj.optString("taskid"));
						mTask.setTasktype(obj.optInt("tasktype"));
						mTask.setStatus(obj.optInt("status"));
						mTask.setOrderid(obj.optString("orderid"));
						mTask.setPatientage(obj.optString("age"));
						mTask.setPatientname(obj.optString("name"));
						mTask.setPatientsex(obj.optString("sex"));
						// Unlike getTasksByPatientId, each task here also keeps the patient's
						// birthday.
						mTask.setPatientbirthday(obj.optString("birthday"));
						mTask.setPatientCaseid(obj.optString("medicalno"));
						List<DoctorInfo> Doctors = new ArrayList<DoctorInfo>();
						JSONArray doctorsarr = obj.getJSONArray("doctors");
						for (int j = 0; j < doctorsarr.length(); j++) {
							DoctorInfo bean = new DoctorInfo();
							JSONObject docObj = (JSONObject) doctorsarr.get(j);
							JSONObject hospitalObj = docObj.getJSONObject("hospital");
							String arrdoctorid = docObj.optString("doctorid");
							bean.setDoctorid(arrdoctorid);
							bean.setAvatarUrl(docObj.optString("headimg"));
							bean.setTrueName(docObj.optString("truename"));
							bean.setDepartmentName(hospitalObj.optString("name"));
							int role = docObj.optInt("role");
							if (role == 3) {
								String doctorid = docObj.optString("doctorid");
								mTask.setLeadingExpertId(doctorid);
								mTask.setLeadingExpertName(docObj.optString("truename"));
								mTask.setLeadingExperthospitalname(hospitalObj.optString("name"));
							}
							if (role == 1) {
								mTask.setCreatDoctorname(docObj.optString("truename"));
								mTask.setCreatDepartmentName(docObj.optString("departmentname"));
								mTask.setHospitalname(hospitalObj.optString("name"));
							}
							bean.setRole(docObj.optString("role"));
							// 意愿科室id
							String intentid = docObj.optString("intentid");
							if (!TextUtils.isEmpty(intentid)) {
								String[] idsStr = intentid.split(",", -1);
								List<String> idstsLists = Arrays.asList(idsStr);
								List<Integer> iList = new ArrayList<Integer>(idstsLists.size());
								for (String str : idstsLists) {
									iList.add(Integer.parseInt(str));
								}
								bean.setIntentidList(iList);
							}
							Doctors.add(bean);
						}
						mTask.setDoctors(Doctors);
						mTask.setAddtime(StringUtil.getInstance()
								.getListTimeStringByMyfromat(obj.optLong("addtime") * 1000L));
						// Every task must carry a "self_intent" object; if it is missing,
						// getJSONObject throws and the call ends in the catch below.
						JSONObject self_intentObj = obj.getJSONObject("self_intent");
						// 意愿科室查询
						String intentid = self_intentObj.optString("intentid");
						if (!TextUtils.isEmpty(intentid)) {
							String[] idsStr = intentid.split(",", -1);
							List<String> idstsLists = Arrays.asList(idsStr);
							List<Integer> iList = new ArrayList<Integer>(idstsLists.size());
							for (String str : idstsLists) {
								iList.add(Integer.parseInt(str));
							}
							mTask.setIntentid(iList);
						}
						// The role from self_intent is stored on the task itself, next to its own
						// intent ids.
						String role = self_intentObj.optString("role");
						mTask.setRole(role);
						tasks.add(mTask);

					}
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("tasks", tasks);
					Message msg = Message.obtain();
					msg.setData(bundle);
					// Tasks travel in a Bundle under "tasks" with what 10; empty data is the empty
					// what 11, and a non-zero code sends nothing.
					msg.what = 10;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(11);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// 工作线程没有Looper, 提示交给handler的线程; 任何消息都会关闭等待框
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
				}
			});
			// The toast and what 13 go onto the same handler queue, so the toast is posted first
			// and the message is handled after it.
			handler.sendEmptyMessage(13);
		}
	}

	/**
	 * 获取推送浏览列表
	 *
	 * @param mHandler
	 */
	public void getMessage(Handler mHandler) {
		try {
			// clientid is read from MyApplication.accountID, so this needs a completed login.
			String params ="&client=patient&clientid="+MyApplication.getInstance().accountID;
			String returnData = HttpUtil.questDataAsString(NetConstant.getMessage_url, params);
			JSONObject result = new JSONObject(returnData);
			if (result.getString("code").equals("0")) {
				String dataObjstr = result.optString("data");
				if (!TextUtils.isEmpty(dataObjstr)) {
					List<NoticeInfo> noticeinfos = new ArrayList<NoticeInfo>();
					JSONArray dataObjarr = result.getJSONArray("data");
					for (int i = 0; i < dataObjarr.length(); i++) {
						NoticeInfo noticeinfo = new NoticeInfo();
						JSONObject obj = (JSONObject) dataObjarr.get(i);
						// Every notice fetched here starts marked unread ("0").
						noticeinfo.setReaded("0");
						noticeinfo.setTitile(obj.optString("title"));
						noticeinfo.setContent(obj.optString("content"));
						noticeinfo.setAction(obj.optString("action"));
						noticeinfo.setTaskid(obj.optString("actionid"));
						// addtime is kept as the server's raw string, unlike the other lists,
						// which convert seconds to milliseconds.
						noticeinfo.setAddtime(obj.optString("addtime"));
						noticeinfo.setItemid(obj.optString("logid"));
						noticeinfos.add(noticeinfo);
					}
					Message msg = Message.obtain();
					msg.obj = noticeinfos;
					// The list is sent with what 10; empty data, a non-zero code and parse
					// failures all send nothing.
					msg.what = 10;
					mHandler.sendMessage(msg);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
