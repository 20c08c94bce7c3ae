/*
 * Manages downloadable extra data for each app id. It reads a tab-separated index from the server
 * and records the package in the ExtraData table and its parts in a ResourceStore. It downloads
 * each part while computing a running CRC32, unzips it next to itself, and appends split pieces
 * into whole resources that are checked against join CRCs. It can also move, uninstall or rebuild
 * those records from an AES-encrypted local copy of the index. Database methods lock on dbHelper
 * and close the database before returning. The volatile cancelled flag and three progress
 * listeners are shared by the long-running methods.
 */
package app.download;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity;
import net.dalrivik.portal.activity.ExtraDataUninstallActivity;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ConnectivityHelper;
import app.utils.AesCipherHelper;
import app.utils.DebugLog;
import app.utils.DialogUtils;
import app.utils.FileUtils;
import app.utils.StorageUtils;

public final class ExtraDataManager {

	/**
	 * Used as the install-small flag when the index header has no eighth column, and in uninstall
	 * to pick the first piece of each resource (sequence 0).
	 */
	public static final int DEFAULT_FLAG = 0;

	/**
	 * Returned by downloadWithCrc when it was cancelled. CRC32.getValue is never negative, so -1
	 * cannot be a real checksum.
	 */
	private static long INVALID_CRC = -1;

	/**
	 * Every database method synchronizes on this object before opening the database, so those
	 * reads and writes run one at a time.
	 */
	private final ExtraDataDbHelper dbHelper;

	/**
	 * Holds one DownloadItem record per part, keyed by app id; it is separate from the ExtraData
	 * table that holds the package row.
	 */
	private ResourceStore fileStore;
	private Context context;
	/**
	 * The three listeners are used without a null check: uninstallListener by moveToStorage,
	 * joinProgressListener by joinParts, and downloadProgressListener by downloadWithCrc. Each
	 * must be set before its method runs.
	 */
	private ExtraDataUninstallActivity.UninstallProgressListener uninstallListener;
	private RecoverySystem.ProgressListener joinProgressListener;
	private RecoverySystem.ProgressListener downloadProgressListener;

	/**
	 * Polled by downloadWithCrc, extractPart and downloadFigureData, and set to true by
	 * clearFigureData and downloadFigureData on failure. Only setCancelled sets it back to false,
	 * so a later download needs that call first.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Asks contentUnionUrl about the id. The result is true only when the JSON has a non-null
	 * "external" equal to 1. Any network or parse failure is caught and gives false.
	 */
	public static boolean isExternalApp(String appId) {
		String requestUrl = ServerConfig.contentUnionUrl + "?id=" + appId;
		DebugLog.logInfo(requestUrl);
		String res = null;
		try {
			res = fetchString(requestUrl);

			JSONObject json = new JSONObject(res);
			DebugLog.logInfo(requestUrl + ", " + json);

			if(!json.isNull("external") &&  json.optInt("external") == 1) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces index_gp.txt in packageDir with the encrypted text of every line still unread in
	 * reader, each followed by '\n'. Read, encrypt and write errors are only printed. Because it
	 * reads from the reader's current position, updateFromIndex resets its reader to the mark
	 * before calling it.
	 */
	private static void writeIndexFile(File packageDir, BufferedReader reader) {

		File indexFile = new File(packageDir, "index_gp" + ".txt");

		if (indexFile.exists()){
			DialogUtils.sendDebugReport("file", indexFile.getName());
			indexFile.delete();
		}

		try {
			indexFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Lines are joined with a trailing '\n' each, so refreshFromIndex can split the decrypted
		// text back on '\n'.
		String indexStr = "";
		String readStr = "";
		try {
			while ((readStr = reader.readLine()) != null){
				indexStr = indexStr + readStr + "\n";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] encrypted = null;
		try{
			// refreshFromIndex decrypts with the same key name and packageDir, so the two calls
			// must be changed together.
			encrypted = AesCipherHelper.encrypt("extra_chiper_key", indexStr, packageDir);
		} catch (InvalidKeyException | NoSuchPaddingException e){
			e.printStackTrace();
		} catch (IllegalBlockSizeException | NoSuchAlgorithmException e){
			e.printStackTrace();
		} catch (BadPaddingException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		}

		FileOutputStream fWriter = null;
		try {
			fWriter = new FileOutputStream(indexFile.getAbsolutePath());
			// When encryption failed, the file is still written but holds zero bytes.
			if(encrypted == null){
				encrypted = new byte[0];
			}
			fWriter.write(encrypted);
			fWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes figure.pb from the portal folder. If the delete fails, it sets cancelled and throws
	 * IOException, which stops the download loops in downloadFigureData.
	 */
	private void clearFigureData() throws IOException {
		String portalDir = getPortalDir();
		// getPortalDir already ends with a separator, so "portal" is appended directly.
		if(portalDir != null){ portalDir = portalDir + "portal";}
		String portalPath = portalDir + File.separator + "figure.pb";

		File portalFile = new File(portalPath);

		boolean result = true;
		if(portalFile.exists()) {
			DialogUtils.sendDebugReport("file", portalFile.getAbsolutePath());
			result = portalFile.delete();
		}
		DebugLog.logDebug("Clear Figure Data  Result=" + result);
		if(!result){
			this.cancelled = true;
			throw new IOException();
		}
	}

	/**
	 * Streams url into file in 1024-byte chunks, updating the CRC32 and reporting each chunk size
	 * to downloadProgressListener. Returns the CRC32 of all bytes written, or INVALID_CRC when
	 * cancelled.
	 */
	private long downloadWithCrc(String url, File file, boolean auth) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		CRC32 crc32 = new CRC32();
		crc32.reset();
		try {
			final int BUF_SIZE = 1024;
			bis = new BufferedInputStream(openConnection(url, auth));
			bos = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
			byte[] buf = new byte[BUF_SIZE];
			long totalRestored = 0L;
			int byteCount = 0;
			int failCount = 0;
			while (true){
				// Checked before each chunk, so a cancel takes effect within one read or one retry
				// wait.
				if(cancelled) {
					break;
				}
				try {
					// after a failure, reconnect and skip the bytes already written
					if(failCount > 0){
						if(bis != null) {
							bis.close();
							bis = null;
						}
						bis = new BufferedInputStream(openConnection(url, auth));
						long totalReaded = 0L;
						// skip may skip fewer bytes than asked, so it is repeated until the stream
						// sits just after the bytes already written to file.
						while (totalReaded < totalRestored) {
							totalReaded += bis.skip(totalRestored - totalReaded);
						}
					}
					byteCount = bis.read(buf, 0, BUF_SIZE);
				} catch (IOException e) {
					// failCount counts consecutive read failures, so the check passes 21 times (0
					// through 20, each waiting one second) and the 22nd failure in a row throws
					// NetworkIoException.
					if (failCount > 20) {
						throw new NetworkIoException(e.getMessage(), e);
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					failCount++;
					continue;
				}
				// Reset after every good read, so only failures in a row count toward the limit.
				failCount = 0;
				// A negative count marks end of stream and ends the loop normally.
				if (byteCount < 0){
					break;
				}
				try {
					bos.write(buf, 0, byteCount);
				} catch (IOException e) {
					try {
						bos.flush();
						bos.close();

						if (file.exists()) {
							DialogUtils.sendDebugReport("file", file.getName());
							file.delete();
						}
					} catch (Exception e2) {
						DebugLog.logDebug(e + "");
						throw new WriteFailedException(e.getMessage(), e);
					}

					// The file has already been deleted here. For example, a failed 1024-byte
					// write with 500 bytes free gives StorageFullException; with more room it
					// gives WriteFailedException.
					if (StorageUtils.getAvailableBytes() < byteCount){
						throw new StorageFullException(e.getMessage(), e);
					} else {
						throw new WriteFailedException(e.getMessage(), e);
					}
				}
				totalRestored += byteCount;
				crc32.update(buf, 0, byteCount);
				downloadProgressListener.onProgress(byteCount);
			}
			try {
				bos.flush();
				bos.close();
			} catch (IOException e) {
				if (file.exists()) {
					DialogUtils.sendDebugReport("file", file.getName());
					file.delete();
				}
				// A failing flush or close also deletes the file. It counts as storage full only
				// when no bytes at all are free.
				if (StorageUtils.getAvailableBytes() > 0) {
					throw new WriteFailedException(e.getMessage(), e);
				} else {
					throw new StorageFullException(e.getMessage(), e);
				}
			}
			// A cancelled download leaves the partial file on disk; downloadPart deletes it when
			// it sees INVALID_CRC.
			if(cancelled){
				return INVALID_CRC;
			}
			return crc32.getValue();
		} finally {
			// Streams may already be closed above. A second close and any exception from it are
			// ignored so the result or the original exception passes through.
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
			}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 *
	 * @param appId アプリID
	 * @param baseUrl インデックスファイルのあるベースURL
	 */
	public static DownloadEntry createEntryFromIndex(String appId,
			String baseUrl, int version, boolean useLight, boolean isExternal, Uri externalUri) throws IOException {
		DebugLog.logInfo("baseUrl = " + baseUrl + ", isSmall = " + useLight);
		String indexUrl = (useLight ? toLightUrl(baseUrl) : baseUrl) + "index.txt";
		final BufferedReader reader = new BufferedReader(new InputStreamReader(
				openConnection(indexUrl, true)));
		// The mark is never reset in this method; the reader is closed after the header.
		if (reader.markSupported()) {
			reader.mark(100 * 1000);
		}

		// Only the header line is read. Columns 1, 3, 4, 5 and 6 are package name, directory,
		// title, title kana and total size, and column 7 is an optional install-small flag. The
		// version comes from the argument, not from the index.
		String[] cols = reader.readLine().split("\\t+");

		String packageName = cols[1];
		String dirName = cols[3];
		String title = cols[4];
		String titleKana = cols[5];
		long totalSize = Long.parseLong(cols[6]);
		int isInstallSmall = cols.length > 7 ? Integer.parseInt(cols[7]) : DEFAULT_FLAG;
		// Storage status is encoded as 2 for external and 1 otherwise. moveToStorage and isInSync
		// test for 2.
		int savedExternal = isExternal ? 2 : 1;

		DownloadEntry entry = new DownloadEntry(
				appId, packageName, version, dirName, baseUrl, title, titleKana, totalSize, isInstallSmall, savedExternal, externalUri);
		reader.close();

		return entry;
	}

	/**
	 * Opens a GET with Referer set to ServerConfig.baseUrl and the app's user agent. When auth is
	 * set, the WebView cookies for baseUrl are added. Connect and read each time out after 5000
	 * ms, and any IOException is rethrown as NetworkIoException. The caller owns and closes the
	 * returned stream.
	 */
	private static InputStream openConnection(String url, boolean auth) throws IOException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			DebugLog.logDebug("url="+url+" getReferer="+ServerConfig.baseUrl+" getUserAgent="+UserAgentProvider.getInstance().getUserAgent()+" getCookie="+CookieManager.getInstance().getCookie(ServerConfig.baseUrl));
			connection.setRequestProperty("Referer", ServerConfig.baseUrl);
			connection.setRequestProperty("User-Agent", UserAgentProvider.getInstance().getUserAgent());
			if(auth){
				connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(ServerConfig.baseUrl));
			}
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);

			connection.connect();
			return connection.getInputStream();
		} catch (IOException e) {
			throw new NetworkIoException(e.getMessage(), e);
		}
	}

	/**
	 * Sends the request through HttpSession with the app's user agent. The body bytes are turned
	 * into a String with the platform default charset.
	 */
	public static String fetchString(String url) throws IOException {
		try {
			HttpSession session = new HttpSession(url, null);
			session.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			DownloadResponse response = session.execute();
			String result = new String(response.getBody());
			return result;
		} catch (IOException e) {
			throw new NetworkIoException(e.getMessage(), e);
		}
	}

	/**
	 * Returns a folder under external storage with a trailing separator, or null when external
	 * storage is not mounted.
	 */
	public static String getPortalDir(){
		String portalSplashDir = null;
		if(StorageUtils.isExternalStorageMounted()){
			portalSplashDir = StorageUtils.getExternalDir() + File.separator + "dalrivik" + File.separator;
		}
		return portalSplashDir;
	}

	/**
	 * Queries resourceUrl with the id, the install-small flag and the URL-encoded user agent.
	 * Returns the JSON only when it has a non-null "url"; otherwise it returns null. JSON parse
	 * errors become IOException.
	 */
	@TargetApi(9)
	public static JSONObject getDownloadInfo(int isInstallSmall, String appId) throws IOException {
		try {
			String ua = UserAgentProvider.getInstance().getUserAgent();
			String requestUrl = ServerConfig.resourceUrl + "?id=" + appId + "&is_install_small=" + isInstallSmall + "&ua=" + URLEncoder.encode(ua, "UTF-8");
			String res = fetchString(requestUrl);

			JSONObject json = new JSONObject(res);
			if(!json.isNull("url")){
				DebugLog.logInfo(requestUrl + " : " + json.toString());
				return json;
			} else {
				return null;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/* -------------------------------------------------------------------------- */
	/* Constructor */
	/* ================== */

	public ExtraDataManager(Context context){
		this.context = context;
		// The database methods below synchronize on this helper.
		this.dbHelper = ExtraDataDbHelper.getInstance(context);
		this.fileStore = new ResourceStore(context);
	}

	/**
	 * Inserts "/light" before the path; a URL that already contains "/light/" is returned
	 * unchanged, so repeated calls are harmless. Only scheme, host and path are kept, so any port,
	 * query or fragment is dropped.
	 */
	private static String toLightUrl(final String url){
		if(url.contains("/light/")){
			return url;
		}

		Uri uri = Uri.parse(url);
		return uri.getScheme() + "://" + uri.getHost() + "/light" + uri.getPath();
	}

	/* -------------------------------------------------------------------------- */
	/* Utilities */
	/* ================== */

	private static DownloadEntry entryFromCursor(Cursor cursor) {

		// Reads the select by column position, so it depends on the column order of
		// buildSelectByAppId(appId). Column 11 is the external URI string and may be null. Cursor
		// columns 9 and 8 are passed in that order.
		String uriStr = cursor.getString(11);
		Uri externalUri = null;
		if(uriStr != null){
			externalUri = Uri.parse(uriStr);
		}

		DownloadEntry entry = new DownloadEntry(cursor.getString(0), cursor.getString(1),
				cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
				cursor.getString(6), cursor.getLong(7), cursor.getInt(9), cursor.getInt(8),
				cursor.getInt(10), externalUri);
		return entry;
	}


	/**
	 * Deletes every file and returns true only when each delete succeeded. The list is cleared
	 * either way so joinParts can refill it for the next resource. Only the first file's name is
	 * reported.
	 */
	private static boolean deleteFiles(ArrayList<File> files) {
		if(files.size() > 0){
			DialogUtils.sendDebugReport("file", files.get(0).getName());
		}
		boolean result = true;
		for (File f : files) {
			result &= f.delete();
		}

		files.clear();
		return result;
	}

	/**
	 * Compares canonical paths. An entry must resolve strictly inside baseDir: with baseDir
	 * /d/pkg, "../x" resolves to /d/x and throws ZipException. A name that resolves to baseDir
	 * itself also fails, because the check needs the trailing separator.
	 */
	private static File resolveEntryFile(File baseDir, String entryName) throws IOException {
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.startsWith(basePath + File.separator)) {
			throw new ZipException("entry is outside of the target dir: " + entryName);
		}
		return target;
	}

	/**
	 * Looks for the extracted piece, named after fileName up to its first dot. For example, part
	 * "res01.zip" is checked as "res01".
	 */
	private static boolean partExists(File dir, final DownloadItem item) {
		File splitResource = new File(dir, item.fileName.split("\\.")[0]);
		if (splitResource.exists()) {
			DebugLog.logDebug("splitResourcepath=" + splitResource.getName());
		}

		if (splitResource.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Whether a part is already there: its joined resource at full size, or the part itself.
	 */
	public final boolean hasItem(String appId, DownloadItem item) {
		// A joined resource counts only at exactly item.totalSize, so a partly joined file does
		// not mark the part present unless its piece file exists.
		File contentDir = getEntry(appId).getContentDir();
		File resource = new File(contentDir, item.name);
		return (resource.exists() && resource.length() == item.totalSize) || partExists(contentDir, item);
	}

	/* -------------------------------------------------------------------------- */
	/* Operation */
	/* ================== */

	public final int getColumnCount() {
		// Builds a select with an empty column array and returns how many columns the result has,
		// or 0 when rawQuery gives no cursor. The database is closed even on the early return.
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				String sql = ExtraDataDbHelper.buildSelectSql(new ExtraDataDbHelper.Column[0], null, null,
						ExtraDataDbHelper.Column.TITLE_KANA);
				cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					return cursor.getColumnCount();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}

			return 0;
		}
	}

	/**
	 * Returns how many more MiB are needed, as text. Free space comes from primary storage when
	 * the entry's status is 1 or the "sd_card_flag" preference is false. Otherwise it comes from
	 * the second external files dir, and any failure there leaves free space at 0.
	 */
	public final String getNeededSizeMb(String appId){

		SharedPreferences pref = context.getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE);
		boolean existsSdCard = pref.getBoolean("sd_card_flag", false);
		long freeSize = 0;

		DownloadEntry entry = getEntry(appId);
		if ((entry != null && entry.status == 1) || !existsSdCard){

			long blockCount = StorageUtils.getAvailableBlocks();
			long blockSize = StorageUtils.getBlockSize();
			freeSize = blockSize * blockCount;

		} else {
			File[] dirs = context.getExternalFilesDirs(null);

			try{
				StatFs statfs = new StatFs(dirs[1].getAbsolutePath());
				long blockSize = statfs.getBlockSizeLong();
				long blockCount = statfs.getAvailableBlocksLong();
				freeSize = blockSize * blockCount;
			} catch (Exception e){}

		}

		final long MEGA = 1024 * 1024;
		DebugLog.logDebug("getNeededFreeSize freeSize" + freeSize);

		// Rounded up, and zero or negative when there is already enough room. Example: 12 MiB plus
		// 1 byte needed with 2 MiB free gives ceil(10.000001) = 11.
		int neededSizeMb = (int) Math.ceil((double) (getNeededSize(appId) - freeSize) / MEGA);
		return String.format("%d", neededSizeMb);
	}

	/**
	 * Estimates the bytes a full download needs: an amount for each incomplete part, plus the
	 * largest part totalSize added once. It relies on parts being ordered with sequence restarting
	 * at 0 for each resource. Returns 0 when external storage is not mounted.
	 */
	public final long getNeededSize(String appId) {
		long needSize = 0;
		long maxSize = 0;

		if(StorageUtils.isExternalStorageMounted()){
			ArrayList<DownloadItem> parts = getParts(appId);

			for (DownloadItem part : parts) {
				if (maxSize < part.totalSize){
					maxSize = part.totalSize;
				}
				if(!part.completed){
					long partNeedSize = 0;

					int index = parts.indexOf(part);
					if (index < 0) {
						partNeedSize = 0;
					} else {
						index++;
						if (index < parts.size()) {
							// Pieces are counted as 5 MiB. If the next part starts a new resource,
							// this is the last piece, so its share is the remainder. Example: a 12
							// MiB resource in pieces 0, 1, 2 gives 12 - 2*5 = 2 MiB for piece 2;
							// pieces 0 and 1 each count 5 MiB.
							partNeedSize = parts.get(index).sequence == 0 ? part.totalSize - part.sequence * 5 * 1024 * 1024 : 5 * 1024 * 1024;
						} else {
							// The final part in the list counts its whole totalSize.
							partNeedSize = part.totalSize;
						}
					}

					needSize += partNeedSize;
				}
			}

		}
		// Extra room for the largest single resource, on top of the per-part amounts.
		needSize += maxSize;

		DebugLog.logDebug("needed size = " + needSize + "  free=" + StorageUtils.getAvailableBytes());
		return needSize;
	}

	/**
	 * False when there is no entry. Status 1 compares against primary storage, and only while it
	 * is mounted. Any other status uses the second external files dir, and any failure there
	 * leaves the result false. The comparison is strict, so exactly equal space is not enough.
	 */
	public final boolean hasEnoughSpace(String appId) {
		DownloadEntry entry = getEntry(appId);

		if (entry == null){
			return false;
		}

		boolean result = false;
		if (entry.status == 1){
			if(StorageUtils.isExternalStorageMounted()){
				result = getNeededSize(appId) < StorageUtils.getBlockSize() * StorageUtils.getAvailableBlocks();
			}
		} else {
			File[] dirs = context.getExternalFilesDirs(null);

			try{
				StatFs statfs = new StatFs(dirs[1].getAbsolutePath());
				result = getNeededSize(appId) < statfs.getBlockSizeLong() * statfs.getAvailableBlocksLong();
			} catch (Exception e){}

		}

		return result;
	}

	/**
	 * Rebuilds each resource from its extracted pieces, copying piece 0 and appending later pieces
	 * in list order. After the last piece of a resource, isPartValid checks the joined file. A
	 * failed check deletes it and rejoins, and five failed checks in a row give up with
	 * DownloadException. Pieces stay on disk until their resource passes. A missing piece file
	 * only advances progress.
	 */
	public final void joinParts(String appId) throws IOException {
		DownloadEntry entry = getEntry(appId);
		File packageDir = entry.getContentDir();

		ArrayList<DownloadItem> parts = getParts(appId);
		ArrayList<File> emptyFiles = new ArrayList<File>();

		DebugLog.logDebug("JOIN START ----------------------------");
		int downTime = 0;
		for (int i = 0; i < parts.size(); i++) {
			String[] fileNameSplit = parts.get(i).fileName.split("\\.");

			// 本体のファイルがあったらコピーする
			File file = new File(packageDir, fileNameSplit[0]);
			if (file.exists()) {
				emptyFiles.add(file);

				// Piece 0 overwrites the target, so a rerun starts a clean resource; later pieces
				// are appended.
				if(parts.get(i).sequence == 0){
					File targetRes = new File(packageDir, parts.get(i).name);
					
					if(!targetRes.exists()){
						targetRes.createNewFile();
					}
					FileUtils.copyFile(new File(packageDir, fileNameSplit[0]), targetRes, null);
				} else {		

					File readSourcePath = new File(packageDir, fileNameSplit[0]);
					File targetResponsePath = new File(packageDir, parts.get(i).name);

					BufferedInputStream bis = null;
					BufferedOutputStream bos = null;

					try {
						bis = new BufferedInputStream(new FileInputStream(
								readSourcePath.getAbsolutePath()));
						bos = new BufferedOutputStream(new FileOutputStream(
								targetResponsePath.getAbsolutePath(), true));

						byte[] buf = new byte[8 * 1024];
						int bytesRead = 0;

						while ((bytesRead = bis.read(buf)) != -1) {
							bos.write(buf, 0, bytesRead);
						}
					} catch (IOException e){
						e.printStackTrace();
						throw e;
					} finally {
						if(bis != null){
							try{
								bis.close();
							} catch (Exception e){
								e.printStackTrace();
							}
						}
						if(bos != null){
							try{
								bos.close();
							} catch (Exception e){
								e.printStackTrace();
							}
						}
					}
				}

				// Checked after every copy. With no free bytes left, the partly joined resource is
				// deleted before StorageFullException.
				if (StorageUtils.getAvailableBytes() <= 0) {
					DebugLog.logVerbose("StorageFull");

					final File outPackage = new File(packageDir, parts.get(i).name);
					if (outPackage.exists()){
						DialogUtils.sendDebugReport("file", outPackage.getAbsolutePath());
						outPackage.delete();
					}
					throw new StorageFullException();
				}

				int nextIndex = i + 1;
				final int DOWN_LIMIT = 5;
				if (nextIndex < parts.size()) {

					// Not the last piece of its resource: no check yet, and its file stays in
					// emptyFiles. The continue also skips the progress update.
					if (parts.get(nextIndex).sequence != 0) {
						continue;
					}
					// delete splitted files
					if(!isPartValid(appId, parts.get(i))){
						// downTime counts failed checks in a row and is reset after any resource
						// passes, so the limit applies to one resource at a time.
						downTime++;
						File response = new File(packageDir, parts.get(i).name);
						if(response.exists()){
							response.delete();
						}
						if(downTime >= DOWN_LIMIT){
							boolean ret = deleteFiles(emptyFiles);
							DebugLog.logDebug("delete result2=" + ret);
							// Walks back over every piece of this resource, from i down to i -
							// sequence, removing its files and marking it incomplete so it will be
							// downloaded again.
							for(int j = 0; j <= parts.get(i).sequence; j++){
								int id = i - j;
								deletePartFiles(appId,parts.get(id));
								fileStore.markIncomplete(parts.get(id));
							}

							DebugLog.writeToFile("join failed: " + parts.get(i).fileName);
							throw new DownloadException("crc check failed: " + parts.get(i).fileName);
						}
						// Returns to the resource's first piece. Example: pieces at i = 3, 4, 5
						// with sequences 0, 1, 2. At i = 5, i becomes 2, and the loop's i++ lands
						// on 3.
						i -= parts.get(i).sequence + 1;
						continue;
					}
				} else {
					if(!isPartValid(appId, parts.get(i))){
						downTime++;
						File response = new File(packageDir, parts.get(i).name);
						if(response.exists()){
							response.delete();
						}
						if(downTime >= DOWN_LIMIT){
							deleteFiles(emptyFiles);
							for(int j = 0; j <= parts.get(i).sequence; j++){
								deletePartFiles(appId,parts.get(i - j));
								fileStore.markIncomplete(parts.get(i - j));
							}
							DebugLog.writeToFile("join failed else: " + parts.get(i).fileName);
							throw new DownloadException("crc check failed: " + parts.get(i).fileName);
						}
						// With the loop's i++, this revisits the same last index.
						i--;
						continue;
					}
				}
				// Pieces are deleted only after their resource passed the check or had no join
				// CRC.
				boolean ret = deleteFiles(emptyFiles);
				DebugLog.logDebug("delete result=" + ret);
				joinProgressListener.onProgress(nextIndex);
				downTime = 0;
			} else {
				joinProgressListener.onProgress(i + 1);
			}
		}
		DebugLog.logDebug("JOIN END ----------------------------");
	}

	/**
	 * Runs only when the entry's status is 2 or an external URI is given. setSavedExternal gets
	 * false when status was 2 and true otherwise. The package dir is read before and after
	 * changing the status and URI, giving the source and target folders. Files already in the
	 * target are removed, the source is copied with uninstallListener as progress, and the source
	 * is deleted. Returns true when the move ran.
	 */
	public final boolean moveToStorage(DownloadEntry entry, Uri externalUri) throws IOException {

		if(entry.status == 2 || externalUri != null){
			File packageDir = entry.getPackageDir();

			entry.setSavedExternal(entry.status != 2);

			entry.uri = externalUri;
			File newPackageDir = entry.getPackageDir();

			if(newPackageDir.listFiles().length > 0){
				for(File file: newPackageDir.listFiles()){
					file.delete();
				}
			}

			// The listener's maximum is the file count of the source, which FileUtils.copyFile
			// then reports against.
			uninstallListener.setMax(FileUtils.countFiles(packageDir));

			FileUtils.copyFile(packageDir, newPackageDir, uninstallListener);

			DownloadEntry checkEntry = getEntry(entry.appId);
			// With no row yet, the entry is inserted and its parts rebuilt from the index copy now
			// in the new location. Otherwise only the storage status and URI columns are updated.
			if (checkEntry == null){
				try {
					insertEntry(entry);
					refreshFromIndex(entry.appId, entry.status == 2, externalUri);
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			} else {
				synchronized (dbHelper) {
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					try {
						ContentValues values = new ContentValues();
						values.put("isSavedExternal", entry.status);
						if(entry.uri != null){
							values.put("externalUri", entry.uri.toString());
						}

						db.update("ExtraData", values, "appid = ?", new String[] { entry.appId });
					} finally {
						db.close();
					}
				}
			}

			FileUtils.deleteRecursive(packageDir);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rebuilds the entry and part records from the server index. Old part records are kept in
	 * memory so parts whose fileName and version match a completed record stay completed.
	 * Completed records that were not matched have their files deleted. The index text is then
	 * saved encrypted in the package dir. A number format error in any line becomes
	 * IllegalStateException.
	 */
	public final void updateFromIndex(String appId, String baseUrl, int version, boolean isSmall, boolean isExternal, Uri externalUri) throws IOException {
		ArrayList<DownloadItem> items = null;
		BufferedReader reader = null;
		try {
			boolean updating = false;
			// The row is deleted first; the header line below inserts its replacement.
			deleteEntry(appId);

			items = fileStore.queryByAppId(appId);

			fileStore.deleteByAppId(appId);

			int savedExternal = isExternal ? 2 : 1;
			String indexUrl = (isSmall ? toLightUrl(baseUrl) : baseUrl) + "index.txt";
			reader = new BufferedReader(new InputStreamReader(openConnection(indexUrl, true)));
			if (reader.markSupported()) {
				// reset below works only while the index stays within 100,000 characters of the
				// mark; a longer index makes reset throw IOException.
				reader.mark(100 * 1000);
			}

			int lineCount = 0;
			String ln;
			while ((ln = reader.readLine()) != null) {
				// Blank lines and lines starting with '#' are skipped and not counted, so the
				// first other line is the header.
				if (ln.isEmpty() || ln.charAt(0) == '#') {
					continue;
				}

				if (lineCount != 0) {
					String[] colArr = ln.split("\\t+");

					int colCount = 0;
					String fileName = colArr[colCount++];
					String name = colArr[colCount++];
					int sequence = Integer.parseInt(colArr[colCount++]);
					long size = Long.parseLong(colArr[colCount++]);
					// Hex CRC text is parsed as a long and cut to 32 bits. For example, "1a2b3c4d"
					// becomes 0x1A2B3C4D, and values above 7fffffff become negative ints, as in
					// the casts in downloadPart and extractPart.
					int crc = (int) (Long.parseLong(colArr[colCount++], 16) & 0x00000000FFFFFFFFL);
					float partVersion = Float.parseFloat(colArr[colCount++]);
					long totalSize = Long.parseLong(colArr[colCount++]);
					int joinCrc = colArr.length > 7 ? (int) (Long.parseLong(colArr[colCount++], 16) & 0x00000000FFFFFFFFL) : -1;

					DownloadItem item = new DownloadItem(appId, fileName, name, sequence, size, crc, partVersion, totalSize, joinCrc);

					for (DownloadItem record : items){
						if (record.fileName.equals(item.fileName) && record.version == item.version){
							if(record.completed == true){
								updating = true;
								// Clearing the old record's flag keeps the loop after the read
								// from deleting files the new record still counts as done.
								record.completed = false;
							}
						}
					}

					fileStore.insert(item);
					// The new record is inserted first, so markCompleted has a row to update.
					if (updating) {
						fileStore.markCompleted(item);
						updating = false;
					}
				} else {
					String[] cols = ln.split("\\t+");

					String packageName = cols[1];
					String dirName = cols[3];
					String title = cols[4];
					String titleKana = cols[5];
					long totalSize = Long.parseLong(cols[6]);
					int isInstallSmall = cols.length > 7 ? Integer.parseInt(cols[7]) : DEFAULT_FLAG;

					DownloadEntry entry = new DownloadEntry(
							appId, packageName, version, dirName, baseUrl, title, titleKana, totalSize, isInstallSmall, savedExternal, externalUri);
					insertEntry(entry);

				}
				lineCount++;
			}

			for(DownloadItem item: items){
				if (item.completed == true) {
					deletePartFiles(appId, item);		//インデックスファイルとレスポンスファイルの削除
				}
			}

			// Rewinds to the mark so writeIndexFile stores the whole index, including the header
			// and comment lines.
			reader.reset();

			// The entry read back here is the one the header line just inserted.
			DownloadEntry entry = getEntry(appId);
			File packageDir = entry.getPackageDir();
			writeIndexFile(packageDir, reader);
		} catch (NumberFormatException e){
			DebugLog.writeToFile("extra new data " );
			throw new IllegalStateException(e);
		} finally {
			if(reader != null){
				try{
					reader.close();
				}catch (Exception e){
				}
			}

		}
	}

	/**
	 * POSTs app_id, the stored install-small flag (-1 when no row), and the installed version code
	 * of packageName (-1 when not installed) to downloadFinishUrl. The response is not read.
	 */
	public final void reportVersion(String appId, String packageName) throws IOException {
		int isSmall = getIsSmall(appId);
		String reportUrl = ServerConfig.downloadFinishUrl;
		int versionCode = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		DebugLog.logInfo(appId + ", " + isSmall + ", " + versionCode);

		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("app_id", appId);
		reqMap.put("is_small", String.valueOf(isSmall));
		reqMap.put("version", String.valueOf(versionCode));

		HttpSession session = new HttpSession(reportUrl, reqMap);
		session.usePost();
		session.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
		session.execute();
	}

	public final void refreshFromIndex(String appId, boolean isExternal, Uri externalUri) {
		// Rebuilds the entry and part records from the encrypted index_gp.txt in the package dir.
		// Without a row, an entry is built from the server index only to locate that dir and
		// supply the package name; it is not stored.
		DownloadEntry entry = getEntry(appId);
		if (entry == null) {
			try {
				entry = createEntryFromIndex(appId, getDownloadInfo(0, appId).getString("url"), 0, false, isExternal, externalUri);
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				return;
			}
		}

		File packageDir = entry.getPackageDir();
		File indexFile = new File(packageDir, "index_gp.txt");
		DebugLog.logDebug("filePath:" + indexFile.getName());

		byte[] encrypted = null;
		FileInputStream fis;
		try {
			fis = new FileInputStream(indexFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fis = null;
		}
		try {
			// available() is used as the file length, and the file is read with a single read
			// call.
			encrypted = new byte[fis != null ? fis.available() : 0];
			if (fis != null) {
				fis.read(encrypted);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		String metaStr;
		try {
			// Decryption errors give an empty text instead of aborting, so the parse below fails
			// and the catch at the end deletes the index file.
			metaStr = AesCipherHelper.decrypt("extra_chiper_key", encrypted, packageDir);
		} catch (InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException | IOException e) {
			DebugLog.logDebug("" + e);
			e.printStackTrace();
			metaStr = "";
		}

		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
				DebugLog.logDebug("" + e);
			}
		}
		DebugLog.logDebug("metaStr:".concat(metaStr));

		try {
			String[] lines = metaStr.split("\n");
			// Only set from a header with an eighth column. saveIndex writes seven header columns,
			// so an index it wrote keeps 0 here.
			int isInstallSmall = 0;
			for (int i = 0; i < lines.length; i++) {
				// The header's column 2 supplies the version. The base URL is fetched from the
				// server again, using the header's install-small flag.
				if (i == 0) {
					String[] cols = lines[i].split("\\t+");

					int version = Integer.valueOf(cols[2]);
					String dirName = cols[3];
					String title = cols[4];
					String titleKana = cols[5];
					if (cols.length > 7) {
						isInstallSmall = cols[7].equals("1") ? 1 : 0;
					}
					DebugLog.logInfo(i + " / " + cols.length + " : " + cols[i]);
					String baseUrl = getDownloadInfo(isInstallSmall, appId).getString("url");
					long totalSize = Long.valueOf(cols[6]);
					String packageName = entry.packageName;
					int savedExternal = isExternal ? 2 : 1;

					DownloadEntry newEntry = new DownloadEntry(
							appId, packageName, version, dirName, baseUrl, title, titleKana, totalSize, isInstallSmall, savedExternal, externalUri);
					// The row and all part records are replaced before any part line is read.
					// hasItem below calls getEntry and so needs the new row in place.
					deleteEntry(appId);
					fileStore.deleteByAppId(appId);
					insertEntry(newEntry);
				} else if (!lines[i].isEmpty()) {
					String[] colArr = lines[i].split("\\t+");

					String fileName = colArr[0];
					String name = colArr[1];
					int sequence = Integer.valueOf(colArr[2]);
					long size = Long.valueOf(colArr[3]);
					int crc = (int) (Long.parseLong(colArr[4], 16) & 0x00000000FFFFFFFFL);
					float partVersion = Float.parseFloat(colArr[5]);
					long totalSize = Long.parseLong(colArr[6]);
					int joinCrc = colArr.length > 7 ? (int) (Long.parseLong(colArr[7], 16) & 0x00000000FFFFFFFFL) : -1;

					DownloadItem item = new DownloadItem(appId, fileName, name, sequence, size, crc, partVersion, totalSize, joinCrc);

					// Completion comes from the files on disk, not from any stored flag.
					item.completed = hasItem(appId, item);
					fileStore.insert(item);
				}
			}

			ArrayList<DownloadItem> parts = getParts(appId);
			boolean allCompleted = true;
			for (DownloadItem part : parts) {
				if (!part.completed) {
					allCompleted = false;
					break;
				}
			}
			// The whole entry is marked completed only when every rebuilt part is completed.
			if (allCompleted) {
				markCompleted(appId);
			}
		} catch (Exception e) {
			DebugLog.logDebug("" + e);
			e.printStackTrace();
			File staleIndex = new File(packageDir, "index_gp.txt");
			if (staleIndex.exists()) {
				DialogUtils.sendDebugReport("file", staleIndex.getAbsolutePath());
				staleIndex.delete();
			}
		}
	}

	/**
	 * Unzips a downloaded part into its own folder unless it is already completed. Each zip
	 * entry's CRC is checked after writing: a first mismatch goes round again with failCount at 1,
	 * and a second throws DownloadException. The part is marked completed in the store and in
	 * memory after its entries, and the zip is deleted at the end.
	 */
	public final void extractPart(String appId, DownloadItem item) throws ZipException, IOException {
		DownloadEntry entry = getEntry(appId);
		File packageDir = entry.getContentDir();

		if(!item.completed){
			File partFile = new File(packageDir, item.fileName);

			// A missing zip is an error only when not cancelled. When cancelled, nothing is
			// extracted.
			if(!partFile.exists() && !cancelled){
				throw new FileNotFoundException("file cannot be opened: " + item.fileName);
			}

			if (!cancelled){
				ZipInputStream zis = new ZipInputStream(new
						BufferedInputStream(new FileInputStream(partFile.getAbsolutePath())));

				ZipEntry zipEntry;
				while ((zipEntry = zis.getNextEntry()) != null) {
					InputStream is = new BufferedInputStream(zis);
					// Entry names are resolved against the zip's own folder and must stay inside
					// it.
					File unzipFile = resolveEntryFile(partFile.getParentFile(), zipEntry.getName());
					if(!unzipFile.exists()){
						unzipFile.createNewFile();
					}

					BufferedOutputStream bos = null;

					boolean downSuccess = false;
					int failCount = 0;
					while(!downSuccess){
						try{
							bos = new BufferedOutputStream(new FileOutputStream(unzipFile.getAbsolutePath()));
							// A 6 MiB buffer is allocated on each attempt.
							byte[] buf = new byte[6 * 1024 * 1024];
							int written = 0;
							int len = 0;
							while ((len = is.read(buf)) > 0){
								bos.write(buf, 0, len);
								written += len;				
								DebugLog.logDebug("unzip wrote: " + written + " / " + zipEntry.getSize());
							}
							
							bos.flush();
							bos.close();
														
							// The zip CRC is cut to 32 bits so it compares with the int from
							// FileUtils.checksum.
							int zipCrc = (int) (zipEntry.getCrc() & 0xFFFFFFFFL);
							DebugLog.logDebug("zip crc=" + Integer.toHexString(zipCrc) + ":file crc=" + Integer.toHexString(FileUtils.checksum(unzipFile)));
							if(zipCrc == FileUtils.checksum(unzipFile)){
								DebugLog.writeToFile("Success" + item.fileName);
								downSuccess = true;
							} else {
								if(failCount > 0){
									DebugLog.writeToFile("Fail"+item.fileName);
									throw new DownloadException("crc check failed: " + item.fileName);
								}
							}
							failCount++;
						} catch (ZipException e){
							break;
						} catch (FileNotFoundException e){
							throw e;
						} catch (IOException e){
							// An IOException with no free bytes deletes the zip and becomes
							// StorageFullException. Any other IOException is rethrown.
							if(StorageUtils.getAvailableBytes() <= 0){
								if(partFile.exists()){
									DialogUtils.sendDebugReport("file", partFile.getName());
									partFile.delete();
								}
								throw new StorageFullException();
							}
							throw e;
						} finally {
							if(bos != null){
								try{
									bos.close();
								} catch (IOException e){
								}
							}
						}
						if(downSuccess == true){
							break;
						}
					}

					fileStore.markCompleted(item);
					item.completed = true;
				}

				zis.close();
				partFile.delete();
			}
		}
	}

	/**
	 * Writes the current records back as index text in the layout refreshFromIndex reads. The
	 * header holds app id, package name, version, dir name, title, title kana and total size. Part
	 * lines hold hex CRCs and a version cut to int, and a joinCrc of -1 is written as "ffffffff".
	 * The text is then encrypted by writeIndexFile.
	 */
	public final void saveIndex(String appId){
		ArrayList<DownloadItem> itemsList = getParts(appId);

		StringBuilder buffer = new StringBuilder();
		DownloadEntry entry = getEntry(appId);

		buffer.append(entry.appId).append('\t').append(entry.packageName)
				.append('\t').append(String.valueOf(entry.version)).append('\t')
				.append(entry.dirName).append('\t').append(entry.title)
				.append('\t').append(entry.titleKana).append('\t')
				.append(Long.toString(entry.totalSize));

		for (DownloadItem part : itemsList) {
			buffer.append('\n');
			buffer.append(part.fileName).append('\t').append(part.name).append('\t')
					.append(String.valueOf(part.sequence)).append('\t')
					.append(String.valueOf(part.size)).append('\t')
					.append(Integer.toHexString(part.crc)).append('\t')
					.append(String.valueOf((int)part.version)).append('\t')
					.append(String.valueOf(part.totalSize)).append('\t')
					.append(Integer.toHexString(part.joinCrc));
		}
		
		DebugLog.logInfo(buffer.toString());
		StringReader sReader = new StringReader(buffer.toString());
		BufferedReader bReader = new BufferedReader(sReader);
		File packageDir = getEntry(appId).getPackageDir();
		writeIndexFile(packageDir, bReader);
	}
	
	/**
	 * A joinCrc of -1 means no check, so the method returns true without reading the file.
	 * Otherwise the joined resource must exist and its checksum must equal joinCrc.
	 */
	public final boolean isPartValid(String appId, DownloadItem resource){
		final File packageDir = getEntry(appId).getContentDir();
		final int discCrc = resource.joinCrc;
		if(discCrc == -1) return true;
		
		final File splitResource = new File(packageDir, resource.name);
		if(splitResource.exists()){
			final int crc = FileUtils.checksum(splitResource);
			DebugLog.logDebug("name=" + resource.name + ":rescrc=" + Integer.toHexString(crc) + ":discrc=" + Integer.toHexString(discCrc));
			if(discCrc == crc){
				return true;
			}
		}
		return false;
	}

	/**
	 * False when there is no entry row (version -1). True as soon as any part record is completed.
	 */
	public final boolean hasCompletedPart(String appId){
		if (getVersion(appId) == -1){
			return false;
		}
		ArrayList<DownloadItem> parts = getParts(appId);
		if (parts.size() > 0) {
			for (DownloadItem part : parts) {
				if(part.completed != false) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks each part marked completed in parts: it passes if its piece file exists or its joined
	 * resource has full size. Otherwise the store record is marked incomplete and the result
	 * becomes false. For status 2, only the first and last parts are checked, so parts must not be
	 * empty. The completed flags in the passed list are not changed.
	 */
	public final boolean isInSync(String appId, ArrayList<DownloadItem> parts) {
		DebugLog.logDebug("inSyncDatabaseAndStorage");
		final DownloadEntry entry = getEntry(appId);
		final File packageDir = entry.getContentDir();

		boolean result = true;
		ArrayList<DownloadItem> targetParts = parts;

		if(entry.status == 2){
			targetParts = new ArrayList<>();
			targetParts.add(parts.get(0));

			int last = parts.size() - 1;
			targetParts.add(parts.get(last));
		}

		for (DownloadItem part : targetParts) {

			DebugLog.logInfo("isCompleted=" + part.completed);

			if (part.completed) {
				if(!partExists(packageDir, part)){
					File resp = new File(packageDir, part.name);
					if(resp.exists() && resp.length() == part.totalSize){
						continue;
					} else {
						fileStore.markIncomplete(part);
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removes the joined resource (item.name) and the downloaded zip (item.fileName). The
	 * extracted piece file is left in place. Does nothing when external storage is not mounted.
	 */
	public final void deletePartFiles(String appId, DownloadItem item) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			return;
		}
		
		File packageDir = getEntry(appId).getContentDir();

		File splitResource = new File(packageDir, item.name);
		if (splitResource.exists()){
			DialogUtils.sendDebugReport("appId", appId, "file", splitResource.getName());
			splitResource.delete();
		}

		File resourcePath = new File(packageDir, item.fileName);
		if (resourcePath.exists()) {
			DialogUtils.sendDebugReport("appid", appId, "file", resourcePath.getName());
			resourcePath.delete();
		}
	}

	/**
	 * Keeps figure.pb in the portal folder in step with the server. Up to three requests fetch the
	 * expected CRC as hex text, and only status 200 counts. Without it, the local file is removed.
	 * A local file with that checksum is kept. Otherwise up to three downloads with the auth
	 * cookie are tried until one matches. A final mismatch or a cancel clears the file.
	 */
	public final void downloadFigureData() throws IOException {
		DebugLog.logDebug("Figure Data download start");
		int crc = 0;
		int failCount = 0;

		Integer figureCrc = null;
		// failCount rises on every pass, including passes with no connectivity, so at most three
		// CRC requests are made.
		while(!this.cancelled && figureCrc == null){
			if(failCount < 3){
				if (!ConnectivityHelper.getInstance().isConnected()){
					figureCrc = null;
				} else {
					String figureAuthUrl = ServerConfig.myFigureCrcUrl;
					HashMap<String,String> reqMap =  new HashMap<String, String>();

					HttpSession session = new HttpSession(figureAuthUrl, reqMap);
					session.useGet();
					session.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
					try {
						DownloadResponse response = session.execute();
						if(response.getStatusCode() == 200){
							String responseJson = new String(response.getBody());
							DebugLog.logVerbose("figure CRC response=" + responseJson + " (int)=" + ((int) (Long.parseLong(responseJson, 16) & 0x00000000FFFFFFFFL)));
							figureCrc = (int) (Long.parseLong(responseJson, 16) & 0x00000000FFFFFFFFL);
						} else {
							DebugLog.logVerbose("figureCRC statusCode=" + response.getStatusCode());
							figureCrc = null;
						}

					} catch (ConnectTimeoutException e) {
						DebugLog.logVerbose("figureCRC timeout 1");
						figureCrc = null;
					} catch (SocketTimeoutException e){
						DebugLog.logVerbose("figureCRC timeout 2");
						figureCrc = null;
					} catch (Exception e) {
						DebugLog.logVerbose("figureCRC error" + e.toString());
						figureCrc = null;
					}
				}
			} else {
				figureCrc = null;
				break;
			}
			failCount++;
		}
		if(figureCrc == null){
			clearFigureData();
			return;
		}
		final Integer figureCrcCompareValue = figureCrc;

		String portalDir = getPortalDir();
		if(portalDir != null){ portalDir = portalDir + "portal";}

		// When getPortalDir returned null, this builds a path from the text "nullportal".
		File savePortalDir = new File(portalDir);

		if (!savePortalDir.exists()) {
			if (!savePortalDir.mkdirs()) {
				this.cancelled = true;
				throw new IOException();
			}
		}

		final String portalPath = savePortalDir + File.separator + "figure.pb";
		final File portalFile = new File(portalPath);
		if (portalFile.exists()) {
			int value = FileUtils.checksum(portalFile);

			if (figureCrcCompareValue == value) {
				DebugLog.logVerbose("CRC Matched"+ value + " == " + figureCrcCompareValue);
				return;
			} else {
				DebugLog.logVerbose("CRC Unmatched"+ value + " == " + figureCrcCompareValue);
				clearFigureData();
			}
		}

		failCount = 0;
		// Integer.equals boxes crc. crc starts at 0, and each attempt sets it to the downloaded
		// file's CRC, low 32 bits only.
		while(!this.cancelled && !figureCrcCompareValue.equals(crc)){
			if(failCount < 3){
				final File portalDownloadFile = new File(savePortalDir, "figure.pb");
				portalDownloadFile.createNewFile();
				// The long result is cut to int, so INVALID_CRC becomes -1 here.
				crc = (int) downloadWithCrc(ServerConfig.myFigureUrl, portalDownloadFile, true);
				DebugLog.logVerbose("figure Download Data CRC=" + crc);
			} else {
				break;
			}
			failCount++;
		}

		if(figureCrcCompareValue.equals(crc)){
			DebugLog.logVerbose("CRC Matched" + crc + " == " + figureCrcCompareValue);
		} else {
			clearFigureData();
		}

		// On cancel, any file on disk is cleared even after a matching download.
		if(this.cancelled)
			clearFigureData();

		DebugLog.logDebug("Figure Data download end");
		return;
	}

	/**
	 * Downloads one part's zip into the content dir from baseUrl plus fileName, using the light
	 * URL when sizeCategory is not 0. A cancelled download deletes the zip and any joined resource
	 * and returns without error.
	 */
	public final void downloadPart(String appId, DownloadItem item) throws IOException {
		DownloadEntry entry = getEntry(appId);
		File packageDir = getEntry(appId).getContentDir();

		final String resourceUrl = (entry.sizeCategory != 0 ? toLightUrl(entry.baseUrl) : entry.baseUrl) +
				item.fileName;

		final File resourcePath = new File(packageDir, item.fileName);
		if (!resourcePath.exists()){
			resourcePath.createNewFile();
		}

		final long resourceCrc = downloadWithCrc(resourceUrl, resourcePath, false);
		if (resourceCrc == INVALID_CRC){
			File resource = new File(packageDir, item.fileName);
			if(resource.exists()){
				DialogUtils.sendDebugReport("file", resource.getName());
				resource.delete();
			}
			final String state = Environment.getExternalStorageState();
			if ("mounted".equals(state)) {
				final File responsePath = new File(getEntry(appId)
						.getContentDir(), item.name);
				
				if (responsePath.exists()) {
					DialogUtils.sendDebugReport("file", responsePath.getName());
					responsePath.delete();
				}
			}
			return;
		}

		// Keeps the low 32 bits, so it compares with the signed int that updateFromIndex parsed
		// from hex.
		int crc = (int) (resourceCrc & 0xFFFFFFFFL);

		DebugLog.writeToFile("crc:=" +crc+ "result" + resourceCrc  + "download crc=" + Integer.toHexString(crc) + ":meta crc=" + Integer.toHexString(item.crc));
		
		// On a mismatch the loop runs failCount up to 4 and then throws DownloadException, so a
		// wrong CRC always ends in that exception. The file is not downloaded again in this loop.
		if(crc != item.crc){
			DebugLog.writeToFile("download resource_crc NG fileName:=" + item.fileName + " name:=" + item.name );
			int failCount = 0;

			while(failCount < 5){
				if(crc != item.crc && failCount >= 4){
					throw new DownloadException("crc check failed: " + item.fileName);
				}
				failCount++;
			}

		}
	}

	/**
	 * Returns null when the app id has no row.
	 */
	public final String getTitle(String appId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(ExtraDataDbHelper.buildSelectByAppId(appId,
						ExtraDataDbHelper.Column.TITLE), null);
				if (cursor.moveToNext()) {
					return cursor.getString(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return null;
	}

	/**
	 * Returns -1 when the app id has no row; hasCompletedPart uses that to detect a missing entry.
	 */
	public final int getVersion(String appId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(ExtraDataDbHelper.buildSelectByAppId(appId,
						ExtraDataDbHelper.Column.VERSION), null);
				if (cursor.moveToNext()) {
					return cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return -1;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Unlike the getters that return a default, this throws IllegalStateException when the row is
	 * missing.
	 */
	public final boolean isCompleted(String appId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(ExtraDataDbHelper.buildSelectByAppId(appId,
						ExtraDataDbHelper.Column.COMPLETED), null);
				if (cursor.moveToNext()) {
					return cursor.getInt(0) != 0;
				} else {
					DebugLog.writeToFile("extra data isComp");
					throw new IllegalStateException("no record for " + appId);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
	}

	public final void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * Updates the row for appId only; with no row, nothing changes.
	 */
	public final void markCompleted(String appId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			try {
				ContentValues values = new ContentValues();
				values.put("completed", 1);
				db.update("ExtraData", values, "appid = ?", new String[] { appId });
			} finally {
				db.close();
			}
		}
	}

	public final void markIncomplete(String appId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			try {
				ContentValues values = new ContentValues();
				values.put("completed", 0);
				db.update("ExtraData", values, "appid = ?", new String[] { appId });
			} finally {
				db.close();
			}
		}
	}

	/**
	 * joinParts reports counts from 1 up to the part count.
	 */
	public final void setJoinProgressListener(ExtraDataDownloadActivity.ProgressBarUpdater listener){
		this.joinProgressListener = listener;
	}

	/* -------------------------------------------------------------------------- */
	/* Handling Listener */
	/* ================== */

	public final void setUninstallListener(ExtraDataUninstallActivity.UninstallProgressListener listener) {
		this.uninstallListener = listener;
	}

	/**
	 * Receives the byte count of each chunk from downloadWithCrc.
	 */
	public final void setDownloadProgressListener(ExtraDataDownloadActivity.DownloadSpeedTracker listener) {
		this.downloadProgressListener = listener;
	}


	/**
	 * Removes an entry's files, then its records. It returns early, with the records kept, when
	 * external storage is not mounted, there is no entry, a joined resource cannot be deleted, or
	 * the content dir cannot be removed. Only files directly in each folder are deleted.
	 */
	public final void uninstall(String appId) throws IOException {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			return;
		}

		DownloadEntry entry = getEntry(appId);
		if (entry == null) {
			return;
		}
		File packageDir = entry.getContentDir();
		for(DownloadItem part: getParts(appId)){
			// Only sequence-0 parts are visited, giving one joined resource for each resource.
			if(part.sequence == DEFAULT_FLAG){
				File resp = new File(packageDir, part.name);
				if(resp.exists()) {
					DialogUtils.sendDebugReport("file", resp.getName());
					if (!resp.delete()) {
						return;
					}
				}
			}
		}

		if (packageDir.exists()) {

			if (packageDir.listFiles().length > 0){
				DialogUtils.sendDebugReport("delete", "method", "ExtraDataDao::uninstall", "file", packageDir.listFiles()[0].getName());
			}
			for (File f : packageDir.listFiles()) {
				f.delete();
			}
			if (!packageDir.delete()) {
				return;
			}
		}

		// Files in the package dir are deleted but the folder itself is kept.
		File sdkDir = entry.getPackageDir();
		if(sdkDir != null && sdkDir.exists()){
			DialogUtils.sendDebugReport("delete", "method", "ExtraDataDao::uninstall", "file", sdkDir.getName());
			for(File file: sdkDir.listFiles()){
				file.delete();
			}
		}

		deleteEntry(appId);
		fileStore.deleteByAppId(appId);
	}


	/* -------------------------------------------------------------------------- */
	/* Database Operation */
	/* ================== */

	public final void insertEntry(DownloadEntry entry) throws IOException {
		// Column names here must match the positions entryFromCursor reads. dirName is stored in
		// the "gpu" column, and the completion column is filled from entry.sequence.
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			try {
				ContentValues values = new ContentValues();
				values.put("appid", entry.appId);
				values.put("packageName", entry.packageName);
				values.put("version", entry.version);
				values.put("gpu", entry.dirName);
				values.put("baseUrl", entry.baseUrl);
				values.put("title", entry.title);
				values.put("title_kana", entry.titleKana);
				values.put("size", entry.totalSize);
				values.put("isSmall", entry.sizeCategory);
				values.put("isSavedExternal", entry.status);
				String uriStr = null;
				if(entry.uri != null){
					uriStr = entry.uri.toString();
				}
				values.put("externalUri", uriStr);
				//完了mark
				values.put("completed", entry.sequence);

				db.insert("ExtraData", null, values);
			} finally {
				db.close();
			}
		}
	}

	public final void deleteEntry(String appId) throws IOException {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			try {
				// Removes only the package row; callers also clear the part records through
				// fileStore.deleteByAppId.
				db.delete("ExtraData", "appid = ?", new String[] { appId });
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Returns null when no row matches. Most callers here call methods on the result without
	 * checking.
	 */
	public final DownloadEntry getEntry(String appId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(ExtraDataDbHelper.buildSelectByAppId(appId), null);
				if (cursor.moveToNext()) {
					return entryFromCursor(cursor);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		return null;
	}

	public final String getTitleOrDefault(String appId) {
		synchronized (dbHelper) {
			// Same query as getTitle, but gives "NoTitle" instead of null when the row is missing.
			String defaultTitle = "NoTitle";
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(ExtraDataDbHelper.buildSelectByAppId(appId,
						ExtraDataDbHelper.Column.TITLE), null);
				if (cursor.moveToNext()) {
					return cursor.getString(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}

			return defaultTitle;
		}
	}

	public final Uri getExternalUri(String appId) {
		synchronized (dbHelper) {
			Uri emptyUri = null;
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(ExtraDataDbHelper.buildSelectByAppId(appId,
						ExtraDataDbHelper.Column.EXTERNAL_URI), null);
				// Without a row, the initial text is parsed. A null column value makes Uri.parse
				// throw NullPointerException, which is caught so null is returned.
				String uriStr = "";
				if (cursor.moveToNext()) {
					uriStr = cursor.getString(0);
				}
				return Uri.parse(uriStr);
			} catch (NullPointerException e) {

			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}

			return emptyUri;
		}
	}

	/**
	 * Returns -1 when the app id has no row.
	 */
	public final int getIsSmall(String appId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(ExtraDataDbHelper.buildSelectByAppId(appId,
						ExtraDataDbHelper.Column.IS_SMALL), null);
				if (cursor.moveToNext()) {
					return cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}

		}

		return -1;
	}

	public final int isSavedExternal(String appId) {

		// Every ".gp" is removed. The result is matched against the PACKAGE_NAME column, not the
		// app id column.
		if (appId.contains(".gp")) {
			appId = appId.replace(".gp", "");
		}

		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				String sql = ExtraDataDbHelper
						.buildSelectSql(new ExtraDataDbHelper.Column[] { ExtraDataDbHelper.Column.IS_SAVED_EXTERNAL },
								new ExtraDataDbHelper.Column[] { ExtraDataDbHelper.Column.PACKAGE_NAME },
								new String[] { appId }, null);

				cursor = db.rawQuery(sql, null);

				if (cursor.moveToNext()) {
					return cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}

		// 0 means no row, as distinct from the stored values 1 and 2.
		return 0;
	}

	/**
	 * Returns the ResourceStore records; the order sequence-based callers rely on comes from
	 * queryByAppId.
	 */
	public final ArrayList<DownloadItem> getParts(String appId) {
		return fileStore.queryByAppId(appId);
	}

	/**
	 * Throws IllegalStateException when the app id has no row, instead of returning a default.
	 */
	public final long getSize(String appId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(ExtraDataDbHelper.buildSelectByAppId(appId,
						ExtraDataDbHelper.Column.SIZE), null);
				if (cursor.moveToNext()) {
					return cursor.getLong(0);
				} else {
					DebugLog.writeToFile("extra getSize");
					throw new IllegalStateException("no record for " + appId);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
	}


}
