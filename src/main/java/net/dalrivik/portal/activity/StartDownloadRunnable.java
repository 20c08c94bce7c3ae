/*
 * When run, starts the download step by executing ActionKind.DoDownload on the activity of the
 * given ExtraDataRegisterTask.
 */
package net.dalrivik.portal.activity;

final class StartDownloadRunnable implements Runnable {
    final ExtraDataRegisterTask task;

    StartDownloadRunnable(final ExtraDataRegisterTask task) {
        this.task = task;
    }

    @Override
    public final void run() {

        ExtraDataDownloadActivity.ActionKind.DoDownload.execute(task.activity);

    }
}
