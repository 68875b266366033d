/*
 * Native code calls these static entry points with a Hashtable of string parameters and gets a
 * String back. The synchronous calls return their answer directly. The asynchronous calls return
 * "" at once and later report back by adding result keys to the same table and passing it to
 * JniHelper.nativeOnInvokeCFunction. Both patch calls build a PatchFileTask from a source file,
 * its expected MD5, a patch file, an output path and the output's expected MD5. The library patch
 * records its verified output path in SharedPreferences, and disableSoPatchFile clears that
 * record.
 */
package com.alvolio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.LanvaNix.ClassicFruit.AppActivity;
import com.LanvaNix.ClassicFruit.JniHelper;
import com.LanvaNix.lib.FilesDownloadManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class JniPatchHelper
{
	/**
	 * Returns "" immediately; the installed APK's digest arrives later through the callback.
	 */
	public static String getInstallApkMd5( final Hashtable<String, String> params )
	{
		Activity mainActivity = AppActivity.getInstance();
        String installApkPath = ApkUtils.getSourceApkPath(mainActivity,mainActivity.getPackageName());

        Md5Helper.getFileMd5Async(new File(installApkPath),new Md5Helper.IMd5ResultCallback() {
            public void onMd5Result(String md5) {
                // The callback fills in the caller's own table, so native code gets back its
                // original keys plus param_md5value.
                params.put("param_md5value",md5);
                JniHelper.nativeOnInvokeCFunction(params);
            }
        });
		return "";
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException if param_networktype or param_retrytimes is
	 * missing or not a decimal number, so both must be supplied.
	 */
	public static String downloadCacheFile( final Hashtable<String, String> params )
	{
		String fileUrl = params.get("param_fileurl");
		String md5FileName = params.get("param_md5filename");
		String networkType = params.get("param_networktype");
		String retryTimes = params.get("param_retrytimes");

        FilesDownloadManager.getInstance().downloadFile(fileUrl,md5FileName,Integer.parseInt(networkType),Integer.parseInt(retryTimes));
		
		return "";
	}
	
	
	public static String isFileDownloadCompleted( final Hashtable<String, String> params )
	{
		String fileName = params.get("param_filename");

        boolean ret = FilesDownloadManager.getInstance().isDownloadCompleted(fileName);
        // Encoded as "1" or "0" because every entry point hands native code a String.
        return ret?"1":"0";
	}
	
	public static String getDownloadFilePath( final Hashtable<String, String> params )
	{
		String fileName = params.get("param_filename");

        String filePath = FilesDownloadManager.getInstance().getFileCachePath(fileName);

        return filePath;
	}

	/**
	 * The patch file is looked up by name in the download cache, so it is expected to have been
	 * fetched through downloadCacheFile. The output goes to the same cache, named after the
	 * installed APK plus ".patch.apk"; for example, base.apk becomes base.apk.patch.apk.
	 */
	public static String applyApkPatchFile( final Hashtable<String, String> params )
	{
       String patchFileName = params.get("param_patchfilename");
       String sourceApkMd5 = params.get("param_sourceapkmd5");
       String newApkMd5 = params.get("param_newapkmd5");

        Activity mainActivity = AppActivity.getInstance();
        String oldApkSource = ApkUtils.getSourceApkPath(mainActivity,mainActivity.getPackageName());
        String newApkPath = FilesDownloadManager.getInstance().getFileCachePath(new File(oldApkSource).getName() + ".patch.apk");

        PatchFileTask task = new PatchFileTask(oldApkSource,sourceApkMd5,
                FilesDownloadManager.getInstance().getFileCachePath(patchFileName)
                ,newApkPath,newApkMd5,new PatchFileTask.IPatchTaskResultCallback() {
             // result is one of the PatchFileTask.WHAT_* codes. filePath is the output path, or ""
             // when doPatchTask fails before starting, and both are written back as strings.
             public void onPatchResult(int result,String filePath) {
                 params.put("param_patchresult",result +"");
                 params.put("param_newapkpath",filePath);
                 JniHelper.nativeOnInvokeCFunction(params);
             }
            });
        // This call can invoke the callback synchronously, before it returns, when the patch file
        // is absent or the expected new MD5 is empty.
        task.doPatchTask();


		return "";
	}
	
	/**
	 * Unlike the APK case, the patch is given as a full path. The output is written as
	 * dataDir/files/<param_newsofilename>, built from the bundled libcocos2dcpp.so.
	 */
	public static String applySoPatchFile( final Hashtable<String, String> params )
	{
	   String patchFilePath = params.get("param_patchfilepath");
       String sourceSoMd5 = params.get("param_sourcesomd5");
       final String newSoName = params.get("param_newsofilename");
       String newSoMd5 = params.get("param_newsomd5");
       final String patchTips = params.get("param_patchtips");
       // Delay in milliseconds before the process is ended after a successful patch; a value of
       // zero or less skips that step.
       final int forceRestartTime = Integer.parseInt(params.get("param_forcerestarttime"));
       final Activity mainActivity = AppActivity.getInstance();
        ApplicationInfo applicationInfo = mainActivity.getApplicationInfo();
        String oldSoSource = applicationInfo.dataDir + "/lib/libcocos2dcpp.so";
        String newSoPath = applicationInfo.dataDir + "/files/" + newSoName;
        final SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("NATIVELIBRARIES_FILENAME", Context.MODE_PRIVATE);

        final File file = new File(newSoPath);

        // The output is treated as already applied only if the file exists and its path equals the
        // one recorded after an earlier verified patch. In that case success (0) is reported
        // without patching again.
        if (file.exists())
        {
            String newPatchFilePath = sharedPreferences.getString("NATIVELIBRARIES_FILENAME","");
            if( newPatchFilePath.equals(newSoPath)){
                params.put("param_patchresult","0");
                params.put("param_newsopath",newSoPath);
                JniHelper.nativeOnInvokeCFunction(params);
                return "";
            }
        }

        PatchFileTask task = new PatchFileTask(oldSoSource,sourceSoMd5,patchFilePath,
                newSoPath ,newSoMd5,new PatchFileTask.IPatchTaskResultCallback() {
            public void onPatchResult(int result,String filePath) {
                // Recording the path makes the check above short-circuit on later calls. commit()
                // writes it before native code is notified.
                if (result == PatchFileTask.WHAT_SUCCESS)
                {
                    SharedPreferences.Editor  editor = sharedPreferences.edit();
                    editor.putString("NATIVELIBRARIES_FILENAME",filePath);
                    editor.commit();

                    // The toast and the timer are set up on the UI thread, because the callback is
                    // not guaranteed to run there.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty tip string suppresses the toast.
                            if( patchTips.length() > 0)
                            {
                                Toast toast = Toast.makeText(mainActivity, patchTips, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            if( forceRestartTime > 0)
                            {
                                // Ends the activity and then the whole process once the delay
                                // expires.
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        mainActivity.finish();
                                        System.exit(0);
                                    }
                                };

                                Timer timer = new Timer();
                                timer.schedule(task, forceRestartTime);
                            }
                        }
                    });
                }
                else
                {
                    // Any failure deletes the output file, so a later call cannot treat an
                    // unverified file as a finished patch.
                    file.delete();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(mainActivity, "文件更新失败！", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }
                // The result is reported to native code in both branches, after the preferences
                // and UI work have been queued.
                params.put("param_patchresult", result + "");
                params.put("param_newsopath", filePath);
                JniHelper.nativeOnInvokeCFunction(params);
            }
        });
        task.doPatchTask();

		return "";
	}

    /**
     * Only the preference key is removed; the patched file stays on disk. Its absence makes
     * applySoPatchFile's already-applied check fail, so the next call patches again. Always
     * returns "1".
     */
    public static String disableSoPatchFile( final Hashtable<String, String> params )
    {
        Activity mainActivity = AppActivity.getInstance();
        final SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("NATIVELIBRARIES_FILENAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor  editor = sharedPreferences.edit();
        editor.remove("NATIVELIBRARIES_FILENAME");
        editor.commit();
        return "1";
    }
}
