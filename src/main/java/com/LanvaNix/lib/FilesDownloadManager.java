package com.LanvaNix.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.alvolio.utils.Md5Helper;

import java.io.File;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Downloads files into the cache folder, each named by its md5,
 * retrying a failed download up to the times it was given
 */
public class FilesDownloadManager implements IDownloadTaskCallback {
	private final static String TAG = FilesDownloadManager.class.getName();

	/**
	 * A network type that allows the download only over wifi.
	 */
	public final static int NETWORK_TYPE_WIFI = 1;

	private static FilesDownloadManager sInstance = null;

	/**
	 * Both maps are keyed by md5 file name. Calling downloadFile again for the same name replaces
	 * its url and resets its retry count.
	 */
	private HashMap<String, String> mDownloadUrls = new HashMap<String, String>();
	private HashMap<String, Integer> mRetryTimes = new HashMap<String, Integer>();

	public static FilesDownloadManager getInstance() {
		if (sInstance == null) {
			sInstance = new FilesDownloadManager();
		}
		return sInstance;
	}

	/**
	 * Get the cache path of a file: external Downloads (else external storage), then .downloadcache
	 */
	public String getFileCachePath(String fileName) {
		// The public Downloads directory can be null, in which case the external storage root is
		// used instead.
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (path == null) {
			path = Environment.getExternalStorageDirectory();
		}
		File cachePath = new File(path, ".downloadcache");
		if (!cachePath.exists()) {
			cachePath.mkdirs();
		}
		return new File(cachePath, fileName).toString();
	}

	/**
	 * Get the md5 that a file's name gives: the name up to its first dot.
	 */
	public static String getMd5FromFileName(String path) {
		String name = new File(path).getName();
		// For example, "ab12.tar.gz" gives "ab12", and a name with no dot is returned whole.
		int dot = name.indexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * Download a file into the cache folder.
	 * @param networkType NETWORK_TYPE_WIFI: only over wifi; any other value: over any active network
	 * @param retryTimes how many times a failed download is tried again
	 */
	public void downloadFile(String url, String md5FileName, int networkType, int retryTimes) {
		ConnectivityManager conn = (ConnectivityManager) Cocos2dxActivity.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conn.getActiveNetworkInfo();
		// When there is no network, or wifi is required but missing, the request is dropped: no
		// task, no callback, no retry.
		if (netInfo == null || (networkType == NETWORK_TYPE_WIFI && netInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
			Log.i(TAG, "network not allowed for download: " + md5FileName);
			return;
		}
		mDownloadUrls.put(md5FileName, url);
		mRetryTimes.put(md5FileName, retryTimes);
		startDownloadTask(md5FileName);
	}

	private void startDownloadTask(String md5FileName) {
		DownloadTask task = new DownloadTask();
		task.setTaskNotify(this);
		task.execute(mDownloadUrls.get(md5FileName), getFileCachePath(md5FileName));
	}

	/**
	 * Whether the cached file is whole: its md5 matches its name.
	 */
	public boolean isDownloadCompleted(String fileName) {
		File file = new File(getFileCachePath(fileName));
		// Case-insensitive, so upper- or lower-case md5 names both match. An unreadable file
		// hashes to "", which never matches.
		return file.exists() && getMd5FromFileName(fileName).equalsIgnoreCase(Md5Helper.getFileMD5(file));
	}

	@Override
	public void onProgressUpdate(String fileName, float progress) {
		Log.i(TAG, "onProgressUpdate " + fileName + ": " + progress);
	}

	@Override
	public void onDownloadCompleted(String fileName, boolean success) {
		Log.i(TAG, "onDownloadCompleted " + fileName + ": " + success);
		Integer retryTimes = mRetryTimes.get(fileName);
		// retryTimes 2 means at most 3 attempts in all. A success leaves the stored count
		// unchanged.
		if (!success && retryTimes != null && retryTimes > 0) {
			mRetryTimes.put(fileName, retryTimes - 1);
			startDownloadTask(fileName);
		}
	}
}
