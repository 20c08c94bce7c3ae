/*
 * Bound service through which clients download, store and query extra data per app id and shared
 * common data. A client binds, gets the instance from LocalBinder and calls its methods directly.
 * Most methods forward to an ExtraDataManager or CommonDataManager created in onCreate, so those
 * calls need onCreate to have run first. The service itself keeps only client-set state: the
 * downloading and paused flags, the app id being downloaded and a package name. It also builds the
 * version-check and update-check query URLs and copies legacy index and iv files to their _gp
 * names.
 */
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

public class DownloadService extends Service {
	/**
	 * Changed only through setDownloading; volatile so a value written on one thread is seen by
	 * readers on another.
	 */
	private volatile boolean downloading;
	private ExtraDataManager extraDataManager;
	private CommonDataManager commonDataManager;
	/**
	 * Only stored for clients to read back through getDownloadingAppId; nothing in the service
	 * acts on it.
	 */
	private String downloadingAppId;
	/**
	 * Returned by the getPackageName override; null until setPackageName is called.
	 */
	private String packageName;
	/**
	 * Volatile like downloading. Cancellation is not a field here: it lives in ExtraDataManager.
	 */
	private volatile boolean paused;

	/**
	 * Builds the version-check URL, logs it and parses the response. A JSON parse failure is
	 * rethrown as IOException, so callers handle one exception type. For example, dbVersion 3,
	 * isInstallSmall 1, dbColumnCount 10 and metaDataStored false give a query with v=3,
	 * is_install_small=1, has=false and dbs=10.
	 */
	public final JSONObject fetchDownloadInfo(int dbVersion, int isInstallSmall, int dbColumnCount, String appId, String stateLog, boolean metaDataStored) throws IOException {
		try {
			// Only the user agent is URL-encoded. The appId and stateLog go into the query as they are.
			String url = ServerConfig.currentVersionUrl + "?id=" + appId + "&v=" + dbVersion + "&is_install_small=" + isInstallSmall + "&ua="
					+ URLEncoder.encode(UserAgentProvider.getInstance().getUserAgent(), "UTF-8") + "&has=" + metaDataStored + "&dbs=" + dbColumnCount + "&path=" + stateLog;
			DebugLog.logInfo(url);
			return new JSONObject(ExtraDataManager.fetchString(url));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns the parsed object only when url, version and is_newest are all present and non-null;
	 * otherwise it returns null, so callers must null-check. A parse error surfaces as
	 * JsonFetchException rather than JSONException.
	 */
	public final JSONObject fetchUpdateInfo(int versionCode) throws IOException {
		try {
			String url = ServerConfig.commonDataVersionUrl + "?v=" + versionCode;
			JSONObject json = new JSONObject(CommonDataManager.fetchCommonJson(url));

			if (!json.isNull("url") && !json.isNull("version") && !json.isNull("is_newest")) {
				DebugLog.logDebug("jsonObject =" + json.toString());
			} else {
				json = null;
			}

			return json;
		} catch (JSONException e) {
			throw new JsonFetchException();
		}
	}

	/**
	 * Metadata counts as stored only when the database holds at least one part and a version other
	 * than -1. For example, version 5 with zero parts gives false, and so do 3 parts with version
	 * -1.
	 */
	public final boolean hasMetaData(String appId) {
		int version = extraDataManager.getVersion(appId);
		ArrayList<DownloadItem> resources = extraDataManager.getParts(appId);

		DebugLog.logDebug("hasMetaDataOnDatabase(" + appId + ") version: " + version + " resource: " + resources.size());
		if (resources.size() > 0 && version != -1) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when the package directory ends up containing index_gp.txt. A null or
	 * missing directory gives false. An existing but empty directory is deleted and also gives
	 * false.
	 */
	public final boolean prepareIndexFiles(DownloadEntry entry) {
		File packageDir = entry.getPackageDir();
		if (packageDir != null && packageDir.exists()) {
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

					// Each legacy file is copied only when its _gp counterpart does not exist yet,
					// so an existing _gp file is never overwritten.
					if (ivFile.exists() && !newIvFile.exists()) {
						try {
							// A createNewFile failure is only printed; the copy is still attempted
							// afterwards.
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

					// The result checks index_gp.txt alone; whether iv_gp was created has no
					// effect.
					return new File(packageDir, "index_gp.txt").exists();
				}
			}
		}

		return false;
	}

	public final boolean isResourceReady(String appId) {
		return extraDataManager.isCompleted(appId);
	}

	public final boolean isDownloading() {
		return downloading;
	}

	public final boolean hasEnoughSpace(String appId) {
		return extraDataManager.hasEnoughSpace(appId);
	}

	public final void joinParts(String appId) throws IOException {
		extraDataManager.joinParts(appId);
	}

	public final CommonData downloadCommonMetaData(int version, String url) {
		return commonDataManager.downloadExtraData(version, url);
	}

	public final void startDownload(String appId, String baseUrl, int version, boolean isSmall, boolean isExternal, Uri externalUri) throws IOException {
		extraDataManager.updateFromIndex(appId, baseUrl, version, isSmall, isExternal, externalUri);
	}

	public final void reportVersion(String appId, String packageName) throws IOException, DownloadException {
		extraDataManager.reportVersion(appId, packageName);
	}

	public final void setDownloadingAppId(String appId) {
		downloadingAppId = appId;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	public final void setCancelled(boolean cancelled) {
		extraDataManager.setCancelled(cancelled);
	}

	public final void markCompleted(String appId) {
		extraDataManager.markCompleted(appId);
	}

	public final void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public final void markIncomplete(String appId) {
		extraDataManager.markIncomplete(appId);
	}

	/**
	 * Both listener setters register on the manager, so its progress reports reach the download
	 * activity's updater and speed tracker.
	 */
	public final void setJoinProgressListener(ExtraDataDownloadActivity.ProgressBarUpdater listener) {
		extraDataManager.setJoinProgressListener(listener);
	}

	public final void refreshFromIndex(String appId, boolean isExternal, Uri externalUri) {
		extraDataManager.refreshFromIndex(appId, isExternal, externalUri);
	}

	public final void setPackageName(String name) {
		packageName = name;
	}

	public final void setDownloadProgressListener(ExtraDataDownloadActivity.DownloadSpeedTracker listener) {
		extraDataManager.setDownloadProgressListener(listener);
	}

	public final void extractPart(String appId, DownloadItem item) throws ZipException, IOException {
		extraDataManager.extractPart(appId, item);
	}

	public final void uninstall(String appId) throws IOException {
		extraDataManager.uninstall(appId);
	}

	public final void saveIndex(String appId) {
		extraDataManager.saveIndex(appId);
	}

	public final boolean isInSync(String appId, ArrayList<DownloadItem> parts) {
		return extraDataManager.isInSync(appId, parts);
	}

	public final boolean downloadCommonFile(String baseUrl, CommonData commonData) throws IOException {
		return CommonDataManager.downloadFile(baseUrl, commonData);
	}

	public final DownloadEntry createEntryFromIndex(String appId, String baseUrl, int version, boolean useLight, boolean isExternal, Uri externalUri) throws IOException {
		return ExtraDataManager.createEntryFromIndex(appId, baseUrl, version, useLight, isExternal, externalUri);
	}

	public final void downloadFigureData() throws IOException {
		extraDataManager.downloadFigureData();
	}

	public final void downloadPart(String appId, DownloadItem item) throws IOException {
		extraDataManager.downloadPart(appId, item);
	}

	public final String getTitleOrDefault(String appId) {
		return extraDataManager.getTitleOrDefault(appId);
	}

	public final String getDownloadingAppId() {
		return downloadingAppId;
	}

	/**
	 * Overrides Context.getPackageName, so any code asking this service for its package name gets
	 * the client-set value, and null before setPackageName runs.
	 */
	@Override
	public final String getPackageName() {
		return packageName;
	}

	public final CommonData loadCommonMetaData() throws IOException {
		return commonDataManager.loadMetaData();
	}

	public final int getColumnCount() {
		return extraDataManager.getColumnCount();
	}

	public final Uri getResourceUri(String appId) {
		return extraDataManager.getExternalUri(appId);
	}

	public final int getIsSmall(String appId) {
		return extraDataManager.getIsSmall(appId);
	}

	public final int getResourceStatus(String appId) {
		return extraDataManager.isSavedExternal(appId);
	}

	public final String getNeededSizeMb(String appId) {
		return extraDataManager.getNeededSizeMb(appId);
	}

	public final ArrayList<DownloadItem> getParts(String appId) {
		return extraDataManager.getParts(appId);
	}

	@Override
	public final IBinder onBind(Intent intent) {
		// Each bind creates a new LocalBinder, but every one of them returns this same service
		// instance.
		return new LocalBinder();
	}

	@Override
	public final void onCreate() {
		// Both managers get the application context. Every instance-based forwarding method
		// depends on these fields, which stay null until this runs.
		extraDataManager = new ExtraDataManager(getApplicationContext());
		commonDataManager = new CommonDataManager(getApplicationContext());
	}

	@Override
	public final void onDestroy() {
		if (Build.VERSION.SDK_INT <= 24) {
			stopSelf();
		}
	}

	@Override
	public final void onStart(Intent intent, int startId) {
		if (intent != null) {
			if ("net.dalrivik.portal.service.ACTION_DOWNLOAD".equals(intent.getAction())) {
			} else if (!"net.dalrivik.portal.service.ACTION_PAUSE".equals(intent.getAction())) {
				"net.dalrivik.portal.service.ACTION_STOP".equals(intent.getAction());
			}
		}
	}

	/**
	 * A static lookup on ExtraDataManager; it does not use the instance managers built in
	 * onCreate.
	 */
	public final JSONObject fetchResourceInfo(int isInstallSmall, String appId) throws IOException {
		return ExtraDataManager.getDownloadInfo(isInstallSmall, appId);
	}

	public final long getResourceSize(String appId) {
		return extraDataManager.getSize(appId);
	}

	public final String getTitle(String appId) {
		return extraDataManager.getTitle(appId);
	}

	public final int getResourceDbVersion(String appId) {
		return extraDataManager.getVersion(appId);
	}

	public final boolean isCommonFileValid(CommonData commonData) {
		return CommonDataManager.isFileValid(commonData);
	}

	public final boolean hasCommonData() {
		return commonDataManager.hasCommonData();
	}

	public final boolean hasCompletedPart(String appId) {
		return extraDataManager.hasCompletedPart(appId);
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Read from the manager, while paused and downloading are read from this service's own fields.
	 */
	public final boolean isCancelled() {
		return extraDataManager.isCancelled();
	}

	/**
	 * Lets a client in the same process call the service object directly after binding; those
	 * calls run on the caller's thread.
	 */
	public final class LocalBinder extends Binder {
		public final DownloadService getService() {
			return DownloadService.this;
		}
	}
}
