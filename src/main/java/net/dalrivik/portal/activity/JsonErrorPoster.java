/*
 * Posted by ResourceCheckTask on JSONException; unlike JsonErrorNotifier, it passes the error
 * straight to the activity without dismissing the loading dialog.
 */
package net.dalrivik.portal.activity;

import org.json.JSONException;

final class JsonErrorPoster implements Runnable {
    final ResourceCheckTask holder;
    final JSONException exception;

    JsonErrorPoster(ResourceCheckTask holder, JSONException exception) {
        this.holder = holder;
        this.exception = exception;
    }

    @Override
    public final void run() {
        holder.activity.handleDownloadError(exception);
    }
}
