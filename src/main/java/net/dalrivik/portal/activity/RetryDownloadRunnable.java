/*
 * Dismisses the loading dialog, then runs a new DownloadInfoTask for the same activity with the
 * task's forced flag carried over.
 */
package net.dalrivik.portal.activity;

final class RetryDownloadRunnable implements Runnable {
	final DownloadExtraDataTask holder;

	RetryDownloadRunnable(DownloadExtraDataTask holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
		new DownloadInfoTask(holder.activity, holder.forced).execute();
	}
}
