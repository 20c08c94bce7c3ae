package net.dalrivik.portal.activity;

import java.io.IOException;

/**
 * Runnable returned from DownloadInfoTask on IOException; it dismisses the loading dialog before
 * passing the error to the activity.
 */
final class IoErrorNotifier implements Runnable {
    final DownloadInfoTask task;
    final IOException exception;

    IoErrorNotifier(DownloadInfoTask task, IOException exception) {
        this.task = task;
        this.exception = exception;
    }

    @Override
    public final void run() {
        ExtraDataDownloadActivity.dismissLoadingDialog(task.activity);
        task.activity.handleDownloadError(exception);
    }
}
