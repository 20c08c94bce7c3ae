/*
 * Carries a JSONException caught by NewestCheckTask, such as one for a missing is_newest key, and
 * passes it to handleDownloadError when run.
 */
package net.dalrivik.portal.activity;

import org.json.JSONException;

final class JsonErrorRunnable implements Runnable {
    final JSONException ex;
    final NewestCheckTask task;

    JsonErrorRunnable(final NewestCheckTask task, final JSONException ex) {
        this.task = task;
        this.ex = ex;
    }

    @Override
    public final void run() {
        task.activity.handleDownloadError(ex);
    }
}
