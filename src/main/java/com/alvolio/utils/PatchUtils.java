/*
 * Declares the native patch routine; PatchFileTask treats a return value of 0 as success.
 */
package com.alvolio.utils;

public class PatchUtils{

    public native static int patch(String oldPath, String newPath,
                                                String patchPath);
}
