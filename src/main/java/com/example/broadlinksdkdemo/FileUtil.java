package com.example.broadlinksdkdemo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class FileUtil {

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFromFile(String path) {
        if (path == null) {
            return null;
        }
        // Declared outside the try so that finally closes it when reading fails. closeQuietly also
        // accepts the null left when opening fails.
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            return IOUtils.toString(inputStream, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Last modification time in milliseconds, 0 when the file does not exist.
     */
    public static long lastModified(String path) {
        if (path == null) {
            return 0;
        }
        // File.lastModified also gives 0 when the time cannot be read.
        return new File(path).lastModified();
    }
}
