package com.renlara.base.baselib.file;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * True when the directory is there afterwards, parents included.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Returns the path of the new empty file, or null when it can't be created or already exists.
     */
    public static String createFile(String path) {
        try {
            // A missing parent directory makes createNewFile throw IOException, which is returned
            // as null too.
            return new File(path).createNewFile() ? path : null;
        } catch (IOException e) {
            return null;
        }
    }
}
