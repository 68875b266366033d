/*
 * Robolectric tests of JniHelper's static helpers, called the way the game calls them. They cover
 * carrier flags from the SIM operator, the update APK download with install or failure report,
 * sharing, opening a URL, copying a launcher image, the debug login address file, native log
 * levels and push registration. Private statics are reached by reflection. Native callbacks are
 * checked through log lines under the JniHelper tag.
 */
package com.LanvaNix.ClassicFruit;

import static com.LanvaNix.ClassicFruit.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JniHelperTest {
	private AppActivity app;

	/** Keeps each cursor that the download manager hands out, to see that it is closed. */
	@Implements(DownloadManager.class)
	public static class RecordingDownloadManager extends ShadowDownloadManager {
		/**
		 * Static, so every shadow instance adds to one list; a copy-on-write list lets another
		 * thread add cursors while the test iterates.
		 */
		static final List<Cursor> cursors = new CopyOnWriteArrayList<Cursor>();

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// Delegates to the normal shadow and only records the cursor, so query results are
			// unchanged.
			Cursor cursor = super.query(query);
			cursors.add(cursor);
			return cursor;
		}
	}

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@Test
	public void carrierFollowsTheSimOperator() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The last operator is empty; index i must set only its own carrier flag for i 0 to 2 and
		// none for "", so "46010" at i = 1 makes isChinaUnicom alone true.
		String[] operators = { "46000", "46010", "46003", "" };
		for (int i = 0; i < operators.length; i++) {
			shadowOf(telephony).setSimOperator(operators[i]);
			assertEquals(operators[i], JniHelper.getSimOperator());
			assertEquals(i == 0, JniHelper.isChinaMobile());
			assertEquals(i == 1, JniHelper.isChinaUnicom());
			assertEquals(i == 2, JniHelper.isChinaTelecom());
		}
	}

	@Test
	@Config(shadows = RecordingDownloadManager.class)
	public void updateApkDownloadsThenInstallsOrReportsFailure() throws Exception {
		// One byte is written to the update path; asking for the path again must return the same
		// path and remove that file.
		File old = new File(JniHelper.getUpdateApkFilePath());
		Files.write(old.toPath(), new byte[] { 1 });
		assertEquals(old.getPath(), JniHelper.getUpdateApkFilePath());
		assertFalse(old.exists());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), JniHelper.getSDCardPath());

		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		Field manager = JniHelper.class.getDeclaredField("sDownloadManager"); // kept from the first activity that JniHelper met
		manager.setAccessible(true);
		manager.set(null, downloads);
		// Read to get the downloadId the helper stores, which identifies the request inside the
		// shadow download manager.
		SharedPreferences prefs = (SharedPreferences) staticField(JniHelper.class, "sPrefs");
		// Runs one download that succeeds and one that fails; only the successful one may lead to
		// an install.
		for (int status : new int[] { DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_FAILED }) {
			JniHelper.downloadApkAndInstall("http://127.0.0.1/更新 包.apk");
			DownloadManager.Request request = shadowOf(downloads).getRequest(prefs.getLong("downloadId", -1));
			// The URL's non-ASCII characters and space must reach the download request escaped
			// exactly like this.
			assertEquals("http://127.0.0.1/%B8%FC%D0%C2%20%B0%FC.apk", shadowOf(request).getUri().toString());
			shadowOf(request).setStatus(status);
			// Waits for the report sent when the download ends, 0 for success and 1 for failure.
			awaitLog("JniHelper", "nativeDownloadEnd " + (status == DownloadManager.STATUS_SUCCESSFUL ? 0 : 1));
			// Clearing the log stops the second round's wait from matching the first round's line.
			ShadowLog.clear();
			Thread.sleep(1100); // the poller's next tick comes after its download ended
		}
		// Exactly one install intent is started, for the file at the update path, and none follows
		// it.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(old.getPath(), install.getData().getPath());
		assertNull(shadowOf(app).getNextStartedActivity());
		// At least one status query was made, and every cursor it returned has been closed.
		assertFalse(RecordingDownloadManager.cursors.isEmpty());
		for (Cursor cursor : RecordingDownloadManager.cursors) {
			assertTrue(cursor.isClosed());
		}
	}

	@Test
	public void shareOpenUrlAndLauncherImageCopy() throws Exception {
		callStatic(JniHelper.class, "share", "come and play");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("come and play", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		callStatic(JniHelper.class, "openUrl", "http://127.0.0.1/news");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals("http://127.0.0.1/news", view.getDataString());

		// Density is recorded before copying the launcher image and checked after, so the copy
		// must leave the display metrics as they were.
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		float density = metrics.density;
		int densityDpi = metrics.densityDpi;
		// The helper must report success and leave a non-empty file of that name in the app's
		// files folder.
		assertEquals(true, callStatic(JniHelper.class, "LoadFileByPlatform", "share_icon.png"));
		assertTrue(new File(app.getFilesDir(), "share_icon.png").length() > 0);
		assertEquals(density, app.getResources().getDisplayMetrics().density, 0);
		assertEquals(densityDpi, app.getResources().getDisplayMetrics().densityDpi);
	}

	@Test
	public void debugLoginAddressAndCLog() throws Exception {
		// Empty while the config file is absent; once it exists its contents come back unchanged.
		assertEquals("", JniHelper.getDebugLoginAddress());
		Files.write(new File(Environment.getExternalStorageDirectory(), "game_login_cfg.ini").toPath(),
				"127.0.0.1:8080".getBytes());
		assertEquals("127.0.0.1:8080", JniHelper.getDebugLoginAddress());

		// An Error level given as its ordinal logs at ERROR; the unknown level 9 falls back to
		// WARN, both under the tag "Log".
		JniLogHelper.LogC(Level.Error.ordinal(), "from C");
		JniLogHelper.LogC(9, "unknown level");
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Log").get(0).type);
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("Log").get(1).type);
	}

	@Test
	public void xgPushRegistersWithBirthTag() throws Exception {
		// No token before registration; afterwards a non-empty one is expected, and the tag
		// bornid_34 is expected for player id player1234.
		assertEquals("", JniHelper.getXGToken());
		callStatic(JniHelper.class, "registerXGPush", "player1234");
		awaitLog(JniHelper.class.getName(), "setTagXGPush, tag:bornid_34");
		assertFalse(JniHelper.getXGToken().isEmpty());
	}
}
