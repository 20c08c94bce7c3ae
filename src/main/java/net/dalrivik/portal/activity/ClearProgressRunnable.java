/*
 * Dismisses the download activity's loading dialog, reaching the activity through the task that
 * created this runnable.
 */
package net.dalrivik.portal.activity;

final class ClearProgressRunnable implements Runnable {
	final DownloadExtraDataTask holder;

	ClearProgressRunnable(DownloadExtraDataTask holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
	}
}
