/*
 * Static helpers that the app calls for device and platform tasks: reading the SIM operator code,
 * downloading and installing an update APK, copying text to the clipboard, opening URLs,
 * registering with the Tencent push service and copying an image resource to private storage. The
 * APK download is tracked by an id kept in the default shared preferences. queryDownloadStatus
 * reads that id and is driven by a one-second timer and by a download-complete broadcast receiver.
 * It passes progress and the final result to native code on the GL thread. The static initializer
 * needs AppActivity.getInstance() to be set before the class is first used.
 */
package com.LanvaNix.ClassicFruit;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class JniHelper {
	public static native void nativeOnInvokeCFunction(final Object data);

	/**
	 * Called from queryDownloadStatus while a download runs, with bytes so far, total bytes and
	 * milliseconds since the download row was last modified.
	 */
	public static native void nativeUpdateDownloadStatus(int byteDL,
			int totalByte, long time);

	/**
	 * Receives 0 after a successful download and 1 after a failed one.
	 */
	public static native void nativeDownloadEnd(int status);

	private static final String TAG = JniHelper.class.getName();
	private static final String TMP_FILENAME = "ClassicFruit.apk";

	/**
	 * Preference key for the enqueued download id; downloadApkAndInstall treats its presence as a
	 * download already in progress.
	 */
	private static final String DL_ID = "downloadId";

	private static DownloadManager sDownloadManager = null;

	/**
	 * Read by the polling task on every tick; success or failure sets it false, and the next tick
	 * then cancels that task.
	 */
	private static boolean sUpdateDownloadStatus = false;

	private static SharedPreferences sPrefs = null;

	/**
	 * One Timer shared by all calls; each downloadApkAndInstall call schedules another one-second
	 * task on it.
	 */
	private static Timer sUpdateTimer = new Timer();
	private static BroadcastReceiver receiver;

	static {
		// Runs once, on first use of the class; the receiver only triggers a status query, which
		// works out what to do from the stored id.
		AppActivity app = AppActivity.getInstance();
		assert (app != null);
		sDownloadManager = (DownloadManager) app
				.getSystemService(Context.DOWNLOAD_SERVICE);
		sPrefs = PreferenceManager.getDefaultSharedPreferences(app);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				Log.v("intent", intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0) + "");
				queryDownloadStatus();
			}
		};
	}

	public static String getSimOperator() {
		AppActivity app = AppActivity.getInstance();
		// Returns an empty string when there is no activity.
		String operator = "";
		if (app == null) {
			return operator;
		}

		TelephonyManager telManager = (TelephonyManager) app
				.getSystemService(Context.TELEPHONY_SERVICE);
		operator = telManager.getSimOperator();
		Log.i(TAG, "operator is null.");
		if (operator == null) {
			return "";
		}
		Log.i(TAG, "operator is " + operator);
		return operator;
	}

	/**
	 * 判断是为电信卡
	 */
	public static boolean isChinaTelecom() {

		String operator = getSimOperator();
		Log.i(TAG, "operator is null.");
		if (operator == null) {
			return false;
		}
		Log.i(TAG, "operator is " + operator);
		// A match needs the exact code string, so an empty operator returns false.
		if (operator.equals("46003"))
			return true;

		return false;
	}

	/**
	 * 判断是否为联通卡
	 */
	public static boolean isChinaUnicom() {

		String operator = getSimOperator();
		Log.i(TAG, "operator is null.");
		if (operator == null) {
			return false;
		}
		Log.i(TAG, "operator is " + operator);
		if (operator.equals("46001") || operator.equals("46010"))
			return true;

		return false;
	}

	/**
	 * 判断是否为移动卡
	 */
	public static boolean isChinaMobile() {

		String operator = getSimOperator();
		Log.i(TAG, "operator is null.");
		if (operator == null) {
			return false;
		}
		Log.i(TAG, "operator is " + operator);
		if (operator.equals("46000") || operator.equals("46002")
				|| operator.equals("46007"))
			return true;

		return false;
	}

	/**
	 * 下载并安装新版本的Apk
	 */
	public static void downloadApkAndInstall(String url) {
		Log.i(TAG, "downloadApkAndInstall, url:" + url);

		AppActivity app = AppActivity.getInstance();
		assert (app != null);

		// With an id already stored, the existing download's status is queried instead of
		// enqueuing a second one; the receiver and polling timer are set up in both cases.
		if (!sPrefs.contains(DL_ID)) {
			Uri resource = Uri.parse(encodeGB(url));
			DownloadManager.Request request = new DownloadManager.Request(
					resource);

			/*
			 * 设置允许使用的网络类型，可选值： DownloadManager.Request#NETWORK_MOBILE
			 * DownloadManager.Request#NETWORK_WIFI
			 */
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
					| DownloadManager.Request.NETWORK_WIFI);
			request.setAllowedOverRoaming(false);
			// 设置文件类型，可以在下载结束后自动打开该文件
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			// The MIME type comes from the original URL's extension, not from the encoded URI.
			String mimeString = mimeTypeMap
					.getMimeTypeFromExtension(MimeTypeMap
							.getFileExtensionFromUrl(url));
			request.setMimeType(mimeString);
			// 设置为可见和可管理
			request.setVisibleInDownloadsUi(true);
			// 设置文件存放目录
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, TMP_FILENAME);
			request.setTitle("更新-" + app.getResources().getString(R.string.app_name));
			// 入列，开始下载
			long id = sDownloadManager.enqueue(request);
			// 存储下载id，这对后续查询是有帮助的
			sPrefs.edit().putLong(DL_ID, id).commit();
		} else {
			queryDownloadStatus();
		}

		// 注册广播接收下载完成Intent
		app.registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// 启动下载状态定时更新器
		sUpdateDownloadStatus = true;
		// Starts polling right away and repeats every 1000 ms until the flag is cleared.
		sUpdateTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (!sUpdateDownloadStatus) {
					cancel();
				} else {
					queryDownloadStatus();
				}
			}

		}, 0, 1000);
	}

	public static String encodeGB(String string) {
		// 转换中文编码
		String[] split = string.split("/");
		for (int i = 1; i < split.length; i++) {
			try {
				split[i] = URLEncoder.encode(split[i], "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			split[0] = split[0] + "/" + split[i];
		}
		split[0] = split[0].replaceAll("\\+", "%20");// 处理空格
		return split[0];
	}

	private static void queryDownloadStatus() {
		Cursor c = null;
		try {
			DownloadManager.Query query = new DownloadManager.Query();
			// With no stored id, the query filters on id 0.
			query.setFilterById(sPrefs.getLong(DL_ID, 0));
			c = sDownloadManager.query(query);
			// When no row matches, nothing changes; the paused and pending states are only logged.
			if (c.moveToFirst()) {
				int status = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				AppActivity app = AppActivity.getInstance();
				assert (app != null);

				switch (status) {

				case DownloadManager.STATUS_PAUSED:
					Log.v("down", "STATUS_PAUSED");
					break;

				case DownloadManager.STATUS_PENDING:
					Log.v("down", "STATUS_PENDING");
					break;

				case DownloadManager.STATUS_RUNNING:
					final int fileSize = c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					final int bytesDL = c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					// Example: now = 10500 ms and last modified = 10000 ms gives time = 500.
					final long time = System.currentTimeMillis()
							- c.getLong(c
									.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
					Log.v("down", "STATUS_RUNNING");
					Log.v("down status:", bytesDL + ", " + fileSize + ", "
							+ time);
					// Native callbacks are posted to the GL thread, not run on the timer or
					// receiver thread.
					app.runOnGLThread(new Runnable() {

						@Override
						public void run() {
							nativeUpdateDownloadStatus(bytesDL, fileSize, time);
						}

					});
					break;

				case DownloadManager.STATUS_SUCCESSFUL:
					Log.v("down", "下载完成");
					String url = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					Log.d(TAG, "Column local uri : " + url);
					// Clears every entry in the default preferences, the id included, so the next
					// downloadApkAndInstall call enqueues a new download.
					sPrefs.edit().clear().commit();
					installApk(url);
					sUpdateDownloadStatus = false;

					app.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							nativeDownloadEnd(0);
						}
					});
					break;

				case DownloadManager.STATUS_FAILED:
					Log.v("down", "STATUS_FAILED");
					// The failed download is removed from DownloadManager before the stored id is
					// cleared.
					sDownloadManager.remove(sPrefs.getLong(DL_ID, 0));
					sPrefs.edit().clear().commit();
					sUpdateDownloadStatus = false;
					app.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							nativeDownloadEnd(1);
						}
					});
					break;
				}
			}
		} catch (Exception ex) {
			// Any exception here is printed, and the finally block still closes the cursor.
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * 返回外部路径
	 */
	public static String getSDCardPath() {
		File path = Environment.getExternalStorageDirectory();
		return path.getAbsolutePath();
	}

	/**
	 * 返回下载的Apk文件路径
	 */
	public static String getUpdateApkFilePath() {
		// Falls back to the external storage root, then deletes any existing file with that name
		// so the returned path does not point at an old copy.
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (path == null) {
			path = Environment.getExternalStorageDirectory();
		}
		path.mkdirs();
		File file = new File(path, TMP_FILENAME);
		if (file.exists()) {
			file.delete();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Opens the downloaded file's local URI as a package archive; exceptions from startActivity
	 * are printed.
	 */
	private static void installApk(String url) {
		AppActivity app = AppActivity.getInstance();
		if (app != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				app.startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@TargetApi(11)
	private static void share(String msg) {
		ClipboardManager clipManager = AppActivity.getInstance()
				.getClipManager();
		if (clipManager != null) {
			if (Build.VERSION.SDK_INT >= 11) {
				android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) clipManager;
				ClipData clipData = ClipData.newPlainText(null,
						msg);
				clipboardManager.setPrimaryClip(clipData);
			} else {
				clipManager.setText(msg);
			}
		}
	}

	/**
	 * Any exception from startActivity, such as no app being able to handle the URL, is ignored.
	 */
	private static void openUrl(String url) {
		AppActivity app = AppActivity.getInstance();

		if (app != null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				app.startActivity(i);
			} catch (Exception ex) {
			}
		}
	}

	private static void registerXGPush(final String account) {
		final AppActivity app = AppActivity.getInstance();
		assert (app != null);
		app.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "registerXGPush, account:" + account);
				XGPushManager.registerPush(app, account);
				// The tag is "bornid_" plus the last two characters, e.g. account "user42" gives
				// "bornid_42"; accounts shorter than two characters get no tag.
				if (account.length() >= 2) {
					setTagXGPush("bornid_" + account.substring(account.length() - 2, account.length()));
				}
			}

		});
	}

	private static void setTagXGPush(final String tag) {
		final AppActivity app = AppActivity.getInstance();
		assert (app != null);
		app.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "setTagXGPush, tag:" + tag);
				XGPushManager.setTag(app, tag);
			}

		});
	}

	/**
	 * 拷贝文件
	 */
	@TargetApi(16)
	private static boolean LoadFileByPlatform(String networkFileName) {
		// Writes the launcher drawable into the app files directory under networkFileName; the
		// name only sets the destination file, and the return value is true only when the copy
		// finishes.
		boolean result = false;
		AppActivity app = AppActivity.getInstance();
		assert (app != null);
		if (null != app) {
			try {
				Log.v("地址", networkFileName);
				OutputStream myOutput = new FileOutputStream(new File(
						app.getFilesDir(), networkFileName));

				Resources r = AppActivity.getContext().getResources();
				int sourceDensity = 0;
				DisplayMetrics dm = r.getDisplayMetrics();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					sourceDensity = dm.densityDpi;
					// From API 16 on, the display density is set to 480 so the resource is opened
					// at that density, and it is restored after the copy.
					dm.densityDpi = 480;
					r.updateConfiguration(r.getConfiguration(), dm);
				}

				InputStream inputStream = r
						.openRawResource(R.drawable.ic_launcher); // 资源图片
				// Copies in 1444-byte chunks until read returns -1.
				byte[] buffer = new byte[1444];
				int length;

				while ((length = inputStream.read(buffer)) != -1) {
					myOutput.write(buffer, 0, length);
				}
				inputStream.close();

				myOutput.close();
				Log.v("复制成功", "复制成功");
				result = true;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					dm.densityDpi = sourceDensity;
					r.updateConfiguration(r.getConfiguration(), dm);
				}
			} catch (Exception e) {
				Log.e("复制失败", "复制失败");
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private static void pickImage(String amount) {
		final AppActivity app = AppActivity.getInstance();
		if (app != null) {
			app.pickImage(amount);
		}
	}
	
	public static String getXGToken() {
		// Reads the push token through the application context.
		return XGPushConfig.getToken(AppActivity.getInstance().getApplicationContext());
	}
	
	public static String getDebugLoginAddress() {
		// Returns the contents of that file on the SD card, read through the activity.
		return AppActivity.getInstance().getSDCardFileContent("game_login_cfg.ini");
	}
	
    public static native void nativeOnReceivedSMS(String sender, String content, long time);
}
