package net.dalrivik.portal.activity;

import org.json.JSONException;

/**
 * Runnable returned from DownloadInfoTask on JSONException; it dismisses the loading dialog
 * before passing the error to the activity.
 */
final class JsonErrorNotifier implements Runnable {
    final DownloadInfoTask task;
    final JSONException exception;

    JsonErrorNotifier(DownloadInfoTask task, JSONException exception) {
        this.task = task;
        this.exception = exception;
    }

    @Override
    public final void run() {
        ExtraDataDownloadActivity.dismissLoadingDialog(task.activity);
        task.activity.handleDownloadError(exception);
    }
}
