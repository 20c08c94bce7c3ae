/*
 * Posted as a task: closes the loading dialog of the download task's activity, then puts the
 * delete-old-data text into the delete-old dialog before showing it, so the dialog never opens
 * with stale text.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.gp.ps007c.R;

final class DeleteOldDataRunnable implements Runnable {

	final DownloadExtraDataTask holder;

	DeleteOldDataRunnable(DownloadExtraDataTask task) {
		holder = task;
	}

	@Override
	public final void run() {
		ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
		ExtraDataDownloadActivity.getDeleteOldDialog(holder.activity)
				.setMessage(holder.activity.getString(R.string.dialog_dl_delte_old));
		ExtraDataDownloadActivity.getDeleteOldDialog(holder.activity).show();
	}
}
