package net.dalrivik.portal.activity;

/**
 * Closes the loading dialog and starts the download with the task's forced flag.
 */
final class ResumeDownloadRunnable2 implements Runnable {
	final DownloadExtraDataTask holder;

	ResumeDownloadRunnable2(DownloadExtraDataTask holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
		holder.activity.startDownload(holder.forced);
	}
}
