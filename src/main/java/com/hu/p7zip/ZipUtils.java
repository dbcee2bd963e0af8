package com.hu.p7zip;

import android.util.Log;

import java.io.File;

public class ZipUtils {
    static {
        System.loadLibrary("p7zip");
    }

    public native static int freopenStdout(String stdout, String model);

    public native static int freopenStderr(String stdout, String model);

    public static int freopenStdout(String stdout) {
        return freopenStdout(stdout, "w+");
    }

    public static int freopenStderr(String stderr) {
        return freopenStderr(stderr, "w+");
    }

    public native static int executeCommand(String cmd);

    public static int zipCompress(String srcPath, String dstPath, String zippedFileName) {
        String command = "7z a -tzip " + "'" + dstPath + File.separator + zippedFileName + "' '" + srcPath + "' ";
        Log.i("command", command + "");
        File zipFile = new File(dstPath + File.separator + zippedFileName + ".zip");
        if (zipFile.exists())
            zipFile.delete();
        return executeCommand(command);
    }

    public static int zipDeCompress(String srcPath, String dstPath) {
        String command = "7z x " + "'" + srcPath + "' '-o/" + dstPath + "' -aoa";
        Log.i("command", command + "");
        return executeCommand(command);
    }
}
