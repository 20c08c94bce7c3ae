/*
 * Puts the given message into the activity's storage-full dialog and shows it. It then records
 * that dialog as the activity's pending dialog through setPendingDialog, after it is already
 * visible.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.ActivityHolder;

final class ShowMessageDialogRunnable implements Runnable {
	final ActivityHolder holder;
	final String message;

	ShowMessageDialogRunnable(ActivityHolder h, String m) {
		holder = h;
		message = m;
	}

	@Override
	public void run() {
		ExtraDataDownloadActivity.getStorageFullDialog(holder.activity).setMessage(message);
		ExtraDataDownloadActivity.getStorageFullDialog(holder.activity).show();
		ExtraDataDownloadActivity.setPendingDialog(holder.activity, ExtraDataDownloadActivity.getStorageFullDialog(holder.activity));
	}
}
