/*
 * Robolectric tests that drive AppActivity the way the game does: the pick-and-crop flow with one
 * or several crop apps, cancelled steps, and an incoming SMS. Each test builds a fresh activity.
 * Calls into native code show up as log lines under the JniHelper tag, which the tests wait for
 * and parse.
 */
package com.LanvaNix.ClassicFruit;

import static com.LanvaNix.ClassicFruit.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * The same Uri is the picked image and the data of the registered crop intents, so
	 * queryIntentActivities matches the intent cropImage builds.
	 */
	private static final Uri IMAGE = Uri.parse("content://media/external/images/media/7");

	private AppActivity app;
	private ShadowActivity shadowApp;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
		shadowApp = shadowOf(app);
	}

	@Test
	public void startsAsTheRunningInstance() {
		assertSame(app, AppActivity.getInstance());
	}

	/**
	 * Registers one fake crop activity per package name, labelled with that name, calls
	 * JniHelper.pickImage with amount "30", and returns the gallery intent that was started. With
	 * no names, no crop app exists.
	 */
	private Intent pickImage(String... cropApps) throws Exception {
		for (String pkg : cropApps) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".CropActivity";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = pkg;
			info.activityInfo.applicationInfo.nonLocalizedLabel = pkg;
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent("com.android.camera.action.CROP").setDataAndType(IMAGE, "image/*"), info);
		}
		callStatic(JniHelper.class, "pickImage", "30");
		// An always-true condition idles the main looper exactly once, which runs the Runnable
		// that pickImage posted to the UI thread.
		await(() -> true);
		Intent pick = shadowApp.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		return pick;
	}

	@Test
	public void pickedImageIsCroppedSquareSavedAndHandedToTheGame() throws Exception {
		// With one crop app, the pick result starts the crop intent directly and no dialog is
		// shown.
		shadowApp.receiveResult(pickImage("com.crop.one"), Activity.RESULT_OK, new Intent().setData(IMAGE));
		Intent crop = shadowApp.getNextStartedActivityForResult().intent;
		assertEquals("com.crop.one", crop.getComponent().getPackageName());
		// The two defaults differ (0 and -1), so this passes only when both aspect extras are set
		// and equal.
		assertEquals(crop.getIntExtra("aspectX", 0), crop.getIntExtra("aspectY", -1));

		// Same size as the 200x200 crop, returned in "data" as a crop app would return it.
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		shadowApp.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		awaitLog("JniHelper", "param_imagepath=");
		String call = lastLog("JniHelper");
		assertTrue(call, call.contains("param_amount=30"));
		// Takes the path from the logged map text, up to the next comma or closing brace.
		File saved = new File(call.replaceAll(".*param_imagepath=([^,}]*).*", "$1"));
		assertEquals(app.getFilesDir(), saved.getParentFile());
		assertTrue(saved.getName().endsWith(".png") && saved.length() > 0);
	}

	@Test
	public void severalCropAppsAreOfferedAndCancelGivesNothing() throws Exception {
		// Two crop apps make cropImage show the chooser dialog instead of starting one.
		shadowApp.receiveResult(pickImage("com.crop.one", "com.crop.two"), Activity.RESULT_OK, new Intent().setData(IMAGE));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// Passing a null convertView makes the adapter inflate a new row; row 1 must carry the
		// second app's label.
		TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_name);
		assertEquals("com.crop.two", name.getText().toString());
		shadowOf(dialog).clickOnItem(1);
		Intent crop = shadowApp.getNextStartedActivityForResult().intent;
		assertEquals("com.crop.two", crop.getComponent().getPackageName());

		// A cancelled crop, then a new pick that is itself cancelled, must start no activity and
		// make no native call.
		shadowApp.receiveResult(crop, Activity.RESULT_CANCELED, null);
		shadowApp.receiveResult(pickImage(), Activity.RESULT_CANCELED, null);
		await(() -> true);
		assertNull(shadowApp.getNextStartedActivityForResult());
		assertEquals(0, logged("JniHelper", "nativeOnInvokeCFunction"));
	}

	@Test
	public void receivedSmsReachesTheGame() throws Exception {
		// One PDU built from a hex string; the "format" extra tells getMessagesFromIntent to parse
		// it as 3GPP.
		byte[] pdu = new java.math.BigInteger(
				"07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16).toByteArray();
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu })
				.putExtra("format", "3gpp"));
		// Passes once the receiver has sent the sender and body carried by the PDU to native code
		// on the GL thread.
		awaitLog("JniHelper", "nativeOnReceivedSMS +31641600986 How are you?");
	}
}
