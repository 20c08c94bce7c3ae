/*
 * Built from a DownloadStateCheckTask; the speed tracker and loading dialog are reached through
 * the task's activity field, while the flag and result go through the activity held by the task's
 * nested DownloadHandlerHolder.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;

/**
 * Stops speed tracking, clears the download flag and closes the activity with RESULT_OK.
 */
final class DisableDownloadRunnable implements Runnable {
    final DownloadStateCheckTask taskState;

    @Override
    public final void run() {
        ExtraDataDownloadActivity.getSpeedTracker(this.taskState.activity).running = false;
        ExtraDataDownloadActivity.dismissLoadingDialog(this.taskState.activity);
        // Throws ClassCastException if the nested taskState is not a DownloadHandlerHolder.
        ExtraDataDownloadActivity activity = ((ExtraDataDownloadActivity.DownloadHandlerHolder) this.taskState.taskState).outer;
        ExtraDataDownloadActivity.setDownloadFlag(activity, false);
        activity.finishWithResult(Activity.RESULT_OK);
    }

    DisableDownloadRunnable(final DownloadStateCheckTask taskState) {

        this.taskState = taskState;
    }
}
