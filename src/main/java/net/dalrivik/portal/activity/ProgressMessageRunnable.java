/*
 * Runnable that closes the cancel-download dialog if it is open and then sets the given message on
 * the completion dialog without showing it.
 */
package net.dalrivik.portal.activity;

final class ProgressMessageRunnable implements Runnable {
	final ExtraDataDownloadActivity.DownloadProgressCallback owner;
	final String message;

	ProgressMessageRunnable(ExtraDataDownloadActivity.DownloadProgressCallback callback, String message) {
		this.owner = callback;
		this.message = message;
	}

	@Override
	public final void run() {
		ExtraDataDownloadActivity.DownloadProgressCallback callback = this.owner;
		// The isShowing check limits dismiss to a dialog that is actually open.
		if (ExtraDataDownloadActivity.getCancelDownloadDialog(callback.activity).isShowing()) {
			ExtraDataDownloadActivity.getCancelDownloadDialog(callback.activity).dismiss();
		}
		ExtraDataDownloadActivity.getCompleteDialog(callback.activity).setMessage(this.message);
	}
}
