/*
 * Downloads one file over HTTP on a background thread, resuming from a byte offset saved in
 * Cocos2dx preferences and checking the result against the md5 that FilesDownloadManager derives
 * from the save path. doInBackground takes the URL and save path as params[0] and params[1] and
 * saves the running byte count under a key built from that md5, so an interrupted run can
 * continue. Progress and the final outcome go to the optional callback on the UI thread.
 */
package com.LanvaNix.lib;

import android.os.AsyncTask;
import android.util.Log;

import com.alvolio.utils.Md5Helper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxHelper;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {

	public final static int RESULT_DOWNLOAD_FAILED = -1;
	public final static int RESULT_DOWNLOAD_OK = 0;
	public final static int RESULT_DOWNLOAD_CANCEL = 1;

	/**
	 * Expected total size: the response's content length plus the bytes already on disk.
	 */
	private int length = 0;

	private IDownloadTaskCallback _downloadTaskNotify = null;
	private String _downloadFileName = "";
	private String _downloadFileSavePath = "";
	private String _downloadFileMd5 = "";
	private String _downloadUrl = "";

	public void setTaskNotify(IDownloadTaskCallback taskNotify) {
		_downloadTaskNotify = taskNotify;
	}

	protected void onPreExecute() {

	}

	@Override
	protected Integer doInBackground(String... params) {
		int retCode = DownloadTask.RESULT_DOWNLOAD_FAILED;
		InputStream in = null;
		RandomAccessFile raf = null;
		HttpGet httpget = null;
		try {
			_downloadUrl = params[0];
			_downloadFileSavePath = params[1];
			_downloadFileMd5 = FilesDownloadManager.getMd5FromFileName(_downloadFileSavePath);
			Log.i("DownloadTask", "try to download file: " + _downloadFileSavePath);

			File file = new File(_downloadFileSavePath);
			_downloadFileName = file.getName();

			final String localDownloadTaskKey = "DownloadTask_" + _downloadFileMd5;
			// The stored value is 0 (or missing) for a fresh start, a positive count of bytes
			// already written, or -1 for a finished and verified file.
			int downloadBytes = Cocos2dxHelper.getIntegerForKey(localDownloadTaskKey, 0);

			// -1 marks a finished download; reuse it only if the md5 still matches
			if (file.exists()) {
				if (downloadBytes == -1) {
					String md5 = Md5Helper.getFileMD5(file);
					if (_downloadFileMd5.equalsIgnoreCase(md5)) {
						return DownloadTask.RESULT_DOWNLOAD_OK;
					} else {
						downloadBytes = 0;
					}
				}
			} else {
				// With no file on disk, any stored offset is ignored and the download starts from
				// zero.
				downloadBytes = 0;
			}

			HttpClient client = new DefaultHttpClient();
			httpget = new HttpGet(_downloadUrl);
			if (downloadBytes > 0) {
				// A stored offset of 5000 sends "bytes=5000-", asking only for the rest of the
				// file.
				httpget.setHeader("RANGE", "bytes=" + downloadBytes + "-");
				Log.i("DownloadTask", "download continue from rang: " + downloadBytes);
			}
			HttpEntity entity = client.execute(httpget).getEntity();
			// Resuming at 5000 with a 3000-byte response gives length 8000, the denominator for
			// progress.
			length = (int) entity.getContentLength() + downloadBytes;
			in = entity.getContent();
			// A fresh start removes any stale file so leftover bytes cannot survive past the new
			// content.
			if (downloadBytes == 0 && file.exists()) {
				file.delete();
			}
			file.createNewFile();
			raf = new RandomAccessFile(file, "rw");
			raf.seek(downloadBytes);

			byte[] buffer = new byte[1024 * 20];
			int count = -1;
			while ((count = in.read(buffer)) != -1) {
				downloadBytes = downloadBytes + count;
				raf.write(buffer, 0, count);
				// The offset is saved after every chunk, so an interruption resumes at the last
				// written byte.
				Cocos2dxHelper.setIntegerForKey(localDownloadTaskKey, downloadBytes);
				publishProgress(downloadBytes,length);
			}
			entity.consumeContent();
			raf.close();
			raf = null;
			String md5 = Md5Helper.getFileMD5(file);
			if (_downloadFileMd5.equalsIgnoreCase(md5)) {
				retCode = DownloadTask.RESULT_DOWNLOAD_OK;
				Cocos2dxHelper.setIntegerForKey(localDownloadTaskKey, -1);
			} else {
				retCode = DownloadTask.RESULT_DOWNLOAD_FAILED;
				// On a checksum mismatch the offset resets to 0, so the next run downloads the
				// whole file again.
				Cocos2dxHelper.setIntegerForKey(localDownloadTaskKey, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (raf != null) {
					raf.close();
				}

				if (httpget != null) {
					// Aborting the request releases the connection on both success and failure
					// paths.
					httpget.abort();
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

		return retCode;
	}

	protected void onProgressUpdate(Integer... progress) {
		if (null != _downloadTaskNotify) {
			// For example, 4000 of 8000 bytes reports 0.5.
			float p = ((float)progress[0]) / progress[1];
			_downloadTaskNotify.onProgressUpdate(_downloadFileName, p);
			Log.i("DownloadTask", String.format("download progress = %f", p));
		}
	}

	protected void onPostExecute(Integer retCode) {
		// Any code other than OK or FAILED, including the cancel code, falls through without
		// notifying the callback.
		switch (retCode) {
		case RESULT_DOWNLOAD_OK:
			Log.i("DownloadTask","download success!");
			if (null != _downloadTaskNotify) 
				_downloadTaskNotify.onDownloadCompleted(_downloadFileName, true);
			break;
		case RESULT_DOWNLOAD_FAILED:
			Log.i("DownloadTask","download failed! url=" + _downloadUrl);
			if (null != _downloadTaskNotify)
				_downloadTaskNotify.onDownloadCompleted(_downloadFileName, false);
			break;
		default:
			break;
		}
	}

}
