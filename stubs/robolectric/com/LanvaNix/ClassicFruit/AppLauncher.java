/*
 * Stand-in for the Android launcher: Robolectric hosts the app, and
 * AppActivity is created, started and resumed as a device would.
 * Run: mvn -q test-compile exec:exec@start
 */
package com.LanvaNix.ClassicFruit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppLauncher.class);
		if (!result.wasSuccessful()) {
			System.out.println(result.getFailures());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		System.out.println("AppActivity created, started and resumed: " + app.getClass().getName()
				+ ", " + app.getString(R.string.app_name));
	}
}
