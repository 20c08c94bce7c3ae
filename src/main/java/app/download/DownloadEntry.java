/*
 * Holds one downloadable content item's metadata and works out where its files live on disk.
 * getContentDir builds on getPackageDir. The package directory is chosen by status, named after
 * the last dot-separated segment of packageName, and created on demand. The content directory is
 * dirName inside it. totalSize, sequence, sizeCategory, status and uri stay mutable, and
 * setSavedExternal rewrites status to 1 or 2, which changes the directory that later lookups
 * return.
 */
package app.download;

import android.net.Uri;

import java.io.File;

import app.utils.DebugLog;
import app.utils.StorageUtils;
import net.dalrivik.portal.activity.BaseActivity;

public final class DownloadEntry {
    // プロパティ
    final String appId;
    final String packageName;
    final int    version;
    final String dirName;
    final String baseUrl;
    final String title;
    final String titleKana;
    long         totalSize;
    int          sequence;
    int          sizeCategory;
    /**
     * getPackageDir also handles 3, which builds on the EXTERNAL_STORAGE environment variable; any
     * value other than 2 or 3 uses the directory from ExtraDataManager.getPortalDir.
     */
    int          status; // 1: 内部ストレージに保存, 2: 外部ストレージに保存
    Uri          uri;

    /**
     * Status 2 gives <second external files dir>/appfiles/<segment>, where packageName "a.b.game"
     * gives the segment "game". It returns null when index 1 of getExternalFilesDirs is absent or
     * null, because the exception is swallowed and dirPath stays null, or when mkdirs fails.
     */
    public final File getPackageDir() {
        String basePath = null;
        if (status == 2) {
            // With no dot in packageName, lastIndexOf returns -1, so the substring starts at 0 and
            // the whole name becomes the folder.
            String add = File.separator + "appfiles" + File.separator + packageName.substring(packageName.lastIndexOf('.') + 1);
            File file[] = BaseActivity.getAppContext().getExternalFilesDirs(null);
            String dirPath = null;
            try {
                DebugLog.logDebug("getPackageDir:files[1]:" + file[1].getAbsolutePath());
                dirPath = file[1] + add;
            } catch (Exception e) {
            }
            if (dirPath == null) {
                DebugLog.logDebug("getPackageDir:packageDir:フォルダが存在しません");
                return null;
            }

            DebugLog.logDebug("getPackageDir:dirPath:" + dirPath);

            File pdir = new File(dirPath);
            if (pdir.exists() == false) {
                DebugLog.logDebug("getPackageDir:packageDir:フォルダが存在しません");
                if (pdir.mkdirs() == false)
                    return null;
            }
            return pdir;
        } else if (status == 3) {
            if (StorageUtils.isExternalStorageMounted()) {
                String baseDir = System.getenv("EXTERNAL_STORAGE");
                basePath = baseDir + File.separator + "appfiles" + File.separator;
            }
        } else {
            basePath = ExtraDataManager.getPortalDir();
        }
        File root = new File(basePath, packageName.substring(packageName.lastIndexOf('.') + 1));
        if (!root.exists()) root.mkdirs();
        return root;
    }

    public DownloadEntry(String appId, String packageName, int version, String dirName, String baseUrl, String title, String titleKana, long totalSize, int sequence, int sizeCategory, int status, Uri uri) {
        this.appId = appId;
        this.packageName = packageName;
        this.version = version;
        this.dirName = dirName;
        this.baseUrl = baseUrl;
        this.title = title;
        this.titleKana = titleKana;
        this.totalSize = totalSize;
        this.sequence = sequence;
        this.sizeCategory = sizeCategory;
        this.status = status;
        this.uri = uri;
    }

    /**
     * Same as the full constructor, with sequence fixed at 0.
     */
    public DownloadEntry(String appId, String packageName, int version, String dirName, String baseUrl, String title, String titleKana, long totalSize, int sizeCategory, int status, Uri uri) {
        this.appId = appId;
        this.packageName = packageName;
        this.version = version;
        this.dirName = dirName;
        this.baseUrl = baseUrl;
        this.title = title;
        this.titleKana = titleKana;
        this.totalSize = totalSize;
        this.sequence = 0;
        this.sizeCategory = sizeCategory;
        this.status = status;
        this.uri = uri;
    }

    public final String getAppId() {
        return this.appId;
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Returns null if getPackageDir returns null or if the dirName subfolder cannot be created; an
     * existing folder is returned without change.
     */
    public final File getContentDir() {
        File pdir = this.getPackageDir();
        if (pdir == null) return null;

        File contentDir = new File(pdir, this.dirName);
        if (contentDir.exists() == false) {
            boolean ret = false;
            try {
                ret = contentDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (ret == false) {
                return null;
            }
        }
        return contentDir;
    }

    public final long getTotalSize() {
        return this.totalSize;
    }

    public final String getTitle() {
        return this.title;
    }

    public final int getSizeCategory() {
        return this.sizeCategory;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * Only ever writes 1 or 2, so an entry updated here no longer takes the status 3 branch of
     * getPackageDir.
     */
    public final void setSavedExternal(boolean saved) {
        this.status = saved ? 2 : 1;
    }

    /**
     * Leaves out baseUrl, sizeCategory, status and uri.
     */
    @Override
    public final String toString() {
        return DownloadEntry.class.getSimpleName() + ": "
                + this.appId + ", " + this.packageName
                + ", " + this.version + ", " + this.dirName
                + ", " + this.title + ", " + this.titleKana
                + ", " + this.totalSize + ", " + this.sequence;
    }
}
