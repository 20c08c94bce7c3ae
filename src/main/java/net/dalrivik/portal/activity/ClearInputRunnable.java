/*
 * Empties the download activity's title view, reached through the callback holder, then finishes
 * that activity with the canceled result code.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.DownloadProgressCallback;

final class ClearInputRunnable implements Runnable {
	final DownloadProgressCallback holder;

	ClearInputRunnable(DownloadProgressCallback holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		ExtraDataDownloadActivity.getTitleView(holder.activity).setText("");
		holder.activity.finishWithResult(ExtraDataDownloadActivity.RESULT_CANCELED);
	}
}
