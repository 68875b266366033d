/*
 * Sends text to the Android log with tag "Log", choosing the call by comparing the integer level
 * with Level ordinals; any other value logs a warning.
 */
package com.LanvaNix.ClassicFruit;

import android.util.Log;

public class JniLogHelper {

	public static void LogC(int lev, String text) {
		if (lev == Level.Verbose.ordinal()) {
			Log.v("Log", text);
		} else if (lev == Level.Debug.ordinal()) {
			Log.d("Log", text);
		} else if (lev == Level.Info.ordinal()) {
			Log.i("Log", text);
		} else if (lev == Level.Warn.ordinal()) {
			Log.w("Log", text);
		} else if (lev == Level.Error.ordinal()) {
			Log.e("Log", text);
		} else {
			Log.w("Log", text);
		}
	}
}
