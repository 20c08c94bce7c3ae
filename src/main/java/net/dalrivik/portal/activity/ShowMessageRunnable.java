/*
 * Puts the given message into the text view of the no-SD confirm dialog and shows that dialog, for
 * the activity held by a DownloadProgressCallback.
 */
package net.dalrivik.portal.activity;

final class ShowMessageRunnable implements Runnable {

	final ExtraDataDownloadActivity.DownloadProgressCallback holder;
	final String message;

	ShowMessageRunnable(ExtraDataDownloadActivity.DownloadProgressCallback holder, String message) {
		this.holder = holder;
		this.message = message;
	}

	@Override
	public final void run() {
		ExtraDataDownloadActivity activity = holder.activity;
		// The text is set before show, so the dialog opens with the new message.
		ExtraDataDownloadActivity.getNoSdDialogText(activity).setText(message);
		ExtraDataDownloadActivity.getConfirmNoSdDialog(activity).show();
	}
}
