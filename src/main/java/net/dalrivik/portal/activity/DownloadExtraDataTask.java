/*
 * Runs in the background to decide whether the app's extra data should be downloaded fresh,
 * retried, verified or resumed, and returns the UI work to do next as a Runnable. A first pass
 * asks the download service for resource URLs, builds a DownloadEntry and checks index-file space
 * on internal storage and, when external storage is enabled, on external storage. If the
 * sd_card_flag preference is off, that pass may also wipe stored data. A second pass branches on
 * whether metadata exists and appends a marker character to the activity's state log at each step.
 * The chosen Runnable is wrapped in a RunnableList followed by a ClearProgressRunnable.
 */
package net.dalrivik.portal.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import app.download.DownloadEntry;
import app.download.DownloadItem;
import app.download.ExtraDataManager;
import app.download.ResourceStore;
import app.utils.DebugLog;
import app.utils.RunnableAsyncTask;
import app.utils.RunnableList;

import org.json.JSONException;
import org.json.JSONObject;

final class DownloadExtraDataTask extends ExtraDataDownloadActivity.ActivityHolder {

	final boolean forced;

	DownloadExtraDataTask(final ExtraDataDownloadActivity activity,
			boolean forced) {
		super(activity);
		this.forced = forced;
	}

	/**
	 * On success, or after a caught IOException, JSONException or IllegalStateException in the
	 * second pass, the finally block builds the returned list, so progress is cleared after
	 * whichever result runs.
	 */
	protected Runnable downloadExtraData() {
		final boolean hasMetaData = ExtraDataDownloadActivity
				.getDownloadService().hasMetaData(
						ExtraDataDownloadActivity.getAppIdText());
		// A status of 1 selects the light variant; that flag later picks the URL and version given
		// to createEntryFromIndex and startDownload, and the raw status is also sent to
		// fetchDownloadInfo and fetchResourceInfo.
		final int status = ExtraDataDownloadActivity.getDownloadService()
				.getIsSmall(ExtraDataDownloadActivity.getAppIdText());
		ExtraDataDownloadActivity.setLightSelected(status == 1);

		SharedPreferences sharedPref = activity.getSharedPreferences(
				"sd_status_pref", Context.MODE_PRIVATE);

		// hasSpace holds the prepareIndexFiles result for the entry as built and hasSpace2 the
		// result after setSavedExternal(true); both stay false if the first pass throws before
		// reaching them.
		boolean hasSpace = false;
		boolean hasSpace2 = false;
		// true once the stored data of the app has been deleted below
		boolean dataDeleted = false;

		try {
			JSONObject response;


			// The first server query passes -3 as the version and appends Z to the state log; only
			// its isExtSmallFlg field is read here.
			response = ExtraDataDownloadActivity.getDownloadService()
					.fetchDownloadInfo(
							-3,
							0,
							ExtraDataDownloadActivity.getDbColumnCount(activity),
							ExtraDataDownloadActivity.getAppIdText(),
							ExtraDataDownloadActivity.getStateLog(activity).append("Z").toString(),
							ExtraDataDownloadActivity.isMetaDataStored(activity));

			final String normalUrl = ExtraDataDownloadActivity
					.getDownloadService()
					.fetchResourceInfo(0,
							ExtraDataDownloadActivity.getAppIdText())
					.getString("url");
			// The light URL is fetched only when the server reports isExtSmallFlg as "1";
			// otherwise it is the empty string.
			final String lightUrl = response.getString("isExtSmallFlg")
					.equals("1") ? ExtraDataDownloadActivity.getDownloadService()
					.fetchResourceInfo(1,
							ExtraDataDownloadActivity.getAppIdText()).getString(
					"url") : "";

			final DownloadEntry entry = ExtraDataDownloadActivity
					.getDownloadService()
					.createEntryFromIndex(
							ExtraDataDownloadActivity.getAppIdText(),
							ExtraDataDownloadActivity.isLightSelected() ? lightUrl
									: normalUrl,
							ExtraDataDownloadActivity.getNormalVersion(activity),
							ExtraDataDownloadActivity.isLightSelected(),
							false, activity.getSdCardUri());

			ExtraDataDownloadActivity.getIntentPackage(activity);
			hasSpace = ExtraDataDownloadActivity.getDownloadService().prepareIndexFiles(entry);
			if (snwExternalStorageManager.isExternalStorageEnabled()) {
				// The same entry is checked a second time after being marked external, so
				// hasSpace2 reflects the external location.
				entry.setSavedExternal(true);
				ExtraDataDownloadActivity.getIntentPackage(activity);
				hasSpace2 = ExtraDataDownloadActivity.getDownloadService()
						.prepareIndexFiles(entry);
			}
			// Worked case with the flag off, hasSpace false and hasSpace2 true: hasSpace2 is
			// cleared, hasSpace and dataDeleted become true, and the app's stored resources and
			// extra data are removed. In the second pass the inner condition is then false (flag
			// off, dataDeleted true, hasSpace2 false), so the version query runs and
			// RetryDownloadRunnable is returned.
			if (!sharedPref.getBoolean("sd_card_flag", false)) {
				if (hasSpace2) {
					hasSpace2 = false;
					ExtraDataDownloadActivity.setExternalStorageSelected(false);
					if (!hasSpace) {
						hasSpace = true;
						dataDeleted = true;
						new ResourceStore(activity)
								.deleteByAppId(ExtraDataDownloadActivity
										.getAppIdText());
						new ExtraDataManager(activity).uninstall(ExtraDataDownloadActivity.getAppIdText());
					}
				}
			}
		} catch (IOException e) {
			// Failures in the first pass are only logged; the second pass still runs with whatever
			// flags were set before the exception.
			DebugLog.printException(e);
		} catch (JSONException e) {
			DebugLog.printException(e);
		} catch (IllegalStateException e) {
			DebugLog.printException(e);
		}

		// Default result when no branch assigns another, and also kept when a download is already
		// running.
		final NoOpRunnable noOpRunnable = new NoOpRunnable();
		Runnable result = noOpRunnable;
		RunnableList runnableList;
		try {
			// Takes the fresh-download path when no metadata is stored or when the first pass has
			// just deleted the app's data.
			if (!hasMetaData || dataDeleted) {
				if ((hasSpace || hasSpace2)
						&& (sharedPref.getBoolean("sd_card_flag", false) || !dataDeleted || hasSpace2)) {
					ExtraDataDownloadActivity.getStateLog(activity).append("2");
					DebugLog.logDebug("downloadExtraData Database:" + hasMetaData
							+ ", Storage: " + hasSpace);

					ExtraDataDownloadActivity.getIntentPackage(activity);
					// The second argument is true only when the index fits externally but not
					// internally.
					ExtraDataDownloadActivity.getDownloadService().refreshFromIndex(
							ExtraDataDownloadActivity.getAppIdText(), !hasSpace
									&& hasSpace2,activity.getSdCardUri());
					result = new DeleteOldDataRunnable(this);
				} else {
					ExtraDataDownloadActivity.getStateLog(activity).append("1");
					// A query with version -2; the normal and light versions it returns are stored
					// before a retry is offered.
					final JSONObject response = ExtraDataDownloadActivity
							.getDownloadService().fetchDownloadInfo(
									-2,
									0, ExtraDataDownloadActivity.getDbColumnCount(activity),
									ExtraDataDownloadActivity.getAppIdText(),
									ExtraDataDownloadActivity.getStateLog(activity).append("X").toString(),
									ExtraDataDownloadActivity.isMetaDataStored(activity));
					ExtraDataDownloadActivity.setNormalVersion(activity, response
							.getInt("normal_version"));
					ExtraDataDownloadActivity.setLightVersion(activity, response.getInt("light_version"));
					result = new RetryDownloadRunnable(this);
				}
			} else {
				// Metadata exists, so the applied DB version and the current part list are checked
				// against the server's answer below.
				final int appliedDbVersion = ExtraDataDownloadActivity
						.getDownloadService().getResourceDbVersion(
								ExtraDataDownloadActivity.getAppIdText());
				// A resource status of 2 is treated as external placement.
				ExtraDataDownloadActivity
						.setExternalStorageSelected(ExtraDataDownloadActivity.getDownloadService()
								.getResourceStatus(ExtraDataDownloadActivity.getIntentPackage(activity)) == 2);
				final Uri sdCardUri = ExtraDataDownloadActivity
						.getDownloadService().getResourceUri(
								ExtraDataDownloadActivity.getAppIdText());

				final boolean previousStatus = ExtraDataDownloadActivity.isExternalStorageSelected();
				// uriChanged is true only when external storage was selected and the stored URI is
				// null or differs from the activity's current SD card URI; for example, a null
				// stored URI with external selected gives true.
				final boolean uriChanged = previousStatus && ((sdCardUri == null) || (!sdCardUri.equals(activity.getSdCardUri())));

				final ArrayList<DownloadItem> downloadedItems = ExtraDataDownloadActivity
						.getDownloadService().getParts(
								ExtraDataDownloadActivity.getAppIdText());

				final JSONObject response = ExtraDataDownloadActivity
						.getDownloadService().fetchDownloadInfo(
								appliedDbVersion,
								status,
								ExtraDataDownloadActivity.getDbColumnCount(activity),
								ExtraDataDownloadActivity.getAppIdText(),
								ExtraDataDownloadActivity.getStateLog(activity).append("Y").toString(),
								ExtraDataDownloadActivity.isMetaDataStored(activity));

				boolean checkRequired = false;
				// If the first part's version is -1, checkRequired stays false and a new download
				// starts; any other version sends control to verification unless the URI changed.
				if (downloadedItems.get(0).getVersion() != -1) {
					ExtraDataDownloadActivity.getStateLog(activity).append("3");
					checkRequired = true;
				}

				if (!checkRequired || uriChanged) {
					ExtraDataDownloadActivity.getStateLog(activity).append("4");
					DebugLog.logDebug("downloadExtraData(" + checkRequired + ", " + uriChanged + "): "
							+ ExtraDataDownloadActivity.getStateLog(activity).toString());
					final String url = ExtraDataDownloadActivity
							.getDownloadService().fetchResourceInfo(
									status,
									ExtraDataDownloadActivity.getAppIdText())
							.getString("url");

					// Data on a changed or missing card is wiped, external selection is reset
					// according to whether a current SD card URI exists, and the no-SD error is
					// shown.
					if (uriChanged) {
						new ResourceStore(activity)
								.deleteByAppId(ExtraDataDownloadActivity
										.getAppIdText());
						new ExtraDataManager(activity).uninstall(ExtraDataDownloadActivity.getAppIdText());
						ExtraDataDownloadActivity.setExternalStorageSelected(activity.getSdCardUri() != null);

						result = new ShowNoSdErrorDialogRunnable(this);
					} else {
						// Restarts the download with the variant, version and storage location
						// chosen above.
						ExtraDataDownloadActivity.getDownloadService().startDownload(
								ExtraDataDownloadActivity.getAppIdText(),
								url,
								ExtraDataDownloadActivity.isLightSelected() ? ExtraDataDownloadActivity
										.getLightVersion(activity)
										: ExtraDataDownloadActivity.getNormalVersion(activity),
								ExtraDataDownloadActivity.isLightSelected(), ExtraDataDownloadActivity.isExternalStorageSelected(), activity.getSdCardUri());
						result = new HolderCallRunnable(this);
					}
				}
				else {
					ExtraDataDownloadActivity.getStateLog(activity).append("5");
					final ExtraDataManager manager = new ExtraDataManager(activity);
					boolean registered = true;
					// When the resource is not ready, each incomplete part is inserted into the
					// ResourceStore and marked complete. The first part the manager does not hold
					// stops the loop, leaves earlier parts inserted and prevents markCompleted.
					if (!ExtraDataDownloadActivity.getDownloadService().isResourceReady(
							ExtraDataDownloadActivity.getAppIdText())) {
						ExtraDataDownloadActivity.getStateLog(activity).append("6");
						final ResourceStore store = new ResourceStore(activity);
						for (DownloadItem item : downloadedItems) {
							if (!item.isCompleted()) {
								if (!manager.hasItem(ExtraDataDownloadActivity.getAppIdText(), item)) {
									registered = false;
									break;
								}
								store.insert(item);
								item.complete();
							}
						}
					}
					if (registered) {
						ExtraDataDownloadActivity.getStateLog(activity).append("7");
						manager.markCompleted(ExtraDataDownloadActivity.getAppIdText());
					}
					// If the stored parts disagree with the service's record, the app is marked
					// incomplete.
					if (!ExtraDataDownloadActivity.getDownloadService().isInSync(
							ExtraDataDownloadActivity.getAppIdText(), downloadedItems)) {
						ExtraDataDownloadActivity.getStateLog(activity).append("8");
						ExtraDataDownloadActivity.getDownloadService().markIncomplete(
								ExtraDataDownloadActivity.getAppIdText());
					}
					// is_newest means the applied version is current: it is saved as the selected
					// variant's version, and the result is a resume, a no-op or a refresh,
					// depending on readiness and whether a download is running.
					if (response.getBoolean("is_newest")) {
						ExtraDataDownloadActivity.getStateLog(activity).append("9");
						if (ExtraDataDownloadActivity.isLightSelected()) {
							ExtraDataDownloadActivity.setLightVersion(activity, appliedDbVersion);
						} else {
							ExtraDataDownloadActivity.setNormalVersion(activity, appliedDbVersion);
						}
						// hasSpace here is still the internal prepareIndexFiles result from the
						// first pass.
						if (!hasSpace) {
							ExtraDataDownloadActivity.getStateLog(activity).append("a");
							ExtraDataDownloadActivity.getDownloadService().saveIndex(
									ExtraDataDownloadActivity.getAppIdText());
						}
						if (!ExtraDataDownloadActivity.getDownloadService().isResourceReady(
								ExtraDataDownloadActivity.getAppIdText())) {
							ExtraDataDownloadActivity.getStateLog(activity).append("b");
							if (!ExtraDataDownloadActivity.getDownloadService().isDownloading()) {
								ExtraDataDownloadActivity.getStateLog(activity).append("c");
								result = new ResumeDownloadRunnable(this);
							} else {
								result = noOpRunnable;
							}
						} else {
							ExtraDataDownloadActivity.getStateLog(activity).append("d");
							result = new RefreshRunnable(this);
						}
					} else {
						// Outdated data: the server's versions are stored, the local copy is
						// uninstalled and the user is asked before downloading again.
						ExtraDataDownloadActivity.getStateLog(activity).append("e");
						ExtraDataDownloadActivity.setNormalVersion(activity,
								response.getInt("normal_version"));
						ExtraDataDownloadActivity.setLightVersion(activity,
								response.getInt("light_version"));
						ExtraDataDownloadActivity.getDownloadService().uninstall(
								ExtraDataDownloadActivity.getAppIdText());
						result = new ResumeDownloadOnDialogRunnable(this);
					}
				}
			}
		} catch (IllegalStateException e) {
			// Each caught failure appends its own marker and selects a Runnable that reports it;
			// the finally block still appends i and builds the list.
			ExtraDataDownloadActivity.getStateLog(activity).append("f");

			result = new DownloadErrorReporter(this, e);
		} catch (JSONException e) {
			ExtraDataDownloadActivity.getStateLog(activity).append("g");

			result = new ReportJsonErrorRunnable(this, e);
		} catch (IOException e) {
			ExtraDataDownloadActivity.getStateLog(activity).append("h");

			result = new ReportIoErrorRunnable(this, e);
		} finally {
			ExtraDataDownloadActivity.getStateLog(activity).append("i");
			// Order matters: the chosen result runs before ClearProgressRunnable.
			runnableList = new RunnableList();

			runnableList.add(result);
			runnableList.add(new ClearProgressRunnable(this));
		}
		return runnableList;
	}

	@Override
	protected Runnable doInBackground(Void... args) {
		return downloadExtraData();
	}

}
