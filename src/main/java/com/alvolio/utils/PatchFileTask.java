/*
 * Applies a binary patch with verification. The task checks the source file's MD5 against the
 * expected value, runs the native PatchUtils.patch to write the new file, and then checks the new
 * file's MD5. doPatchTask checks inputs on the caller's thread and hands the rest to an AsyncTask,
 * whose onPostExecute delivers one WHAT_* code and the output path to the callback. The static
 * initializer loads the native library before any instance exists.
 */
package com.alvolio.utils;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Executors;

public class PatchFileTask
{
	/**
	 * Zero means success; each negative code identifies the stage that failed.
	 */
	public final static int WHAT_SUCCESS = 0;
	public final static int WHAT_FAIL_TARGETMD5 = -1;
	public final static int WHAT_FAIL_SOURCEMD5 = -2;
	public final static int WHAT_FAIL_ERROR = -3;
    public final static int WHAT_FAIL_GET_SOURCE = -4;


	private IPatchTaskResultCallback mResultCallback = null;
	private String mSourceFilePath = "";
	private String mSourceFileMd5 = "";
    private String mPatchFilePath = "";
    private String mNewFilePath = "";
    private String mNewFileMd5 = "";
	
    static {
        System.loadLibrary("ApkPatchLibrary");
    }
    
    
    public PatchFileTask(String sourceFilePath, String sourceFileMd5, String patchFilePath, String newFilePath,
    		
    		String newFileMd5, IPatchTaskResultCallback callback)
    {
    	this.mSourceFilePath = sourceFilePath;
    	this.mSourceFileMd5 = sourceFileMd5;
    	this.mPatchFilePath = patchFilePath;
    	this.mNewFileMd5 = newFileMd5;
        this.mNewFilePath = newFilePath;
    	this.mResultCallback = callback;

        Log.i("PatchFileTask",String.format("sourceFilePath = %s, sourceFileMd5 = %s, patchFilePath = %s,newFilePath = %s, newFileMd5 = %s",
                sourceFilePath,sourceFileMd5,patchFilePath,newFilePath,newFileMd5));
    }
    
    public void doPatchTask() {
    	
    	File file = new File(mPatchFilePath);
    	// This early failure is reported synchronously, with an empty path instead of
    	// mNewFilePath.
    	if (!file.exists() || TextUtils.isEmpty(mNewFileMd5)) {
    		if (mResultCallback != null) {
    			mResultCallback.onPatchResult(WHAT_FAIL_ERROR,"");
    		}
    		return;
    	}
    	// Each call creates its own cached thread pool for the background work; onPostExecute then
    	// runs on the main thread.
    	new PatchTask().executeOnExecutor(Executors.newCachedThreadPool());
    }
    
    
    private class PatchTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			if( TextUtils.isEmpty(mSourceFilePath))
            {
				return WHAT_FAIL_GET_SOURCE;
            }
            else
            {
                String sourceMd5 = Md5Helper.getFileMD5(new File(mSourceFilePath));
                // The comparison ignores case, so upper- and lower-case hex digests both match.
                if (!sourceMd5.equalsIgnoreCase(mSourceFileMd5))
                {
                    return WHAT_FAIL_SOURCEMD5;
                }
            }
			
			int ret = PatchUtils.patch(mSourceFilePath, mNewFilePath, mPatchFilePath);
			// Only a native return value of 0 leads to the output check; any other value maps to
			// WHAT_FAIL_ERROR.
			if (ret == 0) {
				String targetMd5 = Md5Helper.getFileMD5(new File(mNewFilePath));
				boolean isEqual=targetMd5.equalsIgnoreCase(mNewFileMd5);
				return isEqual ? WHAT_SUCCESS : WHAT_FAIL_TARGETMD5;
			}
			else
			{
				return WHAT_FAIL_ERROR;
			}
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (mResultCallback != null) {
    			// The output path is passed even for failure codes, so callers must check the
    			// result before using the file.
    			mResultCallback.onPatchResult(result,mNewFilePath);
    		}

		}
    	
    }
	
    public interface IPatchTaskResultCallback
    {
        public void onPatchResult(int ret,String filePath);
    }
}
