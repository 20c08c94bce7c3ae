/*
 * Closes the loading dialog, then calls prepareDownload on the held activity; the dismissal comes
 * first, so the loading dialog is gone before preparation starts.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.ActivityHolder;

final class ResumeDownloadRunnable implements Runnable {
    final ActivityHolder holder;

    ResumeDownloadRunnable(final ActivityHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        ExtraDataDownloadActivity.dismissLoadingDialog(this.holder.activity);
        this.holder.activity.prepareDownload();
    }
}
