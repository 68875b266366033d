/*
 * Drives the game's in-app payment plug-ins inside an AppActivity hosted by Robolectric and checks
 * the result each one hands to IAPWrapper, read back from that stub's log line. Each test builds
 * an order as a Hashtable of plug-in keys, pays, and then acts as the outside party: it installs
 * or leaves out the paying app, answers the started activity, serves an apk over HTTP, clicks a
 * dialog button or pauses the activity. Every plug-in is also paid once with no active network and
 * is expected to answer code 1.
 */
package org.cocos2dx.plugin;

import static com.LanvaNix.ClassicFruit.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.LanvaNix.ClassicFruit.AppActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayPluginsTest {
	/**
	 * Kept so a test can drive the activity's lifecycle after setup, as the WeChat test does with
	 * pause and resume.
	 */
	private ActivityController<AppActivity> controller;
	private AppActivity app;

	@Before
	public void setUp() {
		// setup() creates, starts and resumes a fresh activity for each test, so no plug-in state
		// carries over through the activity.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		app = controller.get();
	}

	/**
	 * Reads the arguments as alternating keys and values, e.g. info("a", "1", "b", "2") gives
	 * {a=1, b=2}. info() gives an empty order, and an odd count fails on pairs[i + 1].
	 */
	private static Hashtable<String, String> info(String... pairs) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			info.put(pairs[i], pairs[i + 1]);
		}
		return info;
	}

	/**
	 * Registers the package with the shadow package manager, so a plug-in's lookup of that name
	 * finds it at this version code.
	 */
	private void install(String packageName, int versionCode) {
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = packageName;
		pkg.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(pkg);
	}

	private void noNetwork() {
		// With a null active network, the connectivity service reports no connection to the
		// plug-ins.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Pays and waits for the result that reaches plugin-x. */
	private void pay(InterfaceIAP plugin, Hashtable<String, String> info, String result) throws Exception {
		// Clearing first keeps an identical line from an earlier payment in the same test, such as
		// a second code 1, from counting for this one.
		ShadowLog.clear();
		plugin.payForProduct(info);
		// Matches the IAPWrapper stub's format, "onPayResult", the plug-in's simple class name,
		// the code and the message; result is either the code alone or the code and message.
		awaitLog("IAPWrapper", "onPayResult " + plugin.getClass().getSimpleName() + " " + result);
	}

	@Test
	public void payServicePluginsPayThroughTheInstalledApp() throws Exception {
		// Version 5 matches pay_optionpara_133 in the order below, so the requested pay-service
		// app is present and the test expects its activity to be started for a result.
		install("com.pay.service", 5);
		ShadowActivity shadowApp = shadowOf(app);
		// Both plug-ins are expected to follow the same flow and differ only in the pay_type they
		// send, alipay or unionpay.
		for (InterfaceIAP plugin : new InterfaceIAP[] { new IAPAlipaypp(app), new IAPUnionpaypp(app) }) {
			assertEquals("0.2.0", plugin.getPluginVersion());
			Hashtable<String, String> order = info("pay_optionpara_131", "com.pay.service", "pay_optionpara_133", "5",
					"pay_goodsprice", "600");
			plugin.payForProduct(order);
			await(() -> true);
			Intent request = shadowApp.getNextStartedActivityForResult().intent;
			assertEquals("com.pay.service.PayServiceActivity", request.getComponent().getClassName());
			// The order reaches the pay-service app as a serializable HashMap under "data", with
			// the goods price passed on unchanged as "600".
			HashMap<?, ?> data = (HashMap<?, ?>) request.getSerializableExtra("data");
			assertEquals("600", data.get("pay_goodsprice"));
			assertEquals(plugin instanceof IAPAlipaypp ? "alipay" : "unionpay", data.get("pay_type"));
			// RESULT_OK with no data is expected to give code 0 and the plug-in's own success
			// message.
			shadowApp.receiveResult(request, Activity.RESULT_OK, null);
			awaitLog("IAPWrapper", "onPayResult " + plugin.getClass().getSimpleName() + " 0 支付成功");

			plugin.payForProduct(order);
			await(() -> true);
			request = shadowApp.getNextStartedActivityForResult().intent;
			// A cancel is expected to give code 1 and to pass the app's "message" extra through as
			// the result message.
			shadowApp.receiveResult(request, Activity.RESULT_CANCELED, new Intent().putExtra("message", "用户取消"));
			awaitLog("IAPWrapper", "onPayResult " + plugin.getClass().getSimpleName() + " 1 用户取消");
		}
		noNetwork();
		// Even an empty order is expected to give code 1 once the network is gone.
		pay(new IAPAlipaypp(app), info(), "1");
		pay(new IAPUnionpaypp(app), info(), "1");
	}

	@Test
	public void payServicePluginsDownloadTheMissingApp() throws Exception {
		// the game's own apk stands for the pay-service app, asked for at a version that is not installed
		HttpServer server = serve(Files.readAllBytes(Paths.get(app.getApplicationInfo().sourceDir)), new ArrayList<String>());
		// Given no body, this server is expected to make a download fail with 404.
		HttpServer missing = serve(null, new ArrayList<String>());
		for (InterfaceIAP plugin : new InterfaceIAP[] { new IAPAlipaypp(app), new IAPUnionpaypp(app) }) {
			// The game's own package asked for at version 2 is expected to download, give code 2
			// with the success message and start an installer for the cached apk.
			pay(plugin, info("pay_optionpara_131", "com.LanvaNix.ClassicFruit", "pay_optionpara_133", "2",
					"pay_optionpara_132", url(server, "/pay.apk")), "2 支付插件下载成功");
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(install.getDataString().endsWith(".downloadcache/PayServicePlugin.apk"));

			// com.pay.service is not installed in this test; fetching the same apk for it is
			// expected to fail with -102 and start no installer.
			pay(plugin, info("pay_optionpara_131", "com.pay.service", "pay_optionpara_133", "5",
					"pay_optionpara_132", url(server, "/pay.apk")), "2 支付插件下载失败，请检查网络后重试！(-102)");
			assertNull(shadowOf(app).getNextStartedActivity());

			pay(plugin, info("pay_optionpara_131", "com.pay.service", "pay_optionpara_133", "5",
					"pay_optionpara_132", url(missing, "/pay.apk")), "2 支付插件下载失败，请检查网络后重试！(404)");
			// After a failed download the last dialog shown is expected to be closed.
			assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		}
		server.stop(0);
		missing.stop(0);
	}

	@Test
	public void mmPayConfirmsThenOrders() throws Exception {
		IAPMMpay plugin = new IAPMMpay(app);
		Hashtable<String, String> order = info("pay_optionpara_110", "300001", "pay_optionpara_122", "KEY",
				"pay_goodsprice", "600", "pay_goodstitile", "金币", "pay_paycode", "30000100", "pay_privateinfo", "t1");
		// The stub's order calls the listener at once with the answer set here; unpaid is expected
		// to give code 1 and ORDER_OK code 0.
		int[] answers = { Purchase.ORDER_UNPAID, Purchase.ORDER_OK };
		for (int answer : answers) {
			Purchase.setOrderAnswer(answer);
			plugin.payForProduct(order);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			String message = shadowOf(dialog).getMessage().toString();
			// The price 600 is expected to show as 6元, one hundredth of the given value, next to
			// the app name and the goods title.
			assertTrue(message, message.contains("ClassicFruit") && message.contains("金币") && message.contains("6元"));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			awaitLog("IAPWrapper", "onPayResult IAPMMpay " + (answer == Purchase.ORDER_OK ? 0 : 1));
		}
		Purchase.setOrderAnswer(Purchase.ORDER_UNPAID);
		plugin.payForProduct(order);
		// Declining the confirm dialog is expected to give code 2.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		awaitLog("IAPWrapper", "onPayResult IAPMMpay 2");
		noNetwork();
		pay(plugin, order, "1");
	}

	@Test
	public void wechatPaySendsThePayRequest() throws Exception {
		IAPWechatpay plugin = new IAPWechatpay(app);
		// The configured appid is expected to reach WeChat as the request's appId.
		plugin.configDeveloperInfo(info("plugin_appid", "wx0local"));
		Hashtable<String, String> order = info("pay_optionpara_108", "partner", "pay_optionpara_102", "prepay1",
				"pay_optionpara_106", "nonce", "pay_optionpara_105", "1700000000", "pay_optionpara_107", "signed");
		// Without WeChat installed, the plug-in is expected to give code 2 and show the install
		// toast.
		pay(plugin, order, "2");
		assertEquals("未安装微信客户端，请安装后重试，谢谢！", ShadowToast.getTextOfLatestToast());

		// Installing this package makes the WeChat stub count as installed, so its sendReq starts
		// an activity carrying the request fields.
		install("com.tencent.mm", 1);
		ShadowLog.clear();
		plugin.payForProduct(order);
		await(() -> true);
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", request.getPackage());
		assertEquals("wx0local", request.getStringExtra("appId"));
		assertEquals("prepay1", request.getStringExtra("prepayId"));
		// Sign=WXPay is not in the order, so the plug-in sets it itself.
		assertEquals("Sign=WXPay", request.getStringExtra("packageValue"));
		// The WeChat stub never answers, so a pause and resume with no reply is expected to give
		// code 2.
		controller.pause().resume();
		awaitLog("IAPWrapper", "onPayResult IAPWechatpay 2");

		noNetwork();
		pay(plugin, order, "1");
	}
}
