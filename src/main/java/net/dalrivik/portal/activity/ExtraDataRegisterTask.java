/*
 * Background task that starts the download of the selected package unless the activity is resuming
 * one, then returns StartDownloadRunnable whether or not it started a download, including after an
 * IOException.
 */
package net.dalrivik.portal.activity;

import java.io.IOException;

import app.utils.DebugLog;
import app.utils.RunnableAsyncTask;

final class ExtraDataRegisterTask extends RunnableAsyncTask<Void> {
	final ExtraDataDownloadActivity activity;

	ExtraDataRegisterTask(ExtraDataDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Runnable doInBackground(Void... unused) {
		// When resuming, no new download is requested, and only StartDownloadRunnable is returned.
		if (!ExtraDataDownloadActivity.isResuming(activity)) {
			try {
				// With the light package selected this uses the light version and URL, otherwise
				// the normal ones, matching how DownloadInfoTask stored the two URLs.
				final int version = ExtraDataDownloadActivity.isLightSelected() ? ExtraDataDownloadActivity.getLightVersion(activity) : ExtraDataDownloadActivity.getNormalVersion(activity);
				final String url = ExtraDataDownloadActivity.isLightSelected() ? ExtraDataDownloadActivity.getLightUrl(activity) : ExtraDataDownloadActivity.getNormalUrl(activity);
				DebugLog.logInfo(ExtraDataDownloadActivity.getAppIdText() + " - " + url + " - " + version + " - " + ExtraDataDownloadActivity.isLightSelected());
				// The storage choice and SD card URI come from the activity's current state, which
				// DownloadInfoTask may have changed.
				ExtraDataDownloadActivity.getDownloadService().startDownload(ExtraDataDownloadActivity.getAppIdText(), url, version, ExtraDataDownloadActivity.isLightSelected(),
						ExtraDataDownloadActivity.isExternalStorageSelected(), activity.getSdCardUri());
			} catch (IOException e) {
				// The IOException is only printed, and the task still returns
				// StartDownloadRunnable.
				e.printStackTrace();
			}
		}
		return new StartDownloadRunnable(this);
	}
}
