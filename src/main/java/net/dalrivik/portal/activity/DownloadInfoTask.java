/*
 * Background task that fetches download and resource info for the current app, decides which
 * package and storage to offer, and builds the dialog texts. onPreExecute builds the UI and shows
 * the loading dialog, then doInBackground makes the service calls and returns a Runnable that
 * carries the outcome: a completion check, an immediate download, a single confirm text, storage
 * buttons, a choice between a small and a large package, or an error. Along the way it writes the
 * light and normal URLs and the external-save flags into the activity's state, which
 * ExtraDataRegisterTask reads when it later starts the download.
 */
package net.dalrivik.portal.activity;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

import app.download.DownloadEntry;
import app.download.ExtraDataManager;
import net.dalrivik.gp.ps007c.R;
import app.utils.DebugLog;
import app.utils.RunnableAsyncTask;
import app.utils.StorageUtils;
import app.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the activity's ActivityHolder, which supplies the activity field used throughout.
 */
final class DownloadInfoTask extends ExtraDataDownloadActivity.ActivityHolder {
    /**
     * When true, the package chosen by isLightSelected is downloaded at once and the two-package
     * choice dialog is skipped.
     */
    final boolean saveToExternal;

    DownloadInfoTask(ExtraDataDownloadActivity activity, boolean saveToExternal) {
        super(activity);
        this.saveToExternal = saveToExternal;
    }

    @Override
    protected final void onPreExecute() {
        // Runs before doInBackground: builds the UI, then shows the loading dialog that
        // IoErrorNotifier and JsonErrorNotifier later dismiss on failure.
        activity.initUi();
        ExtraDataDownloadActivity.showLoadingFor(activity);
    }

    @Override
    protected final Runnable doInBackground(Void... unused) {
        try {
            // The isExtSmallFlg field of this result, read below, decides whether a small package
            // is offered next to the normal one.
            JSONObject fetchDownloadInfo = ExtraDataDownloadActivity.getDownloadService().fetchDownloadInfo(-3, 0, ExtraDataDownloadActivity.getDbColumnCount(activity), ExtraDataDownloadActivity.getAppIdText(), ExtraDataDownloadActivity.getStateLog(activity).append("Z").toString(), ExtraDataDownloadActivity.isMetaDataStored(activity));
            DebugLog.logDebug("downloadNew");
            // The URL from index 0 is used as the large package; the URL from index 1, fetched
            // only when the flag is "1", is used as the small one.
            String url = ExtraDataDownloadActivity.getDownloadService().fetchResourceInfo(0, ExtraDataDownloadActivity.getAppIdText()).getString("url");
            // Any value other than the string "1" counts as no small package; a missing key makes
            // getString throw JSONException, which is handled at the end.
            boolean isExtSmall = fetchDownloadInfo.getString("isExtSmallFlg").equals("1");
            String smallurl = "";
            if (isExtSmall) {
                smallurl = ExtraDataDownloadActivity.getDownloadService().fetchResourceInfo(1, ExtraDataDownloadActivity.getAppIdText()).getString("url");
            }
            // With no normal URL, the task returns CompletionCheckRunnable before any storage flag
            // is changed or any dialog text is built.
            if (StringUtils.isEmpty(url)) {
                return new CompletionCheckRunnable(activity);
            }
            // externalSaveAvailable is set only when the SD-card preference is on and the app counts as
            // external; with the preference off, external storage is also deselected.
            if (activity.getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE).getBoolean("sd_card_flag", false)) {
                DebugLog.logDebug("download_check 02");
                if (ExtraDataManager.isExternalApp(ExtraDataDownloadActivity.getAppIdText())) {
                    ExtraDataDownloadActivity.setExternalSaveAvailable(activity, true);
                } else {
                    ExtraDataDownloadActivity.setExternalSaveAvailable(activity, false);
                }
            } else {
                ExtraDataDownloadActivity.setExternalSaveAvailable(activity, false);
                ExtraDataDownloadActivity.setExternalStorageSelected(false);
            }
            // Dialog labels that stay empty on the paths that do not use them.
            String btn2ptMessage = "";
            String btn2pLarge = "";
            String btn2pSmall = "";
            String internalStorageButton = "";
            String externalStorageButton = "";
            String externalStorageNone = "";
            DebugLog.logDebug("externalSaveAvailable: " + ExtraDataDownloadActivity.isExternalSaveAvailable(activity));
            String buf = "";
            // A small package exists and no immediate start was requested: let the user pick one of both packages
            if (isExtSmall && !saveToExternal) {
                // Both entries are built with external storage off and no SD card URI; they serve
                // only for their titles, sizes and base URLs.
                DownloadEntry smallEntry = ExtraDataDownloadActivity.getDownloadService().createEntryFromIndex(ExtraDataDownloadActivity.getAppIdText(), smallurl, ExtraDataDownloadActivity.getLightVersion(activity), true, false, null);
                DownloadEntry largeEntry = ExtraDataDownloadActivity.getDownloadService().createEntryFromIndex(ExtraDataDownloadActivity.getAppIdText(), url, ExtraDataDownloadActivity.getNormalVersion(activity), false, false, null);
                // The base URLs are stored on the activity so that ExtraDataRegisterTask can later
                // start whichever package the user picks.
                ExtraDataDownloadActivity.setLightUrl(activity, smallEntry.getBaseUrl());
                ExtraDataDownloadActivity.setNormalUrl(activity, largeEntry.getBaseUrl());
                btn2ptMessage = ExtraDataDownloadActivity.buildRes2ptMessage(activity, smallEntry.getTitle());
                // Sizes are shown in whole MB, rounded up: 1,572,864 bytes divided by 1048576 is
                // 1.5, which displays as 2.
                btn2pLarge = activity.getString(R.string.dialog_dl_res2pt_btn_large, String.valueOf((int) Math.ceil(largeEntry.getTotalSize() / 1048576.0F)));
                btn2pSmall = activity.getString(R.string.dialog_dl_res2pt_btn_small, String.valueOf((int) Math.ceil(smallEntry.getTotalSize() / 1048576.0F)));
                // Free internal space in MB, truncated by integer division: 5,000,000 bytes gives
                // 4882 KB and then 4.
                internalStorageButton = activity.getString(R.string.dialog_dl_res_place_btn_inner, Long.toString(StorageUtils.getAvailableBytes() / 1024 / 1024));
                // The SD card size is shown only when a card URI is known and a second external
                // files directory exists; the entry at index 1 is used as the card.
                if (activity.getSdCardUri() != null) {
                    File[] fList = activity.getExternalFilesDirs(null);
                    if (fList.length > 1) {
                        try {
                            // Free bytes are block size times available blocks, reduced to MB; any
                            // exception leaves the label empty.
                            StatFs stat = new StatFs(fList[1].getAbsolutePath());
                            externalStorageNone = activity.getString(R.string.dialog_dl_res_place_btn_external, Long.toString(stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1024 / 1024));
                        } catch (Exception e) {
                        }
                    }
                }
                // An empty label means no usable card was found, so the no-SD-card text is used
                // instead.
                if (externalStorageNone.equals("")) {
                    externalStorageNone = activity.getString(R.string.dialog_dl_res_place_btn_sd_none);
                }
            } else {
                // Without the choice dialog, isLightSelected decides the package, and its URL is
                // stored as the normal URL in either case.
                ExtraDataDownloadActivity.setNormalUrl(activity, ExtraDataDownloadActivity.isLightSelected() ? smallurl : url);
                // This entry uses the current storage selection and SD card URI, and supplies the
                // title and size for the confirm text.
                DownloadEntry entry = ExtraDataDownloadActivity.getDownloadService().createEntryFromIndex(ExtraDataDownloadActivity.getAppIdText(), ExtraDataDownloadActivity.isLightSelected() ? smallurl : url, ExtraDataDownloadActivity.isLightSelected() ? ExtraDataDownloadActivity.getLightVersion(activity) : ExtraDataDownloadActivity.getNormalVersion(activity), ExtraDataDownloadActivity.isLightSelected(), ExtraDataDownloadActivity.isExternalStorageSelected(), activity.getSdCardUri());
                // An immediate start calls startDownload here and returns ResumeDownloadRunnable
                // without building any dialog text.
                if (saveToExternal) {
                    ExtraDataDownloadActivity.getDownloadService().startDownload(ExtraDataDownloadActivity.getAppIdText(), ExtraDataDownloadActivity.isLightSelected() ? smallurl : url, ExtraDataDownloadActivity.isLightSelected() ? ExtraDataDownloadActivity.getLightVersion(activity) : ExtraDataDownloadActivity.getNormalVersion(activity), ExtraDataDownloadActivity.isLightSelected(), ExtraDataDownloadActivity.isExternalStorageSelected(), activity.getSdCardUri());
                    return new ResumeDownloadRunnable(this);
                }
                // The confirm text is the title followed by a line break and the size in whole MB,
                // rounded up, for example (2MB) for 1.5 MB.
                buf = ExtraDataDownloadActivity.buildConfirmMessage(activity, entry.getTitle(), "\n(" + String.format("%d", (int) Math.ceil(entry.getTotalSize() / 1048576.0F)) + "MB)");
                // Without externalSaveAvailable, a plain confirmation is shown. With it, the storage
                // buttons are built next.
                if (!ExtraDataDownloadActivity.isExternalSaveAvailable(activity)) {
                    return new ShowTextRunnable(this, buf);
                }
                // The same storage labels as in the two-package branch, built here for a single
                // package.
                internalStorageButton = activity.getString(R.string.dialog_dl_res_place_btn_inner, Long.toString(StorageUtils.getAvailableBytes() / 1024 / 1024));
                if (activity.getSdCardUri() != null) {
                    File[] fList = activity.getExternalFilesDirs(null);
                    if (fList.length > 1) {
                        try {
                            StatFs stat = new StatFs(fList[1].getAbsolutePath());
                            externalStorageButton = activity.getString(R.string.dialog_dl_res_place_btn_external, Long.toString(stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1024 / 1024));
                        } catch (Exception e) {
                        }
                    }
                }
                if (externalStorageButton.equals("")) {
                    externalStorageButton = activity.getString(R.string.dialog_dl_res_place_btn_sd_none);
                }
                // Carries the confirm text and both storage labels, so the user can pick where the
                // single package goes.
                return new UpdateSdButtonsRunnable(this, buf, internalStorageButton, externalStorageButton);
            }
            // Reached only from the two-package branch: with no usable SD card, external storage
            // is deselected, so the later startDownload is not asked for external storage.
            if (externalStorageNone.equals(activity.getString(R.string.dialog_dl_res_place_btn_sd_none))) {
                ExtraDataDownloadActivity.setExternalStorageSelected(false);
            }
            return new UpdateDownloadButtonsRunnable(this, btn2ptMessage, btn2pLarge, btn2pSmall, internalStorageButton, externalStorageNone);
        } catch (IllegalStateException e2) {
            return new IllegalStateErrorRunnable(this, e2);
        } catch (IOException e3) {
            return new IoErrorNotifier(this, e3);
        } catch (JSONException e4) {
            return new JsonErrorNotifier(this, e4);
        }
    }
}
