/*
 * Robolectric tests of JniPatchHelper: the installed APK's MD5, the cache download with its wifi
 * rule, resume, MD5 check and retries, APK patching with its result codes, and creating, reusing
 * and disabling a patched native library. Patches are made with jbsdiff's Diff. Results are read
 * from logged native calls whose param_ keys carry the values.
 */
package com.alvolio.utils;

import static com.LanvaNix.ClassicFruit.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.LanvaNix.ClassicFruit.AppActivity;
import com.LanvaNix.lib.FilesDownloadManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import io.sigpipe.jbsdiff.Diff;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JniPatchHelperTest {
	private AppActivity app;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * Turns alternating key and value arguments into a map; an odd count throws.
	 */
	private static Hashtable<String, String> params(String... pairs) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	/**
	 * Seeded, so a given seed always returns the same bytes; two calls with seed 2 produce
	 * identical buffers.
	 */
	private static byte[] randomBytes(int length, long seed) {
		byte[] data = new byte[length];
		new Random(seed).nextBytes(data);
		return data;
	}

	/**
	 * Builds a bsdiff patch that turns from into to.
	 */
	private static byte[] diff(byte[] from, byte[] to) throws Exception {
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		Diff.diff(from, to, patch);
		return patch.toByteArray();
	}

	@Test
	public void installedApkMd5() throws Exception {
		// The expected value is the MD5 of the whole installed APK file.
		File apk = new File(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).sourceDir);
		JniPatchHelper.getInstallApkMd5(params("param_function", "md5"));
		awaitLog("JniHelper", "param_md5value=" + md5(Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void cacheDownloadWaitsForWifiResumesAndChecksMd5() throws Exception {
		byte[] body = randomBytes(50000, 1);
		// Naming the file by its content's MD5 lets the completeness check compare the two.
		String name = md5(body) + ".zip";
		File cached = new File(JniPatchHelper.getDownloadFilePath(params("param_filename", name)));
		// The first 20000 bytes are already cached and 20000 is stored as progress under this MD5,
		// so the download must resume with "bytes=20000-".
		Files.write(cached.toPath(), Arrays.copyOf(body, 20000));
		Cocos2dxHelper.setIntegerForKey("DownloadTask_" + md5(body), 20000);
		List<String> ranges = new ArrayList<String>();
		HttpServer server = serve(body, ranges);
		Hashtable<String, String> download = params("param_fileurl", url(server, "/" + name),
				"param_md5filename", name, "param_networktype", "1", "param_retrytimes", "0");

		// Network type 1 needs wifi, which is not active yet, so no request reaches the server.
		JniPatchHelper.downloadCacheFile(download);
		assertTrue(ranges.isEmpty());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected wifi network the active one, so the same call now downloads.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		JniPatchHelper.downloadCacheFile(download);
		// "1" once the cached file's MD5 matches its name.
		await(() -> "1".equals(JniPatchHelper.isFileDownloadCompleted(params("param_filename", name))));
		// A single request, resumed from the stored offset, completes the file.
		assertEquals(Arrays.asList("bytes=20000-"), ranges);
		assertArrayEquals(body, Files.readAllBytes(cached.toPath()));

		// This name's MD5 is not that of the served bytes, so each attempt fails; type 0 allows
		// any network, and 2 retries give 3 attempts.
		String wrongName = md5(new byte[] { 1 }) + ".zip";
		JniPatchHelper.downloadCacheFile(params("param_fileurl", url(server, "/" + wrongName),
				"param_md5filename", wrongName, "param_networktype", "0", "param_retrytimes", "2"));
		// Waits until all three failures are logged; the earlier file's success line does not
		// contain this name.
		await(() -> logged(FilesDownloadManager.class.getName(), wrongName + ": false") == 3);
		// One request from the resumed download plus three from the failing attempts.
		assertEquals(4, ranges.size());
		assertEquals("0", JniPatchHelper.isFileDownloadCompleted(params("param_filename", wrongName)));
		server.stop(0);
	}

	@Test
	public void apkPatchChecksBothMd5s() throws Exception {
		String apk = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).sourceDir;
		byte[] oldApk = Files.readAllBytes(new File(apk).toPath());
		// The new APK is the old one followed by 100 zero bytes.
		byte[] newApk = Arrays.copyOf(oldApk, oldApk.length + 100);
		FilesDownloadManager files = FilesDownloadManager.getInstance();
		// The patch goes into the download cache folder, where the helper looks for the patch
		// name.
		Files.write(new File(files.getFileCachePath("apk.patch")).toPath(), diff(oldApk, newApk));

		// Each row is source MD5, patch name, new MD5 and expected result: 0 applied, -2 wrong
		// source MD5, -3 missing patch, -1 wrong new MD5.
		String[][] cases = { { md5(oldApk), "apk.patch", md5(newApk), "0" }, { "0bad", "apk.patch", md5(newApk), "-2" },
				{ md5(oldApk), "none.patch", md5(newApk), "-3" }, { md5(oldApk), "apk.patch", "0bad", "-1" } };
		for (String[] c : cases) {
			JniPatchHelper.applyApkPatchFile(params("param_patchfilename", c[1], "param_sourceapkmd5", c[0],
					"param_newapkmd5", c[2]));
			// The trailing comma ensures a later case cannot match an earlier code; each code in
			// the table is different.
			awaitLog("JniHelper", "param_patchresult=" + c[3] + ",");
			if (c[3].equals("0")) {
				// Takes the new APK path from the logged map text; that file must hold exactly the
				// new bytes.
				String newPath = lastLog("JniHelper").replaceAll(".*param_newapkpath=([^,}]*).*", "$1");
				assertArrayEquals(newApk, Files.readAllBytes(new File(newPath).toPath()));
			}
		}
	}

	@Test
	public void soPatchIsMadeOnceKeptAndForgotten() throws Exception {
		String dataDir = app.getApplicationInfo().dataDir;
		// The same seed gives the same bytes, and changing byte 10 below leaves a one-byte
		// difference to patch.
		byte[] oldSo = randomBytes(4000, 2);
		byte[] newSo = randomBytes(4000, 2);
		newSo[10] = 7;
		new File(dataDir, "lib").mkdirs();
		Files.write(new File(dataDir, "lib/libcocos2dcpp.so").toPath(), oldSo);
		File patch = new File(app.getCacheDir(), "so.patch");
		Files.write(patch.toPath(), diff(oldSo, newSo));
		File newFile = new File(dataDir, "files/libnew.so");
		newFile.getParentFile().mkdirs();
		// Passed as copies, so whatever a call does to its map leaves this one as written for the
		// later calls.
		Hashtable<String, String> call = params("param_patchfilepath", patch.getPath(), "param_sourcesomd5", md5(oldSo),
				"param_newsofilename", "libnew.so", "param_newsomd5", md5(newSo), "param_patchtips", "更新完成",
				"param_forcerestarttime", "0");

		// The result shows the tip as a toast and stores the new library path in shared
		// preferences.
		JniPatchHelper.applySoPatchFile(new Hashtable<String, String>(call));
		awaitLog("JniHelper", "param_patchresult=0");
		assertArrayEquals(newSo, Files.readAllBytes(newFile.toPath()));
		assertEquals("更新完成", ShadowToast.getTextOfLatestToast());
		assertEquals(newFile.getPath(), app.getSharedPreferences("NATIVELIBRARIES_FILENAME", Context.MODE_PRIVATE)
				.getString("NATIVELIBRARIES_FILENAME", ""));

		// With the patch gone, a second apply must still report 0, so the library already made is
		// kept and reused.
		patch.delete();
		JniPatchHelper.applySoPatchFile(new Hashtable<String, String>(call));
		assertEquals(2, logged("JniHelper", "param_patchresult=0"));

		// Disabling returns "1"; afterwards a fresh patch with a wrong new MD5 must fail with -1,
		// remove the output and show the failure toast.
		assertEquals("1", JniPatchHelper.disableSoPatchFile(new Hashtable<String, String>()));
		Files.write(patch.toPath(), diff(oldSo, newSo));
		call.put("param_newsomd5", "0bad");
		JniPatchHelper.applySoPatchFile(call);
		awaitLog("JniHelper", "param_patchresult=-1");
		assertFalse(newFile.exists());
		assertEquals("文件更新失败！", ShadowToast.getTextOfLatestToast());
	}
}
