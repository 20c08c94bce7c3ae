/*
 * Passes a JSONException from the download task to the owning activity's error handler and does
 * nothing else; the service's downloading flag is left unchanged.
 */
package net.dalrivik.portal.activity;

import org.json.JSONException;

final class ReportJsonErrorRunnable implements Runnable {
	final DownloadExtraDataTask owner;
	final JSONException error;

	ReportJsonErrorRunnable(DownloadExtraDataTask owner, JSONException error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void run() {
		owner.activity.handleDownloadError(error);
	}
}
