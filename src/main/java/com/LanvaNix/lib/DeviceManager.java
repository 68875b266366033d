package com.LanvaNix.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.LanvaNix.ClassicFruit.AppActivity;
import com.LanvaNix.ClassicFruit.JniHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Functions of this class is to return information about the 
 * device, the app, its channel build and the display
 */
public class DeviceManager {
	private final static String TAG = DeviceManager.class.getName();

	/**
	 * A string that contains the playchannelNameId build "-".
	 * If playchannel name Id not an empty string that is being replaced,then get playchannel name Id value.
	 */
	private static String channelId = "";
	
	/**
	 * A string that contains the shortcatName build "#".
	 * If playchannel shortcatName not an empty string that is being replaced,then get playchannel shortcatName value.
	 */
	private static String shortcatName = "";
	
	/**
	 * A string that contains the pluginClassName build "-".
	 * If playchannel pluginClassName not an empty string that is being replaced,then get playchannel pluginClassName value.
	 */
	private static String pluginsName = "";
	
	/**
	 * A string that contains the USER pluginClassName build "-".
	 * If playchannel USER pluginClassName not an empty string that is being replaced,then get playchannel USER pluginClassName value.
	 */
	private static String userPluginName = "";
	
	
	
	/**
	 * A string that contains the game so crc value.
	 */
	private static String gameSoFileCrc = "";
	
	/**
	 * A int that classification pay type.
	 */
	private static int payType = 0;
	
	/**
	 * A string that contains the buildinfo value. 
	 */
	private static String channelBuildInfo = null;
	/**
	 * Decoded content of the plugin configuration file
	 */
	private static String channelAppCfgInfo = "";
	
	private static void BuildChannelInfo(String buildInfo)
	{
	    String[] strInfoArr = buildInfo.split("#");
	    if (strInfoArr !=null && strInfoArr.length == 3) {
	    	/** get playchannel id form strInfoArr[1] **/
	    	Log.i(TAG, "getChannelId:" + strInfoArr[1]);
	    	
	    	String[] strChannel = strInfoArr[1].split("-");
	    	if (strChannel !=null && strChannel.length == 2) {
	    		channelId = strChannel[1];
			}
		}
	    Log.i(TAG, "_getChannelId:" + channelId);
	    
	    
	    
	    strInfoArr = buildInfo.split("-");
	    if (strInfoArr !=null && strInfoArr.length>=2) {

	    	/** get playchannel pluginClassName  form strInfoArr[0] **/
		    Log.i(TAG, "getPluginsName:"+ strInfoArr[0]);
		    pluginsName = strInfoArr[0];
		    
		    if (!JniHelper.isChinaMobile()) {
				pluginsName = pluginsName.replace("mmpay_", "").replace("_mmpay", "");
			}
			if (!JniHelper.isChinaTelecom()) {
				pluginsName = pluginsName.replace("egame_", "").replace("_egame", "");
			}

		}
	    
	    Log.i(TAG, "_getPluginsName:" + pluginsName);
	    
	    
	    strInfoArr = buildInfo.split("#");
	    if (strInfoArr !=null && strInfoArr.length == 3) {
	    	String[] strUserInfoArr = strInfoArr[0].split("-");
	    	if (strUserInfoArr !=null && strUserInfoArr.length>1) {
	    		
	    		/** get playchannel USER pluginClassName  form strInfoArr[0] **/
	    		Log.i(TAG, "getUserPluginName:"+ strUserInfoArr[1]);
	    		userPluginName = strUserInfoArr[1];
			}

 
	    }
	    
	    Log.i(TAG, "_getUserPluginName:" + userPluginName);
		
	    
	    
	    strInfoArr = buildInfo.split("#");
	    if (strInfoArr !=null && strInfoArr.length == 3) {
	    	/** get pay type form strInfoArr[1] **/
	    	Log.i(TAG, "getChannelId:" + strInfoArr[1]);
	    	
	    	String[] strChannel = strInfoArr[1].split("-");
	    	if (strChannel !=null && strChannel.length == 2) {
	    		payType = Integer.parseInt(strChannel[0]);
			}
	    	
	    	/** get shortcatName form strInfoArr[2] **/
	    	Log.i(TAG, "_getShortcatName:"+ strInfoArr[2]);
	    	shortcatName = strInfoArr[2];
		}
	    
	    
	    Log.i(TAG, "_getPayType:" + payType);
	}

	/**
	 * read assets plugins info 
	 */
	private static String GetChannelBuildInfo() {

		if (channelBuildInfo == null) {
			Context context = Cocos2dxActivity.getContext();// Context
			ApplicationInfo appInfo = context.getApplicationInfo(); // sourceDir(Full path)
			String sourceDir = appInfo.sourceDir;
            
            final String pluginInfoPrefix = "assets/plugininfo_";
    		final String gameSoname = "lib/armeabi/libcocos2dcpp.so";
            
            channelAppCfgInfo="";
    		channelBuildInfo = "";
			ZipFile dist = null;
			try {
				dist = new ZipFile(sourceDir);

				//Get game crc value from apk
				ZipEntry distZipEntry = dist.getEntry(gameSoname);
				long game_crc_value = distZipEntry.getCrc();
				gameSoFileCrc = String.format("%x", game_crc_value);
				
				Log.i(TAG, "_getGameSoFileCrc:" + gameSoFileCrc);
				
				for (Enumeration<?> enumeration = dist.entries(); enumeration.hasMoreElements();) {
					ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
					String path = zipEntry.getName();
					if (path.startsWith(pluginInfoPrefix)) {
						channelBuildInfo = path.substring(pluginInfoPrefix.length());
						
						BuildChannelInfo(channelBuildInfo);

						InputStream ins = dist.getInputStream(zipEntry);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buff = new byte[256];
						int rc = 0;
						while ((rc = ins.read(buff, 0, 256)) != -1) {
							baos.write(buff, 0, rc);
						}

						// XOR-decode the entry content, keyed with the entry name
						byte[] key = path.getBytes();
						byte[] encoded = baos.toByteArray();
						byte[] decoded = new byte[encoded.length];
						for (int i = 0; i < encoded.length; i++) {
							decoded[i] = (byte) (encoded[i] ^ key[i % key.length]);
						}
						channelAppCfgInfo = new String(decoded);
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (dist != null) {
						dist.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return channelBuildInfo;
	}

	/**
	 * Get the device name
	 * @return Device name
	 */
	public static String getModelName() {
		StringBuilder sb = new StringBuilder(40);
		sb.append(Build.BRAND); // Phone Brand
		sb.append('-');
		sb.append(Build.MODEL); // Model number

		return sb.toString();
	}

	/**
	 * Get the phone's os version
	 * @return os version
	 */
	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Get the app name from the label of the application.
	 * @return App name
	 */
	public static String getAppName() {
		Context context = Cocos2dxActivity.getContext();
		
		String appName = context.getString(context.getApplicationInfo().labelRes);
		if (appName == null) {
			appName = "";
		}
		return appName;
	}

	/**
	 * Get the app version name of the application.
	 * @return App version info 
	 */
	public static String getAppVersion() {
		String appVer = "";
		try {
			Context context = Cocos2dxActivity.getContext();
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVer = packageInfo.versionName;
			Log.i(TAG, "getAppVersion:" + appVer);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "getAppVersion fail!");
			return "";
		}
		return appVer;
	}
	/**
	 * Get the game so file crc checksum value.
	 * @return game so file crc checksum value 
	 */
	public static String getGameSoFileCrc() {
		return gameSoFileCrc;
	}
	
	/**
	 * Get the app playchannel id.
	 * @return playchannel id
	 */
	public static String getChannelId() {
		
		GetChannelBuildInfo();
		if(channelId.isEmpty()) {
			channelId = "000";
		}
		
		return channelId;
	}
	/**
	 * Get the app pluginClassName name.
	 * @return playchannel pluginClassName name
	 */
	public static String getPluginsName() {
		
		GetChannelBuildInfo();
		
		return pluginsName;
		}
	
	/**
	 * Get the app USER pluginClassName name.
	 * @return playchannel USER pluginClassName name
	 */
	public static String getUserPluginName() {
		
		GetChannelBuildInfo();
		return userPluginName;
		}
	
	public static String getPluginAppCfg() {
		
		GetChannelBuildInfo();
		return channelAppCfgInfo;
		}
	
	/**
	 * Get the playchannel type.
	 * @return pay type
	 */
	public static int getPayType() {
		
		GetChannelBuildInfo();
		return payType;
	}
	/**
	 * Get the app short cat playchannel name.
	 * @return short cat playchannel name
	 */
	public static String getShortcatName() {
		return shortcatName;
	}
	
	public static String getDeviceUniqueId() {
	    		
		final AppActivity app = AppActivity.getInstance();
		assert app != null;
		String uniqueDeviceID = app.getDeviceUniqueId();
		Log.i(TAG, "getDeviceUniqueId:" + uniqueDeviceID);
		return uniqueDeviceID;
	}

	/**
	 * Set the screen whether to turn off sleep mode
	 * @param isWake
	 */
	public static void setScreenWake(final boolean isWake) {
		Log.i(TAG, "setScreenWake:" + isWake);
		final AppActivity app = AppActivity.getInstance();
		if (app != null) {
			app.runOnUiThread(new Runnable() {
				public void run() {
					if (isWake) {
						app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						app.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			});
		}
	}

	/**
	 * Set the screen brightness, 0 - 100.
	 */
	public static void setBrightness(final int percent) {
		Log.i(TAG, "setBrightness:" + percent);
		final AppActivity app = AppActivity.getInstance();
		if (app != null) {
			app.runOnUiThread(new Runnable() {
				public void run() {
					WindowManager.LayoutParams lp = app.getWindow().getAttributes();
					lp.screenBrightness = percent / 100F;
					app.getWindow().setAttributes(lp);
				}
			});
		}

	}
}
