/*
 * Routes in-app purchase requests to a separately installed payment plugin app, and first
 * downloads and offers to install that app when the installed version does not match.
 * payForProduct checks connectivity, then tags the request on the main thread and calls
 * onPayStart. onPayStart either starts the plugin's activity for a result or starts the APK
 * download. The activity result and every download outcome end in onPayResult, which unregisters
 * the activity event handler, shows a toast and reports to IAPWrapper on the GL thread. The
 * context, current instance, HTTP client and progress dialog are static, so the most recently
 * constructed instance's activity serves all of them.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class IAPAlipaypp implements InterfaceIAP, MainActivityEventHandler {

	// 日志标签
	private static final String LOG_TAG = "IAPAlipaypp";
	/**
	 * Gates LogD output and is also copied into each request as the pay_debug entry; it changes
	 * only through setDebugMode.
	 */
	private static boolean bDebug = false;

	// 支付插件的请求码
	private static final int mPayRequestCode = 11100;

	// 上下文
	private static Activity mContext = null;

	// 当前实例
	private static IAPAlipaypp mAdapter = null;

	// http请求客户端
	private static AsyncHttpClient mHttpClient = new AsyncHttpClient();

	// 下载进度条
	private static ProgressDialog mDownloadProgress = null;

	/**
	 * 工具类:打印错误信息
	 * 
	 * @method: LogE
	 * @param msg
	 * @param e
	 */
	protected static void LogE(String msg, Exception e) {
		Log.e(IAPAlipaypp.LOG_TAG, msg, e);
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

	/**
	 * The context must be an Activity, or the cast throws; onPayResult reports against the
	 * instance stored in the static mAdapter.
	 */
	public IAPAlipaypp(Context context) {
		// 设置上下文
		mContext = (Activity) context;
		// 设置this pointter
		mAdapter = this;
	}

	/*
	 * 初始化开发人员信息
	 */
	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		// 不做操作
	}

	/*
	 * 内购支付商品
	 */
	@Override
	public void payForProduct(Hashtable<String, String> info) {

		LogD("payForProduct invoked " + info.toString());

		/*
		 * 检测网络连接是否正常： 网络异常情况下会执行到onPayResult方法
		 */
		if (!networkReachable()) {

			// Code 1 is the failure code here; the message is toasted and passed on to IAPWrapper.
			onPayResult(1, "网络未连接，请检查后重试！");

		} else {

			PluginWrapper.runOnMainThread(new Runnable() {

				@Override
				public void run() {

					/*
					 * 设定支付类型，在这里为固定值alipay
					 */
					info.put("pay_type", "alipay");

					/*
					 * 设定debug模式是否打开
					 */
					info.put("pay_debug", bDebug ? "true" : "false");

					// The two entries put above change the caller's own table, so they also appear
					// in the Intent data built in onPayStart.
					onPayStart(info);
				}
			});
		}
	}

	/*
	 * 设置调试模式
	 */
	@Override
	public void setDebugMode(boolean switcher) {
		bDebug = switcher;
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
		// Any exception while querying connectivity leaves the result false, so a failed check is
		// treated as offline.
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

	/*
	 * 获取支付版本号
	 */
	@Override
	public String getPluginVersion() {
		return "0.2.0";
	}

	/**
	 * 
	 * 功能: 检测支付插件是否已安装且版本匹配
	 * 
	 * @method: isPayServicePluginInstall
	 * @param pluginPackageName
	 * @param versionCode
	 * @return evaluates this object: true or false
	 */
	protected boolean isPayServicePluginInstall(String pluginPackageName,
			int versionCode) {

		// Requires an exact version match. With 6 required, an installed 5 or 7 both return false
		// and trigger a download. An absent package yields 0 from getInstalledApkVersionCode, so
		// it also fails unless 0 is required.
		int verCode = getInstalledApkVersionCode(mContext, pluginPackageName);
		return (versionCode == verCode);

	}

	/**
	 * 
	 * 功能: 下载并且安装apk
	 * 
	 * @method: downloadAndInstallApk
	 * @param downloadUrl
	 * @param pluginPackageName
	 */
	protected void downloadAndInstallApk(String downloadUrl,
			final String pluginPackageName) {

		/*
		 * 支持下载进度显示
		 */
		mDownloadProgress = new ProgressDialog(mContext);
		mDownloadProgress
				.setMessage("正在下载支付插件...");
		mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadProgress
				.setProgressNumberFormat("%1d kb/%2d kb");
		// Back presses and outside taps are ignored, so the dialog stays up until
		// onPluginServiceApkUpdateCompleted dismisses it.
		mDownloadProgress.setCancelable(false);
		mDownloadProgress
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						mHttpClient.cancelAllRequests(true);
					}
				});
		mDownloadProgress.show();

		// Enables redirects, including relative and circular ones, and gives each request a 10
		// second timeout.
		mHttpClient.setEnableRedirects(true, true, true);
		mHttpClient.setTimeout(10 * 1000);

		// Responses with any other Content-Type go to onFailure rather than onSuccess.
		String[] allowedContentTypes = new String[] {
				"application/vnd.android.package-archive",
				"application/octet-stream" };

		mHttpClient.get(downloadUrl, new BinaryHttpResponseHandler(
				allowedContentTypes) {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {

				// The APK is always written under the same name, so an earlier download is deleted
				// and replaced.
				String fileName = getFileCachePath("PayServicePlugin.apk");
				File file = new File(fileName);
				try {
					if (file.exists()) {
						file.delete();
					}

					file.createNewFile();

					OutputStream stream = new FileOutputStream(file);
					try {
						stream.write(binaryData);
					} finally {
						stream.close();
					}

					/*
					 * 只安装支付插件的apk
					 */
					PackageInfo apk = mContext.getPackageManager()
							.getPackageArchiveInfo(fileName, 0);
					// The downloaded archive must parse and declare the expected package;
					// otherwise nothing is installed and error code -102 is reported.
					if (apk == null || !pluginPackageName.equals(apk.packageName)) {
						onPluginServiceApkUpdateCompleted(false, -102);
						return;
					}

					/*
					 * 安装apk
					 */
					installApk(mContext, fileName);

					// Success here means the installer was launched, not that installation
					// finished, which is why the user is told to pay again afterwards.
					onPluginServiceApkUpdateCompleted(true, 0);
				} catch (IOException e) {
					LogE("Fail to write plugin apk", e);
					// -101 marks a file write failure, kept apart from the HTTP status codes that
					// onFailure passes.
					onPluginServiceApkUpdateCompleted(false, -101);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {

				// The HTTP status code becomes the number shown in brackets in the failure toast.
				onPluginServiceApkUpdateCompleted(false, statusCode);

			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// Sizes are shown in kilobytes, matching the dialog's number format.
				mDownloadProgress.setMax((int) totalSize / 1024);
				mDownloadProgress.setProgress((int) bytesWritten / 1024);
			}

		});
	}

	/**
	 * 
	 * 功能: 下载并且安装之后的回调
	 * 
	 * @method: onPluginServiceApkUpdateCompleted
	 * @param success
	 * @param errCode
	 */
	protected void onPluginServiceApkUpdateCompleted(boolean success,
			int errCode) {
		// Every download outcome passes through here, which is what closes the non-cancelable
		// dialog.
		mDownloadProgress.dismiss();

		if (success) {
			// Code 2 is used for both download outcomes, so the caller sees neither a payment
			// success nor a plain failure. For example, errCode -102 yields a message ending in
			// (-102).
			onPayResult(
					2,
					"支付插件下载成功，请安装后重新支付！");
		} else {
			onPayResult(
					2,
					String.format(
							"支付插件下载失败，请检查网络后重试！(%d)",
							errCode));
		}

	}

	/**
	 * 
	 * 功能: 得到文件缓存路径 用来把文件缓存到sdcard
	 * 
	 * @method: getFileCachePath
	 * @param fileName
	 *            : 文件名
	 * @return String
	 */
	public String getFileCachePath(String fileName) {

		// Falls back to the external storage root when the public Downloads directory is
		// unavailable. Files go into a hidden .downloadcache folder that is created on demand.
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (path == null) {
			path = Environment.getExternalStorageDirectory();
		}
		File cachePath = new File(path, ".downloadcache");
		if (!cachePath.exists()) {
			cachePath.mkdirs();
		}

		File file = new File(cachePath, fileName);
		return file.toString();
	}

	/**
	 * 
	 * 功能: 支付开始
	 * 
	 * @method: onPayStart
	 * @param info
	 *            : 支付数据
	 */
	protected void onPayStart(Hashtable<String, String> info) {

		// The plugin package name, its download URL and the required version code all come from
		// the request table. A missing or non-numeric version entry makes parseInt throw.
		String pluginPackageName = info.get("pay_optionpara_131");

		String pluginDownloadUrl = info.get("pay_optionpara_132");

		int versionCode = Integer.parseInt(info.get("pay_optionpara_133"));

		/*
		 * 检测插件是否已经安装，且版本合适
		 */
		if (!isPayServicePluginInstall(pluginPackageName, versionCode)) {
			downloadAndInstallApk(pluginDownloadUrl, pluginPackageName);
		} else {
			// Copies the entries into a HashMap, which is passed whole as the Serializable data
			// extra.
			Map<String, String> data = new HashMap<String, String>();
			final Iterator<String> itr = info.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				data.put(key, info.get(key));
			}

			final Intent intent = new Intent();

			// The plugin must expose an activity named PayServiceActivity inside its own package;
			// for example, package a.b gives a.b.PayServiceActivity.
			ComponentName comp = new ComponentName(pluginPackageName,
					pluginPackageName + ".PayServiceActivity");
			intent.setComponent(comp);
			intent.setAction("android.intent.action.VIEW");
			intent.putExtra("data", (Serializable) data);

			// Registering before the launch lets onActivityResult receive the plugin's result;
			// onPayResult clears the registration again.
			PluginWrapper.setMainActivityEventHandler(this);

			try {
				mContext.startActivityForResult(intent, mPayRequestCode);
			} catch (Exception e) {
				LogE("Fail to start plugin activity", e);
				onPayResult(1,
						"支付失败，支付插件未安装");
			}

		}
	}

	private static void onPayResult(final int ret, final String message) {

		// After this, activity results are no longer routed to this class until the next payment
		// registers it again.
		PluginWrapper.setMainActivityEventHandler(null);

		if ((null != message) && (message.length() > 0)) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}

		// The result is delivered on the GL thread, while the toast is shown on the calling
		// thread.
		PluginWrapper.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				IAPWrapper.onPayResult(mAdapter, ret, message);
			}
		});
	}

	/**
	 * 
	 * 方法说明: 得到已安装的支付插件的版本
	 * 
	 * @method: getInstalledApkVersionCode
	 * @param context
	 * @param packageName
	 * @return version code of the application.
	 */
	public int getInstalledApkVersionCode(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		int versionCode = 0;

		try {
			PackageInfo info = packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			// Any failure, including a package that is not installed, leaves the value at 0.
			versionCode = info.versionCode;
		} catch (Exception e) {
			LogE("Fail to get plugin package info", e);
		}
		return versionCode;
	}

	/**
	 * 方法说明:安装apk
	 * 
	 * @method: installApk
	 * @param context
	 * @param apkPath
	 */
	public void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the system installer through a file URI with the package-archive MIME type.
		intent.setDataAndType((Uri.parse("file://" + apkPath)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 方法说明: 处理支付插件返回的结果
	 * 
	 * @method: onActivityResult
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 首先检验请求码是否匹配
		if (requestCode == mPayRequestCode) {
			// 在检查返回码,正确则onPayResult->Success
			if (resultCode == Activity.RESULT_OK) {
				// Only RESULT_OK counts as success. Any other code, including a cancel, is a
				// failure carrying the plugin's message extra; that extra may be null, and then no
				// toast is shown.
				onPayResult(0, "支付成功");
			} else {
				// 失败时返回插件给出的信息
				String message = "";
				if (data != null) {
					message = data.getStringExtra("message");
				}
				onPayResult(1, message);
			}
		}

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

}
