/*
 * Stand-in for plugin-x: runs a plug-in's work on the main or GL thread and
 * hands the main activity's results and lifecycle to the plug-in's handler.
 */
package org.cocos2dx.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PluginWrapper {
	private static MainActivityEventHandler sEventHandler = null;

	public static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void runOnGLThread(Runnable runnable) {
		((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(runnable);
	}

	public static void setMainActivityEventHandler(MainActivityEventHandler handler) {
		sEventHandler = handler;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sEventHandler != null) {
			sEventHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onResume() {
		if (sEventHandler != null) {
			sEventHandler.onResume();
		}
	}

	public static void onPause() {
		if (sEventHandler != null) {
			sEventHandler.onPause();
		}
	}

	public static void onDestroy() {
		if (sEventHandler != null) {
			sEventHandler.onDestroy();
		}
	}
}
