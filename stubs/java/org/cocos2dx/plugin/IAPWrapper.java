/*
 * Stand-in for plugin-x: the game's C++ is not here, so a pay result is logged.
 */
package org.cocos2dx.plugin;

import android.util.Log;

public class IAPWrapper {
	/**
	 * plugin-x hands the result to native code on the GL thread; this stub logs it at once, on the
	 * calling thread.
	 */
	public static void onPayResult(InterfaceIAP obj, int ret, String msg) {
		Log.i("IAPWrapper", "onPayResult " + obj.getClass().getSimpleName() + " " + ret + " " + msg);
	}
}
