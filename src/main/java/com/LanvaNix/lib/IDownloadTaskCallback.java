/*
 * Callbacks a download task reports progress and per-file completion through.
 */
package com.LanvaNix.lib;

public interface IDownloadTaskCallback {
	public void onProgressUpdate(String fileName, float progress);

	public void onDownloadCompleted(String fileName, boolean success);
}
