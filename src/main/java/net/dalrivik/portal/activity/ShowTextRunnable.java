/*
 * Closes the loading dialog, then shows the no-SD confirmation dialog with the caller's text; the
 * text view is filled before show, so the dialog opens already holding it.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.ActivityHolder;

final class ShowTextRunnable implements Runnable {
    final ActivityHolder holder;
    final String text;

    ShowTextRunnable(final ActivityHolder holder, final String text) {
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void run() {
        ExtraDataDownloadActivity.dismissLoadingDialog(this.holder.activity);
        ExtraDataDownloadActivity.getNoSdDialogText(this.holder.activity).setText(text);
        ExtraDataDownloadActivity.getConfirmNoSdDialog(this.holder.activity).show();
    }
}
