/*
 * Measures and empties the app's internal and external cache folders. Both the size count and the
 * deletion walk the folder tree recursively. The size adds up file lengths and formats the total
 * in units of 1024, and the deletion removes each folder's children before the folder itself.
 */
package com.peltafen.utils.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class ClearCacheUtils {

    /** Size of the internal and external cache folders, as "12.3KB", "4.5MB" and so on. */
    public static String getTotalCacheSize(Context context) {
        // getExternalCacheDir can return null when external storage is not available, and
        // getFolderSize counts null as 0.
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        deleteDir(context.getExternalCacheDir());
    }

    /** Deletes the file or the folder with everything in it; true when it is gone. */
    public static boolean deleteDir(File dir) {
        if (dir == null) return true;
        // listFiles returns null for a plain file, so a file skips the loop and is deleted
        // directly.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Also true when the delete failed but the file no longer exists.
        return dir.delete() || !dir.exists();
    }

    private static long getFolderSize(File file) {
        if (file == null) return 0;
        File[] children = file.listFiles();
        // A null child list marks a plain file, which is counted by its length.
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    private static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB: 5000000 bytes becomes
        // 4882.8 KB, then 4.8 MB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Bytes are shown as a whole number, such as 512B. Larger units get one decimal place.
        return unit == 0 ? (long) size + "B" : String.format(Locale.US, "%.1f%s", size, units[unit]);
    }
}
