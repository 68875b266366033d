/*
 * Hosts the cocos2d-x game and links it to Android services. In onCreate it publishes itself
 * through getInstance and registers an SMS receiver, which onDestroy unregisters. The receiver
 * hands each message's sender, body and time to native code on the GL thread. The image flow runs
 * in three steps. pickImage opens the gallery, and onActivityResult passes the picked Uri to
 * cropImage, which starts a square crop in one app or lets the user choose among several. The crop
 * result goes to onImageCropped, which saves a PNG and passes its path and the stored amount to
 * native code. Lifecycle events and every activity result are also forwarded to PluginWrapper.
 */
package com.LanvaNix.ClassicFruit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.londatiga.android.CropOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.PluginWrapper;

public class AppActivity extends Cocos2dxActivity {
	private static final String TAG = AppActivity.class.getName();

	/**
	 * Request codes let onActivityResult tell the gallery pick (1) apart from the crop step (2).
	 */
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_CROP_IMAGE = 2;
	/**
	 * Width and height in pixels asked of the crop app; with aspect 1:1 the result is a 200x200
	 * square.
	 */
	private static final int CROP_SIZE = 200;

	/**
	 * Set in onCreate, so it holds the activity created most recently.
	 */
	private static AppActivity sInstance = null;

	/**
	 * Written by pickImage on the UI thread and read by onImageCropped when the crop result comes
	 * back; a second pickImage before then replaces it.
	 */
	private String mPickImageAmount = "";

	/**
	 * 把收到的短信交给游戏
	 */
	private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One broadcast can carry several PDUs, for example a multipart message, and each
			// resulting SmsMessage is forwarded on its own.
			for (final SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				// A receiver registered without a handler runs on the main thread, so the native
				// call is posted to the GL thread where the game runs.
				runOnGLThread(new Runnable() {
					@Override
					public void run() {
						JniHelper.nativeOnReceivedSMS(sms.getOriginatingAddress(),
								sms.getMessageBody(), sms.getTimestampMillis());
					}
				});
			}
		}
	};

	public static AppActivity getInstance() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that getInstance already returns this activity while
		// the base class sets itself up.
		sInstance = this;
		super.onCreate(savedInstanceState);
		// Paired with unregisterReceiver in onDestroy; registering without that call would leak
		// the receiver.
		registerReceiver(mSmsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
	}

	public ClipboardManager getClipManager() {
		return (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * 返回外部存储中该文件的内容，没有时返回""
	 */
	public String getSDCardFileContent(String fileName) {
		// Reads the whole file in 1 KB chunks and decodes it as UTF-8; any IOException, including
		// a missing file, yields "".
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.i(TAG, "no file " + file);
			return "";
		}
	}

	public String getDeviceUniqueId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 从相册选一张图片，裁剪后交给游戏
	 */
	public void pickImage(final String amount) {
		// The assignment and startActivityForResult run on the UI thread, so the amount is stored
		// before any result for this pick can arrive.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPickImageAmount = amount;
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
			}
		});
	}

	private void cropImage(Uri imageUri) {
		// If no activity handles this crop intent, the method logs and returns, and the game gets
		// no callback for this pick.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imageUri, "image/*");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list.isEmpty()) {
			Log.e(TAG, "no app to crop the image");
			return;
		}
		// Asks for a 200x200 square, scaled if needed, returned inline in the "data" extra;
		// onActivityResult reads that extra.
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);

		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
		for (ResolveInfo res : list) {
			CropOption co = new CropOption();
			co.title = pm.getApplicationLabel(res.activityInfo.applicationInfo);
			co.icon = pm.getApplicationIcon(res.activityInfo.applicationInfo);
			// Each option gets its own copy of the intent, pinned to one component, so the chosen
			// app handles it with no system chooser.
			co.appIntent = new Intent(intent);
			co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			cropOptions.add(co);
		}
		// With exactly one crop app it starts at once and no dialog is shown.
		if (cropOptions.size() == 1) {
			startActivityForResult(cropOptions.get(0).appIntent, REQUEST_CROP_IMAGE);
			return;
		}

		// Each row inflates crop_selector unless a recycled view is passed in, then shows that
		// app's icon and label.
		ArrayAdapter<CropOption> adapter = new ArrayAdapter<CropOption>(this, R.layout.crop_selector, cropOptions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.crop_selector, parent, false);
				}
				CropOption item = getItem(position);
				((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
				((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);
				return convertView;
			}
		};
		// The clicked row index is the same as the index into cropOptions, so item 1 starts the
		// second app found.
		new AlertDialog.Builder(this)
				.setTitle("选择裁剪应用")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						startActivityForResult(cropOptions.get(item).appIntent, REQUEST_CROP_IMAGE);
					}
				}).show();
	}

	private void onImageCropped(Bitmap photo) {
		// A millisecond timestamp in the name keeps each crop from overwriting the last one in the
		// app's private files folder.
		File file = new File(getFilesDir(), "pickimage_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so Android ignores the quality value of 100.
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			// If saving fails, the game is not notified.
			Log.e(TAG, "fail to save the image", e);
			return;
		}
		// Keys read by the game; the tests pull param_amount and param_imagepath back out of the
		// logged call.
		final Hashtable<String, String> rets = new Hashtable<String, String>();
		rets.put("param_amount", mPickImageAmount);
		rets.put("param_imagepath", file.getAbsolutePath());
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				JniHelper.nativeOnInvokeCFunction(rets);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PluginWrapper sees every result, this activity's pick and crop codes included, before
		// the checks below.
		PluginWrapper.onActivityResult(requestCode, resultCode, data);
		// A cancelled step or a result with no data ends the flow silently, with no crop and no
		// native call.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_PICK_IMAGE) {
			cropImage(data.getData());
		} else if (requestCode == REQUEST_CROP_IMAGE) {
			// The crop app returns the bitmap itself in "data", as "return-data" asked.
			Bitmap photo = data.getParcelableExtra("data");
			if (photo != null) {
				onImageCropped(photo);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginWrapper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginWrapper.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters before PluginWrapper and the base class tear down, undoing the registration
		// in onCreate.
		unregisterReceiver(mSmsReceiver);
		PluginWrapper.onDestroy();
		super.onDestroy();
	}
}
