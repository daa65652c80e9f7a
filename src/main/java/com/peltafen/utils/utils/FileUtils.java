package com.peltafen.utils.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /** Creates the folder when missing and returns its path. */
    public static String checkDirPath(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirPath;
    }

    /** The folder photos are saved to: the app's own Pictures folder. */
    public static String getCarmerPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        return checkDirPath(dir.getPath());
    }

    /** A sub-folder of the app's cache, created when missing. */
    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        checkDirPath(dir.getPath());
        return dir;
    }

    /** The last path segment of the URL, without any query. */
    public static String getNameFromUrl(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return query < 0 ? name : name.substring(0, query);
    }

    /** Writes the bitmap as JPEG to dirPath/fileName; returns null when writing fails. */
    public static File saveImage(Bitmap bitmap, String dirPath, String fileName) {
        File file = new File(checkDirPath(dirPath), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /** Saves the bitmap into the cache's camera folder and returns the file's Uri. */
    public static Uri saveImage(Context context, Bitmap bitmap) {
        File file = saveImage(bitmap, getCacheDir(context, "camera").getPath(), System.currentTimeMillis() + ".jpg");
        return file == null ? null : Uri.fromFile(file);
    }
}
