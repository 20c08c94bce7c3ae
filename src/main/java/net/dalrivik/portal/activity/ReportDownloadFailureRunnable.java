package net.dalrivik.portal.activity;

import java.io.IOException;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.DownloadProgressCallback;

import app.download.StorageFullException;
import app.utils.StorageUtils;

/**
 * Reports an IO failure on the UI thread, closing the merging dialog first if it is open.
 */
final class ReportDownloadFailureRunnable implements Runnable {
	final IOException error;
	final DownloadProgressCallback holder;

	@Override
	public void run() {
		boolean isShowing = ExtraDataDownloadActivity.getMergingDialog(holder.activity).isShowing();
		IOException e = error;
		ExtraDataDownloadActivity owner = holder.activity;

		if (isShowing) {
			ExtraDataDownloadActivity.getMergingDialog(holder.activity).dismiss();
		}

		ExtraDataDownloadActivity.getDownloadService().setDownloading(false);
		// No free storage left: report that instead of the original error
		long availableBytes = StorageUtils.getAvailableBytes();
		// Zero or negative free space is reported as a StorageFullException instead of the caught
		// error.
		if (availableBytes > 0) {
			owner.handleDownloadError(e);
		} else {
			StorageFullException storageFull = new StorageFullException();
			owner.handleDownloadError(storageFull);
		}

		// The failure callback runs last, after the error is shown.
		ExtraDataDownloadActivity.onDownloadFailed(holder.activity);
	}

	ReportDownloadFailureRunnable(DownloadProgressCallback holder, IOException ioException) {
		this.holder = holder;
		error = ioException;
	}
}
