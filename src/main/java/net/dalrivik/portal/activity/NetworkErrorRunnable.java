package net.dalrivik.portal.activity;

import net.dalrivik.gp.ps007c.R;

/**
 * The network error string is fetched but not used; the handler receives null instead of an
 * exception.
 */
final class NetworkErrorRunnable implements Runnable {

	final ExtraDataDownloadActivity.DownloadProgressCallback holder;

	NetworkErrorRunnable(ExtraDataDownloadActivity.DownloadProgressCallback holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
		holder.activity.getString(R.string.dialog_network_error);
		holder.activity.handleDownloadError(null);
	}
}
