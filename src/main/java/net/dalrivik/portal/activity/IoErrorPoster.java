/*
 * Posted by ResourceCheckTask on IOException; unlike IoErrorNotifier, it passes the error straight
 * to the activity without dismissing the loading dialog.
 */
package net.dalrivik.portal.activity;

import java.io.IOException;

final class IoErrorPoster implements Runnable {
    final ResourceCheckTask holder;
    final IOException exception;

    IoErrorPoster(ResourceCheckTask holder, IOException exception) {
        this.holder = holder;
        this.exception = exception;
    }

    @Override
    public final void run() {
        holder.activity.handleDownloadError(exception);
    }
}
