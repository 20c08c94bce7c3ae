/*
 * Works the same way: currentProgress times 100 over the total size, floored to an int, then 0
 * goes to the speed tracker. Example: 350 of 1000 gives 35.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.DownloadProgressCallback;

final class UpdateProgressRunnable implements Runnable {
	final DownloadProgressCallback holder;

	UpdateProgressRunnable(DownloadProgressCallback holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		ExtraDataDownloadActivity.getProgressBar(holder.activity).setProgress((int) Math
				.floor((((float) holder.activity.currentProgress * 100f) / ((float) (ExtraDataDownloadActivity
						.getTotalSize(holder.activity)))) ));

		ExtraDataDownloadActivity.getSpeedTracker(holder.activity).onProgress(0);
	}
}
