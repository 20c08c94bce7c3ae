/*
 * Dismisses the loading dialog first, then starts the download on the task's activity, passing
 * along the task's forced flag.
 */
package net.dalrivik.portal.activity;

final class ResumeDownloadOnDialogRunnable implements Runnable {
	final DownloadExtraDataTask holder;

	ResumeDownloadOnDialogRunnable(DownloadExtraDataTask holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
		holder.activity.startDownload(holder.forced);
	}
}
