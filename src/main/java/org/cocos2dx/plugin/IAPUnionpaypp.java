/*
 * Payment adapter that hands an order to a separately installed payment-service app. payForProduct
 * checks connectivity, then on the main thread tags the order and calls onPayStart. onPayStart
 * compares the installed version code of the package named in the order with the required one. On
 * a mismatch it downloads the APK with a progress dialog, checks the package name and opens the
 * system installer. On a match it starts that app's PayServiceActivity for a result and registers
 * itself to receive onActivityResult. Each outcome ends in onPayResult, which shows a toast,
 * unregisters the handler and reports to IAPWrapper on the GL thread.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class IAPUnionpaypp implements InterfaceIAP, MainActivityEventHandler {
	private static final String LOG_TAG = "IAPUnionpaypp";
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int mPayRequestCode = 11100;
    private static Activity mContext = null;
    private static boolean bDebug = false;
    /**
     * Static, so the most recently constructed adapter is the one passed to IAPWrapper with every
     * result.
     */
    private static IAPUnionpaypp mAdapter = null;

    
    /**
     * One client is shared, so cancelling from the dialog cancels every request it has in flight.
     */
    private static AsyncHttpClient mHttpClient = new AsyncHttpClient();
    /**
     * Created anew for each download, updated by onProgress and dismissed by
     * onPluginServiceApkUpdateCompleted.
     */
    private static ProgressDialog mDownloadProgress = null;
    
    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }
    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public IAPUnionpaypp(Context context) {
        mContext = (Activity) context;
        mAdapter = this;
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
    }

    @Override
    public void payForProduct(Hashtable<String, String> info) {
        LogD("payForProduct invoked " + info.toString());
        // Fails fast with result code 1 before anything is posted to the main thread.
        if (!networkReachable()) {
            onPayResult(1, "网络未连接，请检查后重试！");
            return;
        }

        PluginWrapper.runOnMainThread(new Runnable() {
            public void run() {
                // These keys are added to the caller's table, so they are also copied into the
                // extras sent to the plugin activity.
                info.put("pay_type", "unionpay");
                info.put("pay_debug", bDebug ? "true" : "false");
                onPayStart(info);
            }
        });
    }

    @Override
    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    @Override
    public String getSDKVersion() {
        return "Unknown version";
    }

    /**
     * Returns false when there is no active network and also when the check throws; the exception
     * is only logged.
     */
    private boolean networkReachable() {
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
            LogE("Fail to check network status", e);
        }
        LogD("NetWork reachable : " + bRet);
        return bRet;
    }

    
    @Override
    public String getPluginVersion() {
        return "0.2.0";
    }
    
    
    /**
     * Exact equality, so an older or a newer installed build both count as not installed and
     * trigger a download. A missing package reads as version 0.
     */
    protected boolean isPayServicePluginInstall(String pluginPackageName, int versionCode) {
        int verCode = getInstalledApkVersionCode(mContext, pluginPackageName);
    	return (versionCode == verCode);
    }
    
    protected void downloadAndInstallApk(String downloadUrl, final String pluginPackageName) {
    	mDownloadProgress = new ProgressDialog(mContext);
    	mDownloadProgress.setMessage("正在下载支付插件...");
    	mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mDownloadProgress.setProgressNumberFormat("%1d kb/%2d kb");
    	// The user cannot dismiss the dialog while the download runs; it closes only through
    	// onPluginServiceApkUpdateCompleted.
    	mDownloadProgress.setCancelable(false);
    	mDownloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	mHttpClient.cancelAllRequests(true);
            }
        });
    	mDownloadProgress.show();
    	
        // 获取文件，并存储到sdcard
        mHttpClient.setEnableRedirects(true, true, true);
        // Timeout in milliseconds, here 10 seconds.
        mHttpClient.setTimeout(10000);
        
        // 指定文件类型
        String[] allowedTypes = new String[] { "application/vnd.android.package-archive", "application/octet-stream" };
        
        // The handler accepts only the two listed content types; a response of any other type goes
        // to onFailure.
        mHttpClient.get(downloadUrl, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

            	String fileName = getFileCachePath("PayServicePlugin.apk");
            	File file = new File(fileName);
            	try {
            		
					// Any earlier download at the same path is replaced rather than appended to.
					if (file.exists()) {
						file.delete();
					}
					
					file.createNewFile();
					OutputStream stream = new FileOutputStream(file);
					try {
						stream.write(binaryData);
					} finally {
						stream.close();
					}
					
					// 只安装支付插件的apk
					PackageInfo apk = mContext.getPackageManager().getPackageArchiveInfo(fileName, 0);
					// The archive must parse as a package and carry exactly the requested package
					// name; otherwise -102 is reported and nothing is installed.
					if (apk == null || !pluginPackageName.equals(apk.packageName)) {
						onPluginServiceApkUpdateCompleted(false, -102);
						return;
					}
					
                	// Success here means the installer was opened; the user still has to finish
                	// the install and pay again, as the result message says.
                	installApk(mContext, fileName);
                	onPluginServiceApkUpdateCompleted(true, 0);
				} catch (IOException e) {
					LogE("Fail to write plugin apk", e);
                	onPluginServiceApkUpdateCompleted(false, -101);
				} 
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            	// The HTTP status code becomes the error code shown in the message.
            	onPluginServiceApkUpdateCompleted(false, statusCode);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            	// Sizes are shown in kilobytes, e.g. 2,097,152 of 5,242,880 bytes displays as 2048
            	// of 5120.
            	mDownloadProgress.setMax((int)totalSize / 1024);
            	mDownloadProgress.setProgress((int)bytesWritten / 1024);
            }

        });
    }
    
    /**
     * Both outcomes report code 2, so the caller sees an unfinished payment either way; failures
     * append errCode, which is -101 for a write error, -102 for a package mismatch, or the HTTP
     * status.
     */
    protected void onPluginServiceApkUpdateCompleted(boolean success, int errCode) {
    	mDownloadProgress.dismiss();
    	if (success) {
    		onPayResult(2, "支付插件下载成功，请安装后重新支付！");
    	} else {
    		onPayResult(2, String.format("支付插件下载失败，请检查网络后重试！(%d)", errCode));
    	}
    }

    /**
     * Uses a hidden .downloadcache folder under the public Downloads directory, falling back to
     * the external storage root, and creates the folder on first use.
     */
    public String getFileCachePath(String fileName) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (path == null) {
            path = Environment.getExternalStorageDirectory();
        }
        
        File cachePath = new File(path, ".downloadcache");
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        
        File file = new File(cachePath, fileName);
        return file.toString();
    }
    
    protected void onPayStart(Hashtable<String, String> info) {    
        String pluginPackageName = info.get("pay_optionpara_131");
        String pluginDownloadUrl = info.get("pay_optionpara_132");
        // parseInt throws if the version entry is missing or not numeric.
        int versionCode = Integer.parseInt(info.get("pay_optionpara_133"));
        
        if (!isPayServicePluginInstall(pluginPackageName, versionCode)) {
        	downloadAndInstallApk(pluginDownloadUrl, pluginPackageName);
        } else {
        	
	    	// 启动插件的 PayServiceActivity，支付结果在 onActivityResult 中处理
	    	
	        Map<String, String> data = new HashMap<String, String>();
	        // Copies every entry into a HashMap, which is sent as the "data" extra.
	        for (Iterator<String> itr = info.keySet().iterator(); itr.hasNext();) {
	        	String key = itr.next();
	        	data.put(key, info.get(key));
	        }
	
	        Intent intent = new Intent();
	        // The target activity is PayServiceActivity inside the plugin package itself.
	        ComponentName comp = new ComponentName(pluginPackageName, pluginPackageName + ".PayServiceActivity");  
	        intent.setComponent(comp);
	        intent.setAction(Intent.ACTION_VIEW);
	        intent.putExtra("data", (Serializable)data);
	
	        // Registered before launching so onActivityResult reaches this adapter; onPayResult
	        // clears it again.
	        PluginWrapper.setMainActivityEventHandler(this);
	        try {
	        	mContext.startActivityForResult(intent, mPayRequestCode);
	        } catch (Exception e) {
	        	LogE("Fail to start plugin activity", e);
	        	onPayResult(1, "支付失败，支付插件未安装");        	
	        }
    	}
    }
    
    /**
     * The toast is skipped for a null or empty message, and the result is forwarded to IAPWrapper
     * on the GL thread.
     */
    private static void onPayResult(final int result, final String message) {
        PluginWrapper.setMainActivityEventHandler(null);
        
        if (message != null && message.length() > 0) {
        	Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
        
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                IAPWrapper.onPayResult(mAdapter, result, message);
            }
        });
    }

    /**
     * Returns 0 when the package is not installed or its info cannot be read.
     */
    public int getInstalledApkVersionCode(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            versionCode = info.versionCode;
        } catch (Exception e) {
        	LogE("Fail to get plugin package info", e);
        }
        return versionCode;
    }

    public void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK counts as failure with code 1, using the plugin's
        // "message" extra when data is present; getStringExtra returns null if that extra is
        // absent.
        if (requestCode == mPayRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
            	onPayResult(0, "支付成功");
            	return;
            }
            String message = "";
            if (data != null) {
            	message = data.getStringExtra("message");
            } 
            onPayResult(1, message); 
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }
}
