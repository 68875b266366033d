/*
 * Stand-in for the XG push SDK's client: the token that registration made, "" before it.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
	public static String getToken(Context context) {
		return context.getSharedPreferences(XGPushManager.PREFS_NAME, Context.MODE_PRIVATE)
				.getString("token", "");
	}
}
