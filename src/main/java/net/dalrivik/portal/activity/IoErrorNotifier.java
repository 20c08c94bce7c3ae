package net.dalrivik.portal.activity;

import java.io.IOException;

/**
 * Runnable returned from DownloadCheckTask2 on IOException; it dismisses the loading dialog before
 * passing the error to the activity.
 */
final class IoErrorNotifier implements Runnable {
    final DownloadCheckTask2 task;
    final IOException exception;

    IoErrorNotifier(DownloadCheckTask2 task, IOException exception) {
        this.task = task;
        this.exception = exception;
    }

    @Override
    public final void run() {
        ExtraDataDownloadActivity.dismissLoadingDialog(task.activity);
        task.activity.handleDownloadError(exception);
    }
}
