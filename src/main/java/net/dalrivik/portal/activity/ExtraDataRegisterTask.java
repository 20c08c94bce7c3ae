package net.dalrivik.portal.activity;

import java.io.IOException;

import app.utils.DebugLog;
import app.utils.RunnableAsyncTask;

/**
 * Background step that starts the chosen package download unless the activity is resuming; it
 * always returns a StartDownloadRunnable, even when nothing was started or an IOException
 * occurred.
 */
final class ExtraDataRegisterTask extends RunnableAsyncTask<Void> {
	final ExtraDataDownloadActivity activity;

	ExtraDataRegisterTask(ExtraDataDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Runnable doInBackground(Void... unused) {
		if (!ExtraDataDownloadActivity.isResuming(activity)) {
			try {
				// With secondary storage selected this uses the total count and ETA text,
				// otherwise the secondary progress count and title text, matching how
				// DownloadCheckTask2 stored the two URLs.
				final int progressCount = ExtraDataDownloadActivity.isSecondaryStorageSelected() ? ExtraDataDownloadActivity.getTotalCount(activity) : ExtraDataDownloadActivity.getSecondaryProgressCount(activity);
				final String title = ExtraDataDownloadActivity.isSecondaryStorageSelected() ? ExtraDataDownloadActivity.getEtaText(activity) : ExtraDataDownloadActivity.getTitleText(activity);
				DebugLog.logInfo(ExtraDataDownloadActivity.getAppIdText() + " - " + title + " - " + progressCount + " - " + ExtraDataDownloadActivity.isSecondaryStorageSelected());
				ExtraDataDownloadActivity.getDownloadService().startDownload(ExtraDataDownloadActivity.getAppIdText(), title, progressCount, ExtraDataDownloadActivity.isSecondaryStorageSelected(),
						ExtraDataDownloadActivity.isExternalStorageSelected(), activity.getSdCardUri());
			} catch (IOException e) {
				// An IOException is only printed; the returned runnable still runs.
				e.printStackTrace();
			}
		}
		return new StartDownloadRunnable(this);
	}
}
