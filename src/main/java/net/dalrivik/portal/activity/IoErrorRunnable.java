package net.dalrivik.portal.activity;

import java.io.IOException;

import net.dalrivik.gp.ps007c.R;

/**
 * Posts an IOException from the download check to the activity's error handler.
 */
final class IoErrorRunnable implements Runnable {
    final IOException ex;
    final NewestCheckTask task;

    IoErrorRunnable(final NewestCheckTask task, final IOException ex) {
        this.task = task;
        this.ex = ex;
    }

    @Override
    public final void run() {
        // The string lookup's value is discarded; only handleDownloadError has an effect.
        task.activity.getString(R.string.dialog_network_error);
        task.activity.handleDownloadError(ex);
    }
}
