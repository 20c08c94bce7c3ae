/*
 * Posted by ResourceCheckTask to continue: in AppConfig mode 5 or 6 it goes straight to the
 * completion check, otherwise it starts DownloadExtraDataTask with the task's silent flag.
 */
package net.dalrivik.portal.activity;

import app.config.AppConfig;

final class StartExtraDataTaskRunnable implements Runnable {
    final ResourceCheckTask holder;

    StartExtraDataTaskRunnable(ResourceCheckTask holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (AppConfig.mode == 6 || AppConfig.mode == 5) {
            holder.activity.startCompletionCheck();
        } else {
            new DownloadExtraDataTask(
                    holder.activity,
                    holder.silent
            ).execute();
        }
    }
}
