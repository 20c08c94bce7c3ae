package net.dalrivik.portal.activity;

/**
 * Closes the loading dialog of the check task's activity, then starts the completion check.
 */
final class ActivityRefreshRunnable2 implements Runnable {

	final DownloadCheckTask2 outer;

	ActivityRefreshRunnable2(final DownloadCheckTask2 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		final DownloadCheckTask2 owner = this.outer;
		ExtraDataDownloadActivity.dismissLoadingDialog(owner.activity);

		owner.activity.startCompletionCheck();
	}
}
