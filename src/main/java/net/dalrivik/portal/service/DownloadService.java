package net.dalrivik.portal.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.ZipException;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.CommonData;
import app.download.CommonDataManager;
import app.download.JsonFetchException;
import app.download.DownloadEntry;
import app.download.ExtraDataManager;
import app.download.ServerConfig;
import app.download.DownloadItem;
import app.download.UserAgentProvider;

import app.download.DownloadException;

import app.utils.DebugLog;
import app.utils.FileUtils;

/**
 * Bound service that passes download and metadata calls on to the two managers created in
 * onCreate. The manager fields are null until onCreate runs.
 */
public class DownloadService extends Service {
	/**
	 * The two flags are volatile so that reads from other threads see the latest value.
	 */
	private volatile boolean downloading;
	private ExtraDataManager amp;
	private CommonDataManager mAsw;
	private String downloadPath;
	private String packageName;
	private volatile boolean paused;

	public final JSONObject fetchDownloadInfo(int packageId, int isInstallSmall, int version, String key, String host, boolean isExternal) throws IOException {
		// This call throws NullPointerException when onCreate has not run, even though the fetch
		// below is static.
		amp.getClass();

		try {
			// Only the user agent is URL-encoded. The key and host go into the query as they are.
			String url = ServerConfig.currentVersionUrl + "?id=" + key + "&v=" + packageId + "&is_install_small=" + isInstallSmall + "&ua="
					+ URLEncoder.encode(UserAgentProvider.getInstance().getUserAgent(), "UTF-8") + "&has=" + isExternal + "&dbs=" + version + "&path=" + host;
			DebugLog.logInfo(url);
			return new JSONObject(ExtraDataManager.fetchString(url));
		} catch (org.json.JSONException e) {
			// JSON parse errors are wrapped so callers only need to handle IOException.
			throw new IOException(e);
		}
	}

	public final JSONObject fetchUpdateInfo(int versionCode) throws IOException {
		mAsw.getClass();

		try {
			String url = ServerConfig.commonDataVersionUrl + "?v=" + versionCode;
			JSONObject json = new JSONObject(CommonDataManager.fetchCommonJson(url));

			// If any of url, version or is_newest is missing or null, the method returns null
			// instead of a partial object.
			if (!json.isNull("url") && !json.isNull("version") && !json.isNull("is_newest")) {
				DebugLog.logDebug("jsonObject =" + json.toString());
			} else {
				json = null;
			}

			return json;
		} catch (JSONException e) {
			// The JSON cause is dropped, and callers see only JsonFetchException.
			throw new JsonFetchException();
		}
	}

	public final boolean hasMetaData(String resourceId) {
		int version = amp.getVersion(resourceId);
		ArrayList<DownloadItem> resources = amp.getParts(resourceId);

		DebugLog.logDebug("hasMetaDataOnDatabase(" + resourceId + ") version: " + version + " resource: " + resources.size());
		// Metadata counts as present only when at least one part is listed and the version is not
		// -1.
		if (resources.size() > 0 && version != -1) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when index_gp.txt exists after the legacy files have been copied. An
	 * existing but empty package directory is deleted and gives false.
	 */
	public final boolean prepareIndexFiles(DownloadEntry entry) {
		amp.getClass();
		File packageDir = entry.getPackageDir();
		if (packageDir != null && packageDir.exists()) {
			// listFiles() returns null if the path is not a directory, and this line would then
			// throw.
			if (packageDir.listFiles().length == 0) {
				packageDir.delete();
				return false;
			} else {
				DebugLog.logDebug("");
				if (packageDir.exists()) {
					// Copy the legacy index and iv files to their _gp names when missing
					File indexFile = new File(packageDir, "index.txt");
					File newIndexFile = new File(packageDir, "index_gp.txt");
					File ivFile = new File(packageDir, "iv");
					File newIvFile = new File(packageDir, "iv_gp");

					// An existing _gp file is never overwritten. A failed createNewFile is only
					// logged, and the copy is still attempted.
					if (ivFile.exists() && !newIvFile.exists()) {
						try {
							newIvFile.createNewFile();
						} catch (Exception e) {
							e.printStackTrace();
						}

						FileUtils.copyFile(ivFile, newIvFile, null);
					}

					if (indexFile.exists() && !newIndexFile.exists()) {
						try {
							newIndexFile.createNewFile();
						} catch (Exception e) {
							e.printStackTrace();
						}

						FileUtils.copyFile(indexFile, newIndexFile, null);
					}

					// Checked again after copying, because the copy may have failed.
					return new File(packageDir, "index_gp.txt").exists();
				}
			}
		}

		return false;
	}

	public final boolean isResourceReady(String resource) {
		return amp.isCompleted(resource);
	}

	public final boolean isDownloading() {
		return downloading;
	}

	public final boolean isResourceInstalled(String resource) {
		return amp.hasEnoughSpace(resource);
	}

	public final void removeResource(String resource) throws IOException {
		amp.joinParts(resource);
	}

	public final CommonData findResourceInfo(int packageId, String key) {
		return mAsw.downloadExtraData(packageId, key);
	}

	public final void startDownload(String key, String host, int version, boolean isInstalled, boolean force, Uri outputUri) throws IOException {
		amp.updateFromIndex(key, host, version, isInstalled, force, outputUri);
	}

	public final void unpackResource(String path, String outputDir) throws IOException, DownloadException {
		amp.reportVersion(path, outputDir);
	}

	public final void setDownloadPath(String path) {
		downloadPath = path;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	public final void setWifiOnly(boolean wifiOnly) {
		amp.setCancelled(wifiOnly);
	}

	public final void cancelTask(String taskId) {
		amp.markCompleted(taskId);
	}

	public final void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public final void deleteResource(String resource) {
		amp.markIncomplete(resource);
	}

	public final void setListener(ExtraDataDownloadActivity.ProgressBarUpdater listener) {
		amp.setJoinProgressListener(listener);
	}

	public final void startUpdate(String packageId, boolean forceDownload, Uri outputUri) {
		amp.refreshFromIndex(packageId, forceDownload, outputUri);
	}

	public final void setPackageName(String name) {
		packageName = name;
	}

	public final void setDownloadProgressListener(ExtraDataDownloadActivity.DownloadSpeedTracker listener) {
		amp.setDownloadProgressListener(listener);
	}

	public final void unzipResource(String packageId, DownloadItem item) throws ZipException, IOException {
		amp.extractPart(packageId, item);
	}

	public final void removeMetaData(String resource) throws IOException {
		amp.uninstall(resource);
	}

	public final void deleteFiles(String key) {
		amp.saveIndex(key);
	}

	public final boolean checkResources(String resource, ArrayList parts) {
		return amp.isInSync(resource, parts);
	}

	public final boolean saveInfo(String resourceId, CommonData downloadInfo) throws IOException {
		mAsw.getClass();
		return CommonDataManager.downloadFile(resourceId, downloadInfo);
	}

	public final DownloadEntry createResourceFile(String packageId, String packageName, int version, boolean cancelled, boolean datachanged, Uri externalUri) throws IOException {
		amp.getClass();
		return ExtraDataManager.createEntryFromIndex(packageId, packageName, version, cancelled, datachanged, externalUri);
	}

	public final void clearCache() throws IOException {
		amp.downloadFigureData();
	}

	public final void extractResource(String packageId, DownloadItem target) throws IOException {
		amp.downloadPart(packageId, target);
	}

	public final String getResourcePath(String resource) {
		return amp.getTitleOrDefault(resource);
	}

	public final String getDownloadPath() {
		return downloadPath;
	}

	/**
	 * This overrides Context.getPackageName and returns only the value set by setPackageName,
	 * which is null until then.
	 */
	@Override
	public final String getPackageName() {
		return packageName;
	}

	public final CommonData getDownloadInfo() throws IOException {
		return mAsw.loadMetaData();
	}

	public final int getResourceCount() {
		return amp.getColumnCount();
	}

	public final Uri getResourceUri(String key) {
		return amp.getExternalUri(key);
	}

	public final int getResourceVersion(String resource) {
		return amp.getIsSmall(resource);
	}

	public final int getResourceStatus(String resource) {
		return amp.isSavedExternal(resource);
	}

	public final String getResourceName(String resource) {
		return amp.getNeededSizeMb(resource);
	}

	public final ArrayList listResources(String resource) {
		return amp.getParts(resource);
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public final void onCreate() {
		amp = new ExtraDataManager(getApplicationContext());
		mAsw = new CommonDataManager(getApplicationContext());
	}

	@Override
	public final void onDestroy() {
		// At API 24 or below, stopSelf is called from inside onDestroy.
		if (Build.VERSION.SDK_INT <= 24) {
			stopSelf();
		}
	}

	@Override
	public final void onStart(Intent intent, int startId) {
		if (intent != null) {
			// None of the three actions triggers any work. The STOP comparison result is
			// discarded.
			if ("net.dalrivik.portal.service.ACTION_DOWNLOAD".equals(intent.getAction())) {
			} else if (!"net.dalrivik.portal.service.ACTION_PAUSE".equals(intent.getAction())) {
				"net.dalrivik.portal.service.ACTION_STOP".equals(intent.getAction());
			}
		}
	}

	public final JSONObject fetchResourceInfo(int packageId, String key) throws IOException {
		amp.getClass();
		return ExtraDataManager.getDownloadInfo(packageId, key);
	}

	public final long getResourceSize(String packageId) {
		return amp.getSize(packageId);
	}

	public final String getResourceDir(String packageId) {
		return amp.getTitle(packageId);
	}

	public final int getResourceDbVersion(String packageId) {
		return amp.getVersion(packageId);
	}

	public final boolean verifyInfo(CommonData info) {
		mAsw.getClass();
		return CommonDataManager.isFileValid(info);
	}

	public final boolean isWorking() {
		return mAsw.hasCommonData();
	}

	public final boolean hasResource(String resource) {
		return amp.hasCompletedPart(resource);
	}

	public final boolean isPaused() {
		return paused;
	}

	public final boolean isInitialized() {
		return amp.isCancelled();
	}

	/**
	 * Gives bound clients in the same process direct access to this service instance.
	 */
	public final class LocalBinder extends Binder {
		public final DownloadService getService() {
			return DownloadService.this;
		}
	}
}
