/*
 * Reports free space on the app's external files directory using StatFs. Each query returns -1
 * when external storage is not mounted or the directory is unavailable. Callers must treat a
 * negative result as unknown.
 */
package app.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import net.dalrivik.portal.activity.BaseActivity;

public final class StorageUtils {

    public static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();

        // Only the fully mounted state counts; read-only and all other states return false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBlocks() {
        long avail = -1;

        if (isExternalStorageMounted()) {
            File root = getExternalDir();

            if (root != null) {
                StatFs statFs = new StatFs(root.getPath());
                avail = statFs.getAvailableBlocks();
            }
        }

        return avail;
    }

    @SuppressWarnings("deprecation")
    public static long getBlockSize() {
        long blockSize = -1;

        if (isExternalStorageMounted()) {
            File root = getExternalDir();

            if (root != null) {
                StatFs statFs = new StatFs(root.getPath());
                blockSize = statFs.getBlockSize();
            }
        }

        return blockSize;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBytes() {
        long avail = -1;

        if (isExternalStorageMounted()) {
            File root = getExternalDir();

            if (root != null) {
                StatFs statFs = new StatFs(root.getPath());
                // avail is a long, so the product below is computed in 64 bits. Example: 1000
                // blocks of 4096 bytes gives 4096000.
                avail = statFs.getAvailableBlocks();
                long blockSize = statFs.getBlockSize();
                avail = avail * blockSize;
            }
        }

        return avail;
    }

    /**
     * Returns the app's external files directory, or null if storage is not mounted or the
     * directory is not available.
     */
    public static File getExternalDir() {
        File f = null;

        if (isExternalStorageMounted()) {
            File dirs = BaseActivity.getAppContext().getExternalFilesDir(null);

            if (dirs != null) f = dirs;

            if (f != null) DebugLog.logDebug("getExternalStoragePath: " + f.getAbsolutePath());
        }

        return f;
    }
}
