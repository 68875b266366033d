/*
 * Stand-in for the XG push SDK's log.
 */
package com.tencent.android.tpush.a;

import android.util.Log;

public class a {
	public static void h(String tag, String msg) {
		Log.e(tag, msg);
	}
}
