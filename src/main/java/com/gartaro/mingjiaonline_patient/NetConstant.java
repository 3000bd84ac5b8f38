/*
 * Builds the server endpoint URLs from a base address that the application object supplies when
 * the class is first initialized. Static initializers run in textual order, so the static block
 * assigns base_root_url before base_URL and every later constant are computed from it. These
 * values depend on a runtime field, so they are not compile-time constants. They are fixed once at
 * class initialization and do not follow later changes to base_root_url.
 */
package com.gartaro.mingjiaonline_patient;

public class NetConstant
{
    public static  String base_root_url = "";
    static {
        // Whatever getInstance returns at first use is dereferenced here, so it must be non-null
        // by the time NetConstant is first touched.
        base_root_url = MyApplication.getInstance().base_url;
    }
	/**
	 * Joined straight onto the root with no separator, so a root R gives Rapi and then
	 * Rapi/patient_controller/login?.
	 */
	public static final String base_URL = base_root_url + "api";
	
	/**
	 * The two api controller prefixes that most endpoint constants extend; the staticdata endpoint
	 * builds on base_URL directly.
	 */
	public static final String COMMON_BASE_URL = base_URL + "/common_controller/";
	public static final String patient_base_url = base_URL + "/patient_controller/";

	/**
	 * The web URLs join the root with a leading slash and use the /mobile/ path instead of api.
	 */
	public static final String web_base_URL = base_root_url + "/mobile/common_controller/";
	public static final String web_patient_URL = base_root_url + "/mobile/patient_controller/";
	//城市列表及对应医院数据请求地址
	public static final String Hospital_data_URL = COMMON_BASE_URL + "getCityHospital?";
	//绑定/解绑病历
	public static final String bindmedical_url = patient_base_url + "bindMedical?";
	/**
	 * Constants ending in ? expect query parameters appended, such as unbindMedical_url plus a=b.
	 * Those ending in = expect a value such as an id appended directly.
	 */
	public static final String  unbindMedical_url =   patient_base_url + "unbindMedical?";
	public static final String  patientSearchLeaderDoctor_url = patient_base_url + "patientSearchLeaderDoctor?";
	public static final String GET_AD_URL = COMMON_BASE_URL + "getAD?";
	//获取登录/注册验证码请求地址
	public static final String getValidateCode_URL = COMMON_BASE_URL + "getValidateCode?";
	//验证验证码是否正确请求地址
	public static final String ValidateCode_URL = COMMON_BASE_URL + "checkValidateCode?";
	//请求注册地址
	public static final String REGISTER_URL = patient_base_url + "regitser";
	//查看个人报告
	public static final String VIEW_REPORT = patient_base_url + "viewReport?";
	//重置密码请求 地址
	public static final String reset_password_URL = COMMON_BASE_URL	+ "resetPassWord";
	//登录请求地址
	public static final String LOGIN_URL =  patient_base_url 	+ "login?";
	//平台专家介绍
	public static final String getExpertTeam_url = web_patient_URL + "index?";
	//意见反馈
	public static final String feedBack_URL = web_base_URL + "feedBack?client=patient&sourceid=";
	//查看平台功能和操作介绍
	public static final String help_URL = web_base_URL + "help?client=patient&sourceid=";
	//图片上传
	public static final String UPLOAD_IMG_URL = COMMON_BASE_URL + "upload";
	//用户修改密码请求 地址
	public static final String	editPassWord_URL = COMMON_BASE_URL
											+ "editPassWord";
	//我的账户功能明细地址
	public static final String getPaylog_URL = patient_base_url + "paylog?";
	//添加设备token地址
	public static final String	addDevice_URL = COMMON_BASE_URL
			+ "addDeviceToken?";
	//删除设备token地址
	public static final String  deleteDevice_URL = COMMON_BASE_URL
			+ "removeDeviceToken?";
	//添加个人医疗档案地址
	public static final String addHealthRecord_url  = patient_base_url + "addHealthRecord?";
	//获取支付信息
	public static final String getPayInfo_URL = COMMON_BASE_URL + "getPayInfo?";

	public static final String EDIT_INFO = patient_base_url	+ "editInfo";

	//功能介绍
	public static final String FUNSHINO_INTRODUCE = web_base_URL + "webPages";
	//查看主治
	public static final String getPatientClinicianDoctor_url = patient_base_url + "getLeaderDoctor?";

	//新建提问
	public static final String creat_patientConsult_url = patient_base_url + "patientConsult?";
	//病历详情
	public static final String getHealthFiles_url = web_patient_URL + "healthList?&patientid=";
	//问答详情
	public static final String getConsultReply_url = web_patient_URL + "consultReply?&patientid=";
	//代付
	public static final String PAY_VIA_OTHER = web_base_URL + "helpPayment?client=patient";
	//账户余额请求地址
	public static final String getBalance_URL = patient_base_url + "getPatientAccount?";
	//病例列表请求地址
	public static final String getPatientCaseInfo_URL = patient_base_url + "getPatientMedicalList?";
	public static final String searchMedial_URL = patient_base_url + "searchMedial?";

   //请求获取用户任务
	public static final String GET_MY_TASK_URL = patient_base_url + "getPatientTaskList?";
	/**
	 * Ends without ?, as do REGISTER_URL, EDIT_INFO, UPLOAD_IMG_URL, reset_password_URL and
	 * editPassWord_URL, unlike most constants here.
	 */
	public static final String PUBLISHTASK_URL = patient_base_url + "publishTask";

//	先更新静态数据(下载基础配置数据) 例如医院信息等等
	public static final String UPDATE_STATIC_DATA_URL = base_URL + "/staticdata_controller/updateData?";
	//代缴功能
	public static final String proxyPay_URL = COMMON_BASE_URL + "proxyPay?";
	//获取消息内容
	public static final String getMessage_url = COMMON_BASE_URL + "getMessage?";

	//获取更新版本
	public static final String VERSION_CHECK_URL =  COMMON_BASE_URL + "checkVersion?";
	//预付款状态
	public static final String getPrePayInfo_URL =  COMMON_BASE_URL + "getPrePayInfo?";
}
