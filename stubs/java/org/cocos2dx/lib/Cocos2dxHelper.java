/*
 * Stand-in for the Cocos2d-x engine's helper: the integer settings the
 * project calls, kept in SharedPreferences.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {
	private static final String PREFS_NAME = "Cocos2dxPrefsFile";

	public static int getIntegerForKey(String key, int defaultValue) {
		return Cocos2dxActivity.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getInt(key, defaultValue);
	}

	public static void setIntegerForKey(String key, int value) {
		Cocos2dxActivity.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putInt(key, value).commit();
	}
}
