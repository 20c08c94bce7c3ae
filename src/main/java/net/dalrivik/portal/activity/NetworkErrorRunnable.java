package net.dalrivik.portal.activity;

import app.download.NetworkIoException;

import net.dalrivik.gp.ps007c.R;

/**
 * Hands the handler a network failure carrying the network error text, so it shows the retry
 * dialog.
 */
final class NetworkErrorRunnable implements Runnable {

	final ExtraDataDownloadActivity.DownloadProgressCallback holder;

	NetworkErrorRunnable(ExtraDataDownloadActivity.DownloadProgressCallback holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
		holder.activity.handleDownloadError(new NetworkIoException(holder.activity.getString(R.string.dialog_network_error), null));
	}
}
