package net.dalrivik.gp.ps007c;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device's part that Robolectric leaves out, for the launcher and the tests: the process
 * environment, process memory figures, the OBB folder, and an SD card (a removable volume, its app folder and the documents provider that
 * serves its tree to the picker's grant). The shadows are set for every run in
 * robolectric.properties.
 */
public final class Host {
  public static final String SD_VOLUME = "1234-ABCD";
  public static final String DOCUMENTS = "com.android.externalstorage.documents";
  private static File sdCard;
  private static boolean unmounted;

  /** Inserts an SD card for this run and serves its tree; returns the volume's root folder. */
  public static File insertSdCard() throws Exception {
    sdCard = RuntimeEnvironment.getTempDirectory().create("sdcard-" + SD_VOLUME).toFile();
    Robolectric.setupContentProvider(SdCardDocuments.class, DOCUMENTS);
    return sdCard;
  }

  /** The external storage mounted, and the free space of every volume, in bytes. */
  public static void freeSpace(long bytes) {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
    ShadowStatFs.registerStats("/", blocks, blocks, blocks);
  }

  public static void removeSdCard() {
    sdCard = null;
    unmounted = false;
  }

  /** The card stays listed, but unmounted: its entry in the app's folders is null, as Android gives it. */
  public static void unmountSdCard() {
    unmounted = true;
  }

  /** The process environment, which Robolectric leaves empty: what Os.setenv sets, Os.getenv reads. */
  @Implements(Os.class)
  public static class OsShadow {
    private static final Map<String, String> environment = new ConcurrentHashMap<>();

    @Implementation
    protected static String getenv(String name) {
      return environment.get(name);
    }

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
      if (overwrite || !environment.containsKey(name)) {
        environment.put(name, value);
      }
    }

    @Implementation
    protected static void unsetenv(String name) {
      environment.remove(name);
    }
  }

  /** A device answers with one MemoryInfo per pid (Robolectric with null): this JVM's heap, in kB. */
  @Implements(ActivityManager.class)
  public static class ActivityManagerShadow extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
      Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
      Runtime runtime = Runtime.getRuntime();
      for (int i = 0; i < pids.length; i++) {
        infos[i] = new Debug.MemoryInfo();
        infos[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
      }
      return infos;
    }
  }

  /**
   * With an SD card inserted, the app's files folder on it comes second, as on a device; the app's
   * OBB folder lies on the external storage.
   */
  @Implements(className = "android.app.ContextImpl")
  public static class ContextImplShadow extends ShadowContextImpl {
    @Implementation
    protected File getObbDir() {
      File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + RuntimeEnvironment.getApplication().getPackageName());
      dir.mkdirs();
      return dir;
    }

    @Override
    @Implementation
    protected File[] getExternalFilesDirs(String type) {
      File primary = getExternalFilesDir(type);
      if (sdCard == null) {
        return new File[] {primary};
      }
      if (unmounted) {
        return new File[] {primary, null};
      }
      File onCard = new File(sdCard, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
      onCard.mkdirs();
      return new File[] {primary, onCard};
    }
  }

  /** The SD card's tree as the external storage documents provider serves it to a granted app. */
  public static class SdCardDocuments extends ContentProvider {
    private static File file(String documentId) {
      return new File(sdCard, documentId.substring(documentId.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    /** The children of a tree's document: the only query the app makes. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      String parentId = DocumentsContract.getDocumentId(uri);
      MatrixCursor cursor = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
      String prefix = parentId.endsWith(":") ? parentId : parentId + "/";
      for (String name : file(parentId).list()) {
        cursor.addRow(new Object[] {prefix + name, name});
      }
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }
  }
}
