/*
 * Implements the storage manager's cancel callback: onCancel calls selectStorageAndDownload(false)
 * on the ExtraDataDownloadActivity given at construction.
 */
package net.dalrivik.portal.activity;

import net.zaldetix.snwLibs.snwExternalStorageManager;

final class DownloadCancelHandler implements snwExternalStorageManager.ICancelCallback {
    final ExtraDataDownloadActivity activity;

    DownloadCancelHandler(ExtraDataDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel() {
        this.activity.selectStorageAndDownload(false);
    }
}
