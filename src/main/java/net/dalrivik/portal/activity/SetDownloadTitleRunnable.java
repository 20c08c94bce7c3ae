/*
 * Fills the downloader description format with the given message and sets the result as the long
 * download title. It must run on the UI thread, because it changes a view.
 */
package net.dalrivik.portal.activity;

import android.widget.TextView;

import net.dalrivik.gp.ps007c.R;

final class SetDownloadTitleRunnable implements Runnable {
    final ExtraDataDownloadActivity activity;
    final String message;

    SetDownloadTitleRunnable(ExtraDataDownloadActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        final TextView view = (TextView) activity.findViewById(R.id.downloadTitleTextView_long);
        view.setText(String.format(activity.getString(R.string.downloader_description_custam), message));
    }
}
