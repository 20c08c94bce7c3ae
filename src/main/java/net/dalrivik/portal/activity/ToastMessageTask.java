/*
 * A Runnable holding a download progress callback and a message. When run, it shows the message as
 * a short toast on the callback's activity, so it needs a looper thread. It then calls
 * startCompletionCheck on that activity.
 */
package net.dalrivik.portal.activity;

import android.widget.Toast;

import app.utils.DebugLog;

final class ToastMessageTask implements Runnable {
    final ExtraDataDownloadActivity.DownloadProgressCallback owner;
    final String message;

    ToastMessageTask(ExtraDataDownloadActivity.DownloadProgressCallback owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        DebugLog.logDebug("");
        ExtraDataDownloadActivity.DownloadProgressCallback callback = this.owner;
        Toast.makeText(callback.activity, message, Toast.LENGTH_SHORT).show();
        callback.activity.startCompletionCheck();
    }
}
