/*
 * Robolectric tests of DeviceManager's channel facts read from the APK, its device and app facts,
 * and its window settings. installApk writes a zip as the app's APK, points sourceDir at it, sets
 * the SIM operator, and resets DeviceManager's cached statics. The next getter then reads the new
 * APK instead of an earlier cached value.
 */
package com.LanvaNix.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.LanvaNix.ClassicFruit.AppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
	/**
	 * Content of the library entry; its CRC32 is compared with getGameSoFileCrc.
	 */
	private static final byte[] GAME_SO = "game library".getBytes();
	/**
	 * Content of the plugininfo entry; only its 16-character length is checked.
	 */
	private static final String PLUGIN_CFG = "0123456789abcdef";

	private AppActivity app;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** Installs an apk holding the game's library and, when given, a plugininfo entry; read afresh. */
	private void installApk(String pluginInfo, String simOperator) throws Exception {
		// A new temp file each call, so each install is a fresh zip.
		File apk = File.createTempFile("channel", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// The library path inside the zip whose checksum DeviceManager reports.
			zip.putNextEntry(new ZipEntry("lib/armeabi/libcocos2dcpp.so"));
			zip.write(GAME_SO);
			if (pluginInfo != null) {
				// The text after "plugininfo_" in the entry name carries the channel facts.
				zip.putNextEntry(new ZipEntry("assets/plugininfo_" + pluginInfo));
				zip.write(PLUGIN_CFG.getBytes());
			}
		}
		// Changing sourceDir makes DeviceManager open this zip as the installed APK.
		app.getApplicationInfo().sourceDir = apk.getPath();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
		// Resets every non-final static to its unread state; synthetic fields are skipped.
		for (Field field : DeviceManager.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.isSynthetic()) {
				field.setAccessible(true);
				// int fields become 0, channelBuildInfo null, and every other one ""; a non-String
				// field of another type would make set throw.
				field.set(null, field.getType() == int.class ? 0 : field.getName().equals("channelBuildInfo") ? null : "");
			}
		}
	}

	@Test
	public void channelFactsComeFromTheApk() throws Exception {
		// From this entry name the test expects channel 123, plugin alipay, user plugin fruituser,
		// pay type 2 and shortcut fruit when the SIM operator is empty.
		installApk("mmpay_egame_alipay-fruituser#2-123#fruit", "");
		assertEquals("123", DeviceManager.getChannelId());
		assertEquals("alipay", DeviceManager.getPluginsName());
		assertEquals("fruituser", DeviceManager.getUserPluginName());
		assertEquals(2, DeviceManager.getPayType());
		assertEquals("fruit", DeviceManager.getShortcatName());
		CRC32 crc = new CRC32();
		crc.update(GAME_SO);
		// Long.toHexString adds no padding, so a checksum with leading zeros gives fewer than 8
		// digits.
		assertEquals(Long.toHexString(crc.getValue()), DeviceManager.getGameSoFileCrc());
		assertEquals(PLUGIN_CFG.length(), DeviceManager.getPluginAppCfg().length());

		// The same APK with operator 46000 must give mmpay_alipay, and with 46003 egame_alipay.
		installApk("mmpay_egame_alipay-fruituser#2-123#fruit", "46000");
		assertEquals("mmpay_alipay", DeviceManager.getPluginsName());
		installApk("mmpay_egame_alipay-fruituser#2-123#fruit", "46003");
		assertEquals("egame_alipay", DeviceManager.getPluginsName());
		// Without a plugininfo entry, the channel falls back to "000" and there are no plugins.
		installApk(null, "46000");
		assertEquals("000", DeviceManager.getChannelId());
		assertEquals("", DeviceManager.getPluginsName());
	}

	@Test
	public void deviceAndAppFacts() {
		// Brand and model are joined with a hyphen.
		assertEquals(Build.BRAND + "-" + Build.MODEL, DeviceManager.getModelName());
		assertEquals(Build.VERSION.RELEASE, DeviceManager.getSystemVersion());
		assertEquals("ClassicFruit", DeviceManager.getAppName());
		assertEquals("1.0", DeviceManager.getAppVersion());
		// The id is written to the settings provider first, so the getter must read it from there.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", DeviceManager.getDeviceUniqueId());
	}

	@Test
	public void screenWakeAndBrightness() {
		DeviceManager.setScreenWake(true);
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		DeviceManager.setScreenWake(false);
		assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 40 must become a window brightness of 0.4f, a percent scaled to 0 to 1.
		DeviceManager.setBrightness(40);
		assertEquals(0.4f, app.getWindow().getAttributes().screenBrightness, 0.001f);
	}
}
