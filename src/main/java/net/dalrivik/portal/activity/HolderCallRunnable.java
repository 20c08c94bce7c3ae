/*
 * Runnable that resumes the download on the task's activity, passing the task's forced flag.
 */
package net.dalrivik.portal.activity;

final class HolderCallRunnable implements Runnable {
	final DownloadExtraDataTask holder;

	HolderCallRunnable(DownloadExtraDataTask task) {
		holder = task;
	}

	@Override
	public final void run() {
		holder.activity.resumeDownload(holder.forced);
	}
}
