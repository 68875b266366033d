/*
 * Computes a file's MD5 as 32 lowercase hex digits. getFileMD5 does this on the calling thread.
 * getFileMd5Async runs the same method in an AsyncTask's background thread and hands the result to
 * the callback on the main thread. Any failure, such as a missing file or unreadable stream, makes
 * both paths return "".
 */
package com.alvolio.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Helper
{
    /**
     * 计算文件的md5（小写十六进制），读取失败时返回""
     */
    public static String getFileMD5(File file)
    {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Hashes the file in 20 KB reads, so large files never have to fit in memory at once.
            byte[] buffer = new byte[1024 * 20];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // A negative byte is formatted as unsigned and a small one is zero-padded:
                // (byte)0xF0 gives "f0" and 5 gives "05", so the result is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("Md5Helper", "fail to get md5 of " + file);
            return "";
        } finally {
            // The finally block closes the stream on success and on failure; an error while
            // closing is only printed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * 在后台线程计算md5，结果在主线程返回
     */
    public static void getFileMd5Async(final File file, final IMd5ResultCallback callback)
    {
        // Must be started from the main thread so that onPostExecute, and with it the callback,
        // runs there.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return getFileMD5(file);
            }

            @Override
            protected void onPostExecute(String md5) {
                callback.onMd5Result(md5);
            }
        }.execute();
    }

    public interface IMd5ResultCallback
    {
        public void onMd5Result(String md5);
    }
}
