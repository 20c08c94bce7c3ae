package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.DownloadProgressCallback;

/**
 * Closes the merging dialog and clears the title once merging ends.
 */
final class DismissMergingRunnable implements Runnable {
	final DownloadProgressCallback holder;

	DismissMergingRunnable(DownloadProgressCallback holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		DownloadProgressCallback displayHolder = holder;
		ExtraDataDownloadActivity.getMergingDialog(displayHolder.activity).dismiss();
		ExtraDataDownloadActivity.getTitleView(displayHolder.activity).setText("");
	}
}
