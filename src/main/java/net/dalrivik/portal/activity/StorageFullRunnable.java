/*
 * Sets the storage-full message on the not-downloadable dialog, shows it and records it as the
 * activity's pending dialog.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.gp.ps007c.R;

final class StorageFullRunnable implements Runnable {

	final ExtraDataDownloadActivity.DownloadProgressCallback holder;

	StorageFullRunnable(ExtraDataDownloadActivity.DownloadProgressCallback holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
		ExtraDataDownloadActivity.getNotDownloadableDialog(holder.activity).setMessage(holder.activity.getString(R.string.dialog_strage_full));
		ExtraDataDownloadActivity.getNotDownloadableDialog(holder.activity).show();
		// Recorded after show, so the activity holds the same dialog that is now on screen.
		ExtraDataDownloadActivity.setPendingDialog(holder.activity, ExtraDataDownloadActivity.getNotDownloadableDialog(holder.activity));
	}
}
