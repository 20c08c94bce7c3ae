/*
 * Posted work for ResourceCheckTask that closes the loading dialog of the download activity the
 * task holds.
 */
package net.dalrivik.portal.activity;

final class DismissLoadingRunnable implements Runnable {
    final ResourceCheckTask holder;

    DismissLoadingRunnable(ResourceCheckTask holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
    }
}
