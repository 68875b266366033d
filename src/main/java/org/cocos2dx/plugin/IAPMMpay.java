/*
 * Handles in-app purchases through a Purchase SDK instance. Each request is checked for
 * connectivity and shown to the user in a confirmation dialog, and only on confirmation is it
 * ordered with a shared listener. The constructor sets the static activity, instance, Purchase
 * object and listener that payForProduct and payResult rely on, so it must run before any payment.
 * Results reach IAPWrapper through the static payResult.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;

import mm.purchasesdk.Purchase;

public class IAPMMpay implements InterfaceIAP {

	// 日志标签
	private static final String LOG_TAG = "IAPMMpay";
	// 是否已经初始化
	public static boolean sIsInit = false;
	// 是否是debug模式
	private static boolean bDebug = false;
	public static MMIAPHandler sMmIapHandler;

	// 上下文
	private static Activity mContext = null;
	// 当前实例
	private static IAPMMpay mAdapter = null;
	// MM 支付实例
	public static Purchase sPurchase;
	// 监听
	public static MMIAPListener sMmListener;

	/**
	 * 工具类:打印错误信息
	 * 
	 * @method: LogE
	 * @param msg
	 * @param e
	 */
	protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	/**
	 * 工具类:打印调试信息
	 * 
	 * @method: LogD
	 * @param msg
	 */
	protected static void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	// 构造函数
	public IAPMMpay(Context context) {
		// 设置上下文
		mContext = (Activity) context;
		// 设置类指针
		mAdapter = this;
		// 创建Purchase实例
		sPurchase = Purchase.getInstance();
		// 创建监听
		sMmListener = new MMIAPListener(mContext, null);
	}

	/*
	 * 初始化开发人员信息
	 */
	@Override
	public void configDeveloperInfo(Hashtable<String, String> info) {
		LogD("initDeveloperInfo invoked " + info.toString());
	}

	/*
	 * 内购支付商品
	 */
	@Override
	public void payForProduct(Hashtable<String, String> info) {
		LogD("payForProduct invoked " + info.toString());
		if (!networkReachable()) {
			// When there is no active network, code 1 is reported directly and no dialog is shown.
			payResult(1, "网络不可用");
		} else {
			// The dialog has to be built on the UI thread, so all request handling below runs
			// there.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// 首先设置App信息
					try {
						// App info is set from two request entries on every payment; if this
						// throws, the error is printed and the order still goes ahead.
						sPurchase.setAppInfo(
								info.get("pay_optionpara_110"),
								info.get("pay_optionpara_122"));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// The application label resource supplies the name shown in the dialog.
					String appName = mContext.getString(mContext.getApplicationInfo().labelRes);
					if (appName == null) {
						appName = "";
					}

					// 首先组拼商品信息用于显示
					int price = Integer.parseInt(info
							.get("pay_goodsprice"));
					String goodsName = info.get("pay_optionpara_126");
					if (TextUtils.isEmpty(goodsName)) {
						goodsName = info.get("pay_goodstitile");
					}
					// pay_goodsprice is divided by 100 with integer division, so 650 shows as 6元
					// and 99 as 0元.
					String msg = String.format("名称:%s \n商品:%s \n价格:%d元 ",
							appName, goodsName, price / 100);

					new AlertDialog.Builder(mContext)
							.setTitle("购买确认")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(msg)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												// 发起购买请求
												Log.i(
														LOG_TAG,
														"pay_privateinfo size "
																+ info
																		.get("pay_privateinfo")
																		.length());

												// Orders a quantity of 1 with the request's pay code
												// and private info. The outcome goes to sMmListener
												// rather than back through this method.
												sPurchase
														.order(mContext,
															   info.get("pay_paycode"), 
															   1,
															   info.get("pay_privateinfo"), 
															   false,
															   sMmListener);
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Cancelling reports code 2 with an empty message on
											// the GL thread.
											PluginWrapper
													.runOnGLThread(new Runnable() {
														@Override
														public void run() {
															payResult(
																	2,
																	"");
														}
													});
										}
									}).show();
				}
			});
		}
	}

	/*
	 * 设置调试模式
	 */
	@Override
	public void setDebugMode(boolean bDebugMode) {
		bDebug = bDebugMode;
	}

	/*
	 * 获取SDK版本号
	 */
	@Override
	public String getSDKVersion() {
		return "Unknown version";
	}

	/**
	 * 工具方法，检测手机是否开启网络服务
	 * 
	 * @method: networkReachable
	 * @return 网络状态
	 */
	private boolean networkReachable() {
		// Any exception while querying connectivity leaves the result false.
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

	/**
	 * 返回支付结果
	 * @param result
	 * @param message
	 */
	public static void payResult(int result, String message) {
		// Calls IAPWrapper on whichever thread invokes it, unlike the cancel path, which posts to
		// the GL thread first.
		IAPWrapper.onPayResult(mAdapter, result, message);
		LogD("IAPMMpay result : " + result + " msg : " + message);
	}

	/*
	 * 获取支付版本号
	 */
	@Override
	public String getPluginVersion() {
		return "0.2.0";
	}

}
