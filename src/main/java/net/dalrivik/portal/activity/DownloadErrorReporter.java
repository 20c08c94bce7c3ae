/*
 * A Runnable holding a download task and an IllegalStateException. When run, it writes a marker
 * line to the debug log file. It then passes the exception's cause to the task's activity through
 * handleDownloadError, or the exception itself when it has no cause.
 */
package net.dalrivik.portal.activity;

import app.utils.DebugLog;

final class DownloadErrorReporter implements Runnable {
    final DownloadExtraDataTask owner;
    final IllegalStateException error;

    DownloadErrorReporter(DownloadExtraDataTask owner, IllegalStateException e) {
        this.owner = owner;
        this.error = e;
    }

    @Override
    public final void run() {
        DebugLog.writeToFile(" download illeagal5 ");
        ExtraDataDownloadActivity activity = this.owner.activity;
        Throwable error = this.error;
        activity.handleDownloadError(error.getCause() != null ? error.getCause() : error);
    }
}
