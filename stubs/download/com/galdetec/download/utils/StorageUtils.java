// Stands in for the download library's StorageUtils: the storage roots the app sets and checks on them.
package com.galdetec.download.utils;

import java.io.File;
import java.io.IOException;

public class StorageUtils {
    public static String SDCARD_ROOT;
    public static String FILE_ROOT;

    public static boolean isSDCardPresent() {
        return SDCARD_ROOT != null && new File(SDCARD_ROOT).isDirectory();
    }

    public static boolean isSdCardWrittenable() {
        return SDCARD_ROOT != null && new File(SDCARD_ROOT).canWrite();
    }

    public static void mkdir() throws IOException {
        File dir = new File(FILE_ROOT);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
    }

    /** Usable bytes on the file system holding FILE_ROOT. */
    public static long getAvailableStorage() {
        return new File(FILE_ROOT).getUsableSpace();
    }
}
