/*
 * Passes an IOException from the download task to the owning activity's error handler and does
 * nothing else; the service's downloading flag is left unchanged.
 */
package net.dalrivik.portal.activity;

import java.io.IOException;

final class ReportIoErrorRunnable implements Runnable {
	final DownloadExtraDataTask owner;
	final IOException error;

	ReportIoErrorRunnable(DownloadExtraDataTask owner, IOException error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void run() {
		owner.activity.handleDownloadError(error);
	}
}
