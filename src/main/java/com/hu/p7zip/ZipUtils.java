package com.hu.p7zip;

import android.util.Log;

import java.io.File;

public class ZipUtils {
    static {
        // The library must load before any native method below is called, otherwise the first call
        // throws UnsatisfiedLinkError.
        System.loadLibrary("p7zip");
    }

    public native static int freopenStdout(String stdout, String mode);

    public native static int freopenStderr(String stderr, String mode);

    public static int freopenStdout(String stdout) {
        // "w+" truncates an existing file, so each redirect starts with an empty log.
        return freopenStdout(stdout, "w+");
    }

    public static int freopenStderr(String stderr) {
        return freopenStderr(stderr, "w+");
    }

    public native static int executeCommand(String cmd);

    public static int zipCompress(String srcPath, String dstPath, String zippedFileName) {
        String command = "7z a -tzip " + "'" + quoted(dstPath + File.separator + zippedFileName) + "' '" + quoted(srcPath) + "' ";
        Log.i("command", command);
        // Removes an archive left at the ".zip" path before compressing; the result of delete is
        // not checked.
        File zipFile = new File(dstPath + File.separator + zippedFileName + ".zip");
        if (zipFile.exists())
            zipFile.delete();
        return executeCommand(command);
    }

    public static int zipDeCompress(String srcPath, String dstPath) {
        // -aoa overwrites existing files without prompting, so extraction never waits for input.
        String command = "7z x " + "'" + quoted(srcPath) + "' '-o/" + quoted(dstPath) + "' -aoa";
        Log.i("command", command);
        return executeCommand(command);
    }

    /**
     * The native command splitter ends a quoted argument at the next single quote unless a
     * backslash escapes it, so each quote in a path is escaped and stays part of that path.
     */
    private static String quoted(String path) {
        return path.replace("'", "\\'");
    }
}
