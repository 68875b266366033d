/*
 * Payment adapter that sends a prepared order to the messaging app through the SDK's IWXAPI.
 * payForProduct checks connectivity and whether the app is installed, then on the main thread
 * builds a PayReq from the order's fields and sends it. No result arrives through
 * onActivityResult. Instead, nCallbackChecker tracks the round trip so that returning to the game
 * without a result is reported as code 2. payResult is public and static; it resets the checker
 * and unregisters the handler.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Hashtable;

public class IAPWechatpay implements InterfaceIAP, MainActivityEventHandler {
	private static final String LOG_TAG = "IAPWechatpay";
	private static Activity mContext = null;
	private static boolean bDebug = false;
	private static IAPWechatpay mAdapter = null;

	/**
	 * 0 means idle, 1 means a request was sent, and 2 means the app was left while waiting; see
	 * onPause and onResume.
	 */
	private static int nCallbackChecker = 0;
	/**
	 * Set by configDeveloperInfo and replaced in payForProduct when the order supplies its own id.
	 */
	public static String APP_ID = "";
	IWXAPI msgApi = null;

	protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	protected static void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	public IAPWechatpay(Context context) {
		mContext = (Activity) context;
		mAdapter = this;
		msgApi = WXAPIFactory.createWXAPI(mContext, null);
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		LogD("initDeveloperInfo invoked " + cpInfo.toString());

		try {
			// A missing key stores null rather than throwing.
			APP_ID = cpInfo.get("plugin_appid");
		} catch (Exception e) {
			LogE("Developer info is wrong!", e);
		}
	}

	@Override
	public void payForProduct(Hashtable<String, String> info) {
		LogD("payForProduct invoked " + info.toString());
		
		if (!networkReachable()) {
			payResult(1, "网络不可用");
		} else if (!msgApi.isWXAppInstalled()) {
			payResult(2, "网络不可用");
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(mContext, "未安装微信客户端，请安装后重试，谢谢！",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
		} else {
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Set before sending so that the onPause caused by switching apps moves it to
					// 2.
					nCallbackChecker = 1;
					PluginWrapper.setMainActivityEventHandler(mAdapter);

					// 尝试使用服务器返回的APP_ID
					String appid = info
							.get("pay_optionpara_110");
					// A non-empty server id overwrites the static APP_ID, so later payments
					// without one reuse it.
					if (appid != null && appid.length() > 0) {
						APP_ID = appid;
						LogD("wechat use server APP_ID : " + APP_ID);
					} else {
						LogD("wechat use local APP_ID : " + APP_ID);
					}

					PayReq req = new PayReq();

					req.appId = APP_ID;
					req.partnerId = info
							.get("pay_optionpara_108");
					req.prepayId = info
							.get("pay_optionpara_102");
					// Fixed package value; the other fields come from the order unchanged.
					req.packageValue = "Sign=WXPay";
					req.nonceStr = info
							.get("pay_optionpara_106");
					req.timeStamp = info
							.get("pay_optionpara_105");
					req.sign = info
							.get("pay_optionpara_107");

					LogD("req.appId=" + req.appId);
					LogD("req.partnerId=" + req.partnerId);
					LogD("req.prepayId=" + req.prepayId);
					LogD("req.packageValue=" + req.packageValue);
					LogD("req.nonceStr=" + req.nonceStr);
					LogD("req.timeStamp=" + req.timeStamp);
					LogD("req.sign=" + req.sign);

					// Registers whichever id was chosen just before the request is sent.
					msgApi.registerApp(APP_ID);
					msgApi.sendReq(req);
				}
			});
		}

	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return "Unknown version";
	}

	private boolean networkReachable() {
		boolean bRet = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			if (netInfo == null) {
				bRet = false;
			} else {
				bRet = netInfo.isAvailable();
			}
		} catch (Exception e) {
			LogE("Fail to check network status", e);
		}
		LogD("NetWork reachable : " + bRet);
		return bRet;
	}

	public static void payResult(final int ret, final String msg) {
		// Clearing the checker first stops a later onResume from reporting a second result.
		nCallbackChecker = 0;
		PluginWrapper.setMainActivityEventHandler(null);

		PluginWrapper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				IAPWrapper.onPayResult(mAdapter, ret, msg);
				LogD("Wechatpay result : " + ret + " msg : " + msg);
			}
		});
	}

	@Override
	public String getPluginVersion() {
		return "0.2.0";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onResume() {
		// 发起支付时检查器置为1，离开应用时 onPause 将其置为2；
		// 回到应用时若仍为2，说明尚未收到支付结果，按中途返回处理
		if (nCallbackChecker == 2) {
			payResult(2, "");
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
		// Only a pending request (1) is promoted, so pausing at other times has no effect.
		if (nCallbackChecker == 1) {
			nCallbackChecker = 2;
		}
	}
}
