/*
 * Builds and creates the app's local storage directories and trims file caches. getVoicePath and
 * getProfile build the same kind of tree, under a "nonghe/data/<name>" folder on external storage
 * when it is mounted, or under the app's internal files directory otherwise, and both create the
 * folders before returning a path that ends with a separator. Callers add a file name to that
 * path. fileCache uses FileComparator to sort a directory's entries newest first, then passes the
 * oldest entries beyond the limit to the recursive deleteFile.
 */
package com.talvidex.nonghe.chat.utils;

import android.content.Context;
import android.os.Environment;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.bean.IMCon;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils {

    /**
     * 功能描述：数据库文件路径
     *
     * @return 数据库路径（以分隔符结尾）
     */
    public static String getDBPath(Context context, String name) {
        // Takes the system database path for the given name, adds a separator, and creates a
        // directory at that path if none exists, so the returned string is always a folder path
        // that ends with a separator.
        LogUtils.tag("main").i("name:" + name);
        String dbPath = context.getDatabasePath(name).getAbsolutePath() + File.separator;
        LogUtils.tag("main").i("数据库 dbPath:" + dbPath);
        File dbp = new File(dbPath);
        if (!dbp.exists()) {
            dbp.mkdirs();
        }
        return dbPath;
    }

    /**
     * 功能描述：语音储存的路径
     *
     * @param context
     * @param name
     * @return 存储根据userid+"/audio/"+RUNTOPIC + File.separator
     */
    public static String getVoicePath(Context context, String name) {
        // Storage counts as usable only when its state is exactly MEDIA_MOUNTED, so a read-only
        // mounted card falls back to internal storage.
        boolean isSdcardEnable = false;
        // 获取SD 卡状态
        String state = Environment.getExternalStorageState();
        // 判断 SD 卡是否插入
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isSdcardEnable = true;
        }
        String dbPath;
        // 判断 SD 是否存在并且是可用的
        if (isSdcardEnable) {
            // The voice folder is kept per name and per IMCon.RUNTOPIC, so changing RUNTOPIC moves
            // recordings to a separate folder.
            dbPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + "nonghe"
                    + File.separator
                    + "data" + File.separator + name
                    + File.separator + "audio" + File.separator + IMCon.RUNTOPIC
                    + File.separator;
        } else {
            dbPath = context.getFilesDir().getPath() + File.separator + "data"
                    + File.separator + name + File.separator + "audio" + File.separator + IMCon.RUNTOPIC
                    + File.separator;
        }
        // mkdirs also creates any missing parent folders, so the returned path can be written to
        // at once; its boolean result is not checked.
        File dbp = new File(dbPath);
        if (!dbp.exists()) {
            dbp.mkdirs();
        }
        return dbPath;
    }


    /**
     * Builds the same tree as getVoicePath but ends in a "profile" folder with no topic level;
     * ImageUtils stores downloaded head images here.
     */
    public static String getProfile(Context context, String name) {
        boolean isSdcardEnable = false;
        // 获取SD 卡状态
        String state = Environment.getExternalStorageState();
        // 判断 SD 卡是否插入
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isSdcardEnable = true;
        }
        String profilePath;
        // 判断 SD 是否存在并且是可用的
        if (isSdcardEnable) {
            profilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + "nonghe"
                    + File.separator
                    + "data" + File.separator + name
                    + File.separator + "profile" + File.separator;
        } else {
            profilePath = context.getFilesDir().getPath() + File.separator + "data"
                    + File.separator + name + File.separator + "profile"
                    + File.separator;
        }
        File dbp = new File(profilePath);
        if (!dbp.exists()) {
            dbp.mkdirs();
        }
        return profilePath;
    }

    /**
     * Keeps only the IMCon.FILECACHE_SIZE newest entries of a directory. If the limit were 3 and
     * there were 5 files, the newest-first sort puts the oldest at indices 3 and 4, and the loop
     * deletes index 4 and then index 3.
     */
    public static void fileCache(String dbPath) {
        File file = new File(dbPath);
        if (file.exists()) {
            // Arrays.asList gives a fixed-size list, which can still be sorted in place because
            // sorting only sets elements.
            List<File> asList = Arrays.asList(file.listFiles());
            Collections.sort(asList, new FileComparator());
            int listSize = asList.size();
            if (listSize > IMCon.FILECACHE_SIZE) {
                // 删除超出缓存数量的最旧文件
                for (int i = (listSize - 1); i >= IMCon.FILECACHE_SIZE; i--) {
                    deleteFile(asList.get(i));
                }
            }
        }
    }

    /**
     * Logs the path and hands it to the File overload, which deletes recursively.
     */
    public static void deleteFile(String f) {
        LogUtils.tag("main").i("path:" + f);
        File file = new File(f);
        deleteFile(file);
    }

    /**
     * Deletes files directly. For a directory, it first empties it by calling the String overload
     * on each child, so nested folders are removed depth first before the directory's own delete.
     * A missing path is only logged.
     */
    public static void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i].getAbsolutePath());
                }
            }
            file.delete();
        } else {
            LogUtils.tag("main").i("文件不存在！！！");
        }
    }

    /**
     * Orders files by last-modified time, newest first: a newer lhs returns -1, equal times return
     * 0, and an older lhs returns 1.
     */
    public static class FileComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            long lhsModified = lhs.lastModified();
            long rhsModified = rhs.lastModified();
            return lhsModified > rhsModified ? -1 : (lhsModified == rhsModified ? 0 : 1);
        }
    }

    /**
     * Returns true for both files and directories.
     */
    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }
}
