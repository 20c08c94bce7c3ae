/*
 * Runnable that shows the completion dialog of the activity reached through the callback;
 * ProgressMessageRunnable is what sets that dialog's message.
 */
package net.dalrivik.portal.activity;

final class ShowDialogRunnable implements Runnable {
	final ExtraDataDownloadActivity.DownloadProgressCallback owner;

	ShowDialogRunnable(ExtraDataDownloadActivity.DownloadProgressCallback callback) {
		this.owner = callback;
	}

	@Override
	public final void run() {
		ExtraDataDownloadActivity.DownloadProgressCallback callback = this.owner;
		ExtraDataDownloadActivity.getCompleteDialog(callback.activity).show();
	}
}
