package com.velbetix.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the downloaded APK is kept: the app's external cache when storage is mounted, else its
 * internal cache.
 */
public class StorageUtils {

    public static File getCacheDirectory(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir;
    }
}
