/*
 * Reports an IllegalStateException to the activity after logging a marker line and closing the
 * loading dialog.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.ActivityHolder;

import app.utils.DebugLog;

final class IllegalStateErrorRunnable implements Runnable {
    final IllegalStateException ex;
    final ActivityHolder holder;

    IllegalStateErrorRunnable(final ActivityHolder holder, final IllegalStateException ex) {
        this.holder = holder;
        this.ex = ex;
    }

    @Override
    public final void run() {
        DebugLog.writeToFile(" download illeagal4 ");
        ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
        Throwable exception = this.ex;
        // Unwraps one level only: an IllegalStateException caused by an IOException passes that
        // IOException on, and a cause's own cause is not followed.
        if (exception.getCause() != null) exception = exception.getCause();
        holder.activity.handleDownloadError(exception);
    }
}
