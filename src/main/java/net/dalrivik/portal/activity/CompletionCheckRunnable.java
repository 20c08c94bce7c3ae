package net.dalrivik.portal.activity;

/**
 * Closes the loading dialog of the check task's activity, then starts the completion check.
 */
final class CompletionCheckRunnable implements Runnable {

	final ExtraDataDownloadActivity activity;

	CompletionCheckRunnable(final ExtraDataDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ExtraDataDownloadActivity.dismissLoadingDialog(activity);
		activity.startCompletionCheck();
	}
}
