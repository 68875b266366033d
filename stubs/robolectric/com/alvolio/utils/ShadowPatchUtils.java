/*
 * Stand-in for the native library ApkPatchLibrary: applies a BSDIFF40 patch
 * with io.sigpipe:jbsdiff. Answers 0 on success, -1 on failure.
 */
package com.alvolio.utils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.sigpipe.jbsdiff.Patch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PatchUtils.class)
public class ShadowPatchUtils {

	@Implementation
	public static int patch(String oldPath, String newPath, String patchPath) {
		try (OutputStream out = new FileOutputStream(newPath)) {
			Patch.patch(Files.readAllBytes(Paths.get(oldPath)), Files.readAllBytes(Paths.get(patchPath)), out);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
