/*
 * Background task that shows the loading dialog and marks the speed tracker as running, then
 * downloads figure data unless AppConfig.mode is 5 or 6. It returns ResetStateRunnable if that
 * download throws, and DisableDownloadRunnable otherwise, including when the download is skipped.
 */
package net.dalrivik.portal.activity;

import app.config.AppConfig;
import app.utils.RunnableAsyncTask;

final class DownloadStateCheckTask extends RunnableAsyncTask<Void> {
    final ExtraDataDownloadActivity activity;
    final ExtraDataDownloadActivity.DownloadCallback taskState;

    DownloadStateCheckTask(ExtraDataDownloadActivity activity, ExtraDataDownloadActivity.DownloadCallback state) {
        this.activity = activity;
        this.taskState = state;
    }

    @Override
    protected final void onPreExecute() {
        ExtraDataDownloadActivity.showLoadingFor(activity);
        ExtraDataDownloadActivity.getSpeedTracker(activity).running = true;
    }

    @Override
    protected final Runnable doInBackground(Void... unused) {
        try {
            if (AppConfig.mode != 5 && AppConfig.mode != 6) {
                ExtraDataDownloadActivity.getDownloadService().downloadFigureData();
            }
        } catch (Exception e) {
            return new ResetStateRunnable(this);
        }
        return new DisableDownloadRunnable(this);
    }
}
