/*
 * When run, asks the download activity reached through the holder to check the network and start a
 * download.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.ActivityHolder;

final class RefreshDownloadRunnable implements Runnable {
	final ActivityHolder holder;

	RefreshDownloadRunnable(ActivityHolder holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		holder.activity.checkNetworkAndDownload();
	}
}
