/*
 * Shows the payment details for a task, lets the patient choose balance, Alipay or WeChat, and
 * asks the server for a payment order, then switches to a success panel. The Task extra is read
 * first; processLogic then fetches pre-pay info on a pool thread, and the result reaches mhandler,
 * where initUIdata parses the amounts into needpay, totalprice and apimoney. The checkbox
 * listeners and onClick keep paytype and apimoney in step, and the pay button sends both through
 * payTaskFromService. Alipay orders are run by PayTask on a worker thread that reports back as
 * SDK_PAY_FLAG. WeChat requests return through onNewIntent to onResp. Each success path shows the
 * success container, and leaving the screen after that returns the taskId with RESULT_OK.
 */
package com.gartaro.mingjiaonline_patient.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.gartaro.mingjiaonline_patient.MyApplication;
import com.gartaro.mingjiaonline_patient.R;
import com.gartaro.mingjiaonline_patient.activity.BaseActivity;
import com.gartaro.mingjiaonline_patient.db.bean.PayBean;
import com.gartaro.mingjiaonline_patient.db.bean.PayResult;
import com.gartaro.mingjiaonline_patient.db.bean.Task;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.view.SimpleAlertDialog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler, View.OnClickListener {
	/**
	 * Message code posted back to mhandler by the Alipay worker thread; its value 1 differs from
	 * every other code handled there (10–19 and 99).
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int PAYDETAILTOPAYSUCCESS = 1;
	private static final String TAG = "PayActivity";
	private Context mContext;
	/**
	 * Task from the TASK_BEAN extra; its task id goes into both server requests and is returned to
	 * the caller as "taskId".
	 */
	private Task payBean;
	/**
	 * Filled only when get_payinfo_ok arrives; the checkbox listeners read its prices, so they
	 * rely on it having loaded.
	 */
	private PayBean ordBean;
	public static String TASK_BEAN = "taskBean";
	private IWXAPI api;
	private RelativeLayout mPayDetailContainer;
	private LinearLayout mPaySuccessContainer;
	private Button mPayFinish;
	private Button mBack;
	private TextView tv_titile;
	private TextView need_pay;
	private TextView balance;
	private TextView total_price, packagename;
	private double mybalance;

	/**
	 * Server's payprice. When it is 0 the balance alone covers the order, and that value selects
	 * the branch in every listener and click case below.
	 */
	private double needpay;

	private LinearLayout ll_pay_bancel;

	private RelativeLayout rl_balance_pay, rl_alipay, rl_wx_pay;
	private CheckBox cb_alipay, cb_weixin, cb_banlce;

	/**
	 * Payment method sent to the server: "alipay", "wechatpay", or "" when the balance alone pays.
	 */
	private String paytype = "alipay";

	/**
	 * Amount sent with getPayInfo. For example, with a total of 100 and a payprice of 30, it is 30
	 * while the balance box is checked and 100 once it is unchecked.
	 */
	private double apimoney;
	private double totalprice;

	/**
	 * Message codes that NetTool and the pay thread post to mhandler.
	 */
	public static final int get_payinfo_ok = 17;
	public static final int get_payinfo_fail = 18;
	public static final int pay_task_ok = 10;
	private String payinfo;

	private TextView tv_my_banlance;
	private TextView tv_balce_midd;

	public static final int pay_task_fail = 11;
	public static final int pay_task_null = 12;
	public static final int pay_task_by_banlance = 16;
	public static final int pay_wx_task_ok = 13;
	public static final int sever_exception = 19;
	public static final int TIME_OUT = 99;
	private boolean isProxy;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_pay);
		getIntentData();
		mContext = this;
	}


	private void getIntentData() {
		payBean = getIntent().getParcelableExtra(TASK_BEAN);
		isProxy = getIntent().getBooleanExtra("isProxy",false);
	}

	@Override
	protected void findViewById() {
		mPayDetailContainer = (RelativeLayout)findViewById(R.id.rl_pay_detail_container);
		mPaySuccessContainer = (LinearLayout)findViewById(R.id.ll_pay_success_container);
		mPayFinish = (Button)findViewById(R.id.btn_finish);
		mBack = (Button)findViewById(R.id.bt_back);
		btn_pay = (Button)findViewById(R.id.btn_pay);
		tv_titile = (TextView)findViewById(R.id.tv_titile);
		need_pay = (TextView)findViewById(R.id.need_pay);
		balance = (TextView)findViewById(R.id.balance);
		tv_my_banlance = (TextView)findViewById(R.id.tv_my_banlance);
		tv_balce_midd = (TextView)findViewById(R.id.tv_balce_midd);
		tv_titile.setText("支付详情");

		total_price = (TextView)findViewById(R.id.total_price);
		packagename = (TextView)findViewById(R.id.packagename);
		need_pay = (TextView)findViewById(R.id.need_pay);
		ll_pay_bancel = (LinearLayout)findViewById(R.id.ll_pay_bancel);

		rl_balance_pay = (RelativeLayout)findViewById(R.id.rl_balance_pay);
		rl_alipay = (RelativeLayout)findViewById(R.id.rl_alipay);
		rl_wx_pay = (RelativeLayout)findViewById(R.id.rl_wx_pay);

		cb_alipay = (CheckBox)findViewById(R.id.cb_alipay);
		cb_weixin = (CheckBox)findViewById(R.id.cb_weixin);
		cb_banlce = (CheckBox)findViewById(R.id.cb_banlce);

	}

	@Override
	protected void setListener() {
		mBack.setOnClickListener(this);
		btn_pay.setOnClickListener(this);
		rl_balance_pay.setOnClickListener(this);
		rl_alipay.setOnClickListener(this);
		rl_wx_pay.setOnClickListener(this);
		mPayFinish.setOnClickListener(this);

		// Changes only apimoney and the shown amount (and paytype in the balance-only case). The
		// other two listeners pick the external method.
		cb_banlce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Balance covers the whole order, so the server receives paytype "" and an
					// amount of 0.
					if(needpay==0){//余额足够，无需额外支付
						paytype="";
						need_pay.setText("￥0.00");
						apimoney=0;
					}else{
						apimoney = needpay;
						need_pay.setText("￥" + ordBean.getPayprice());
						Log.d(TAG, "apimoney="+apimoney);
					}


					Log.d(TAG, "余额被选中了");
				} else {//不使用余额

					// When needpay is 0, unchecking leaves apimoney alone; checking Alipay or
					// WeChat afterwards sets it to totalprice.
					if(needpay!=0){//不使用余额时按总金额支付
						apimoney = totalprice;
						need_pay.setText("￥" + ordBean.getTotalprice());
						Log.d(TAG, "apimoney="+apimoney);
					}

					Log.d(TAG, "余额被取消了");
				}
			}
		});

		cb_alipay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking does nothing, so paytype keeps its last value until another method is
				// checked.
				if (isChecked) {
					paytype = "alipay";
					Log.d(TAG, "支付宝选中了");
					if(needpay==0){//余额足够时不支持部分余额付款，按总金额支付
						apimoney = totalprice;
						need_pay.setText("￥" + ordBean.getTotalprice());
					}
				} else {
					Log.d(TAG, "支付宝取消了");
				}
			}
		});

		cb_weixin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					paytype = "wechatpay";
					Log.d(TAG, "微信被选中了");
					if(needpay==0){//余额足够时不支持部分余额付款，按总金额支付
						apimoney = totalprice;
						need_pay.setText("￥" + ordBean.getTotalprice());
					}
				} else {
					Log.d(TAG, "微信被取消了");
				}
			}
		});

	}

	/**
	 * Runs once the pre-pay info arrives. The balance and payprice strings must be numeric,
	 * because Double.parseDouble throws NumberFormatException otherwise. totalprice stays 0 when
	 * the total is empty or the text "null".
	 */
	private void initUIdata(PayBean ordBean) {
		// 订单的总金额
		total_price.setText("￥" + ordBean.getTotalprice());
		need_pay.setText("￥" + ordBean.getPayprice());
		// 账户余额
		balance.setText("￥" + ordBean.getBalance());
		tv_my_banlance.setText("余额支付￥" + ordBean.getBalance());
		if(!TextUtils.isEmpty(ordBean.getTotalprice())&&!ordBean.getTotalprice().equals("null")){
			totalprice = Double.parseDouble(ordBean.getTotalprice());
		}
		mybalance = Double.parseDouble(ordBean.getBalance());
		needpay = Double.parseDouble(ordBean.getPayprice());

		if(needpay == 0){//余额足够不需要在支付的情况
			ll_pay_bancel.setVisibility(View.GONE);
			tv_balce_midd.setVisibility(View.VISIBLE);
			cb_banlce.setBackgroundResource(R.drawable.checkbox_btn_selector_paytype);
			//金额显示总金额
			need_pay.setText("￥" + ordBean.getTotalprice());
			apimoney = totalprice;
		}else{
			ll_pay_bancel.setVisibility(View.VISIBLE);
			tv_balce_midd.setVisibility(View.GONE);
			cb_banlce.setBackgroundResource(R.drawable.checkbox_btn_selector_paytype2);
			// This checked state is the default, so the amount sent starts as needpay.
			cb_banlce.setChecked(true);//默认选中余额支付

			apimoney = needpay;
		}

		// Runs after the needpay branch and overrides it. A zero balance dims the balance row and
		// stops it taking clicks, whatever needpay is.
		if (mybalance == 0) {//如果余额是0
			ll_pay_bancel.setVisibility(View.GONE);
			tv_balce_midd.setVisibility(View.VISIBLE);
			rl_balance_pay.setAlpha(0.5f);
			rl_balance_pay.setClickable(false);
			cb_banlce.setBackgroundResource(R.drawable.order_detail_pay_default);
		}

	}

	@Override
	protected void processLogic(){
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// Passes the launching intent to WeChat so that a payment response carried by it reaches
		// onResp.
		api.handleIntent(getIntent(), this);
		showSystemWaiting("获取支付信息");
		//发送延时消息，超时未处理就提示超时
		mhandler.sendEmptyMessageDelayed(TIME_OUT,15000L);
		// The network call runs off the main thread; NetTool posts its result to mhandler, which
		// was created on the activity's thread.
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			public void run() {
				NetTool.getInstance().getPrePayInfo(payBean.getTaskid(),payBean.getLeadingExpertId(),
						"patient", MyApplication.getInstance().accountID, mhandler, mContext);
			}
		});

	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// 5: 微信支付的回调类型
		if(resp.getType() == 5){
			// Only codes 0, -1 and -2 are handled; any other code leaves the screen unchanged.
			switch (resp.errCode) {
				case 0:
					doAfterPaySuccess();

					break;
				case -1:
					showPayDialog("提示","支付失败");
					break;
				case -2:
					showPayDialog("提示","支付失败");
					break;
			}
		}
	}

	private SimpleAlertDialog dialog;

	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			 // Any reply cancels every pending TIME_OUT. A reply arriving after the timeout toast
			 // is still processed normally.
			 if(msg.what!=TIME_OUT){
				 mhandler.removeMessages(TIME_OUT);
			 }
			DissSystemWaiting();

			switch (msg.what) {
				case sever_exception:
					Toast.makeText(mContext, "服务器数据异常", Toast.LENGTH_SHORT).show();
					break;
				case get_payinfo_ok:

					ordBean = (PayBean)msg.obj;
					initUIdata(ordBean);
					break;
				case get_payinfo_fail:
					Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				// PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and
				// hands its result string back as SDK_PAY_FLAG.
				case pay_task_ok://支付宝
					payinfo = (String)msg.obj;
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							// 构造PayTask 对象
							PayTask alipay = new PayTask(WXPayEntryActivity.this);
							// 调用支付接口，获取支付结果
							String result = alipay.pay(payinfo, true);
							Message msg = new Message();
							msg.what = SDK_PAY_FLAG;
							msg.obj = result;
							mhandler.sendMessage(msg);
						}
					};
					// 启动线程
					Thread payThread = new Thread(payRunnable);
					payThread.start();
					break;
				case pay_task_fail://支付失败
					if(msg.obj!=null){
						Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
					}
					break;
				case pay_task_null:
					Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
				// The outcome does not come back through this handler. WeChat later delivers it
				// through onNewIntent to onResp.
				case pay_wx_task_ok://唤醒微信
					PayReq req = (PayReq)msg.obj;
					api.sendReq(req);
					break;
				// The server settled the order from the balance, so no external payment step
				// follows.
				case pay_task_by_banlance:
					doAfterPaySuccess();
					break;
				case SDK_PAY_FLAG:
					// Only the result status is examined; any status other than the two below
					// shows the failure dialog.
					PayResult payResult = new PayResult((String)msg.obj);
					payResult.getResult();
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();
						doAfterPaySuccess();
					} else {
						// "8000"代表支付结果还在等待确认
						if (TextUtils.equals(resultStatus, "8000")) {
							Toast.makeText(mContext, "支付结果确认中", Toast.LENGTH_SHORT).show();

						} else {
							// 其他值判断为支付失败
							showPayDialog("提示","支付失败");
						}
					}
					break;
				case TIME_OUT:
					Toast.makeText(mContext, "请求超时,请稍后重试...", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	public void showPayDialog(String title, String content) {
		// Created once and reused; each call only replaces the title and the content text.
		if (dialog == null) {
			dialog = new SimpleAlertDialog(mContext, R.style.mycustomDialog) {
				@Override
				public void clickCallBack() {
				}
			};
		}
		dialog.show();
		dialog.setInfoText(title);
		dialog.setContentText(content);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent. handleIntent needs api, which
		// processLogic creates.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	private Button btn_pay;


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_back://back
			case R.id.btn_finish://finish
				onBackPressed();
				break;
			case R.id.rl_balance_pay:
				// For example, with needpay 0, tapping this row forces the balance on and both
				// external methods off. Through the listeners this sets paytype to "" and apimoney
				// to 0.
				if(needpay==0){//余额足够时只使用余额支付一种方式
					cb_banlce.setChecked(true);
					cb_alipay.setChecked(false);
					cb_weixin.setChecked(false);
				}else{//余额不足时可以余额+其他支付方式进行支付
					cb_banlce.setChecked(!cb_banlce.isChecked());
				}
				break;
			case R.id.rl_alipay:
				// Unchecking the balance first lets the Alipay listener then set apimoney to the
				// full total.
				if(needpay==0){//余额足够时改用支付宝，则取消余额选中
					cb_banlce.setChecked(false);
				}
				cb_alipay.setChecked(true);
				cb_weixin.setChecked(false);
				break;

			case R.id.rl_wx_pay:
				if(needpay==0){//余额足够时改用微信，则取消余额选中
					cb_banlce.setChecked(false);
				}
				cb_alipay.setChecked(false);
				cb_weixin.setChecked(true);
				break;

			case R.id.btn_pay://pay
				// The WeChat app must be installed and report an API level of at least 0x22000001
				// before any order is requested. Alipay and balance payments skip these checks.
				if (paytype.equals("wechatpay")) {
					if (!api.isWXAppInstalled()) {
						Toast.makeText(mContext, "没有安装微信,请先安装微信", Toast.LENGTH_SHORT).show();
						break;
					} else {
						if (api.getWXAppSupportAPI() < 0x22000001) {
							Toast.makeText(mContext, "微信版本不支持支付，请升级微信", Toast.LENGTH_SHORT).show();
							break;
						}
					}
				}
				// Sends the current paytype; apimoney is read inside payTaskFromService.
				payTaskFromService(payBean.getTaskid(), paytype);
				break;
		}
	}

	/**
	 * The parameter paytype shadows the field. apimoney is read when the pool thread runs, not
	 * when this method is called.
	 */
	protected void payTaskFromService( final String taskid, final String paytype) {
		Log.d(TAG, "paytype="+paytype+":::apimoney="+apimoney);
		// If getPayInfo throws, no reply is posted; this timeout is then what dismisses the
		// waiting dialog.
		mhandler.sendEmptyMessageDelayed(TIME_OUT,15000L);
		showSystemWaiting("正在生成支付订单");
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			public void run() {
				try {
					NetTool.getInstance().getPayInfo(taskid,paytype ,apimoney,MyApplication.getInstance().accountID, mhandler, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The success container's visibility also serves as the paid flag that onBackPressed checks.
	 */
	private void doAfterPaySuccess(){
		mPayDetailContainer.setVisibility(View.GONE);
		mPaySuccessContainer.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns RESULT_OK with taskId and finishes for any request or result code.
		data.putExtra("taskId", payBean.getTaskid());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed(){
		// The caller receives taskId and RESULT_OK only once the success panel is showing;
		// otherwise the result is left as it was.
		if(mPaySuccessContainer.getVisibility() == View.VISIBLE){
			Intent intent = new Intent();
			intent.putExtra("taskId",payBean.getTaskid());
			setResult(RESULT_OK,intent);
		}
		super.onBackPressed();
	}

}
