/*
 * Stand-in for the game's C++ (libcocos2dcpp.so), which is not here: its
 * callbacks in JniHelper log what they receive.
 */
package com.LanvaNix.ClassicFruit;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniHelper.class)
public class ShadowJniHelper {
	private static final String TAG = "JniHelper";

	@Implementation
	public static void nativeOnInvokeCFunction(final Object data) {
		Log.i(TAG, "nativeOnInvokeCFunction " + data);
	}

	@Implementation
	public static void nativeUpdateDownloadStatus(int byteDL, int totalByte, long time) {
		Log.i(TAG, "nativeUpdateDownloadStatus " + byteDL + "/" + totalByte);
	}

	@Implementation
	public static void nativeDownloadEnd(int status) {
		Log.i(TAG, "nativeDownloadEnd " + status);
	}

	@Implementation
	public static void nativeOnReceivedSMS(String sender, String content, long time) {
		Log.i(TAG, "nativeOnReceivedSMS " + sender + " " + content + " " + time);
	}
}
