/*
 * Closes the loading dialog before calling resetState on the DownloadStateCheckTask's activity, so
 * the reset runs with no loading dialog showing.
 */
package net.dalrivik.portal.activity;

final class ResetStateRunnable implements Runnable {
    final DownloadStateCheckTask taskState;

    ResetStateRunnable(final DownloadStateCheckTask taskState) {
        this.taskState = taskState;
    }

    @Override
    public final void run() {
        ExtraDataDownloadActivity.dismissLoadingDialog(taskState.activity);
        ExtraDataDownloadActivity.resetState(taskState.activity);
        taskState.taskState.getClass();
    }
}
