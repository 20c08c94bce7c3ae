/*
 * Runnable that starts the completion check on the activity owned by the given download task.
 */
package net.dalrivik.portal.activity;

final class RefreshRunnable implements Runnable {
	final DownloadExtraDataTask holder;

	RefreshRunnable(DownloadExtraDataTask task) {
		holder = task;
	}

	@Override
	public final void run() {
		holder.activity.startCompletionCheck();
	}
}
