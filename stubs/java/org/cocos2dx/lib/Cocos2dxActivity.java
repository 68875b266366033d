/*
 * Stand-in for the Cocos2d-x engine's activity: no GL view and no native
 * library, only the context and the GL-thread hand-off that the project calls.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	// There is no GL thread here: the runnable runs on the UI thread.
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
