package net.dalrivik.portal.activity;

/**
 * Closes the loading dialog of the check task's activity, then starts the completion check.
 */
final class ActivityRefreshRunnable implements Runnable {

	final DownloadCheckTask outer;

	ActivityRefreshRunnable(final DownloadCheckTask outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		final DownloadCheckTask owner = this.outer;
		ExtraDataDownloadActivity.dismissLoadingDialog(owner.activity);

		owner.activity.startCompletionCheck();
	}
}
