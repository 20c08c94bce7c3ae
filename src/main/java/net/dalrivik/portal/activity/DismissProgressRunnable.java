package net.dalrivik.portal.activity;

/**
 * Only dismisses the download activity's loading dialog.
 */
final class DismissProgressRunnable implements Runnable {
    final ResourceCheckTask holder;

    DismissProgressRunnable(ResourceCheckTask holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        ExtraDataDownloadActivity.dismissLoadingDialog(holder.activity);
    }
}
