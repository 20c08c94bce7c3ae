/*
 * Closes the download activity's merging dialog, then empties its title view, reaching the
 * activity through the progress callback that created this runnable.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.DownloadProgressCallback;

final class DismissMergingRunnable implements Runnable {
	final DownloadProgressCallback holder;

	DismissMergingRunnable(DownloadProgressCallback holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		ExtraDataDownloadActivity.getMergingDialog(holder.activity).dismiss();
		ExtraDataDownloadActivity.getTitleView(holder.activity).setText("");
	}
}
