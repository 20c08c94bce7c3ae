/*
 * Carries an IOException caught by NewestCheckTask and, when run, passes it unchanged to the
 * activity's handleDownloadError.
 */
package net.dalrivik.portal.activity;

import java.io.IOException;

final class IoErrorRunnable implements Runnable {
    final IOException ex;
    final NewestCheckTask task;

    IoErrorRunnable(final NewestCheckTask task, final IOException ex) {
        this.task = task;
        this.ex = ex;
    }

    @Override
    public final void run() {
        task.activity.handleDownloadError(ex);
    }
}
