/*
 * Shows a short toast with the stored message on the callback's activity, then starts that
 * activity's completion check.
 */
package net.dalrivik.portal.activity;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

	final ExtraDataDownloadActivity.DownloadProgressCallback owner;
	final String message;

	ToastRunnable(final ExtraDataDownloadActivity.DownloadProgressCallback owner,
			final String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		final ExtraDataDownloadActivity.DownloadProgressCallback owner = this.owner;
		final String message = this.message;

		Toast.makeText(owner.activity, message, Toast.LENGTH_SHORT).show();
		owner.activity.startCompletionCheck();
	}

}
