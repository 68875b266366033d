/*
 * Stand-in for the XG push SDK's client. No push server is here: a
 * registration makes this device's token once and keeps it, with the
 * account and the tags, in SharedPreferences.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {
	static final String PREFS_NAME = "XGPush";

	public static void registerPush(Context context, String account) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit().putString("account", account);
		if (!prefs.contains("token")) {
			editor.putString("token", UUID.randomUUID().toString().replace("-", ""));
		}
		editor.commit();
	}

	public static void setTag(Context context, String tag) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Set<String> tags = new HashSet<String>(prefs.getStringSet("tags", new HashSet<String>()));
		tags.add(tag);
		prefs.edit().putStringSet("tags", tags).commit();
	}
}
