/*
 * Stand-in for plugin-x: what a plug-in is told of the main activity.
 */
package org.cocos2dx.plugin;

import android.content.Intent;

public interface MainActivityEventHandler {
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void onResume();

	public void onPause();

	public void onDestroy();
}
