/*
 * Handles an IllegalStateException from a download. Its message is always written to the debug log
 * file, then the service's downloading flag is cleared, the error goes to the activity's handler,
 * and the failure hook runs.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.DownloadProgressCallback;

import app.utils.DebugLog;

final class ReportIllegalStateRunnable implements Runnable {
	final IllegalStateException error;
	final DownloadProgressCallback holder;

	ReportIllegalStateRunnable(DownloadProgressCallback holder, IllegalStateException ise) {
		this.holder = holder;
		error = ise;
	}

	@Override
	public void run() {
		Throwable e = error;
		DebugLog.writeToFile(" download illeagal " + e.getMessage());
		ExtraDataDownloadActivity.getDownloadService().setDownloading(false);
		ExtraDataDownloadActivity owner = holder.activity;
		owner.handleDownloadError(e);
		ExtraDataDownloadActivity.onDownloadFailed(holder.activity);
	}
}
