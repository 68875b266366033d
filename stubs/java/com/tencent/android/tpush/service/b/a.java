/*
 * Stand-in for the XG push SDK's message manager: the two reports that the
 * kept report runnable (class i) sends. No push server is here, so each is logged.
 */
package com.tencent.android.tpush.service.b;

import android.content.Context;
import android.util.Log;

public class a {
	private static final String TAG = "MessageManager";

	static void access$2800(a owner, Context context, Object unused) {
		Log.i(TAG, "report 1 from " + context.getPackageName());
	}

	static void access$2900(a owner, Context context, long time) {
		Log.i(TAG, "report 2 from " + context.getPackageName() + " at " + time);
	}
}
