/*
 * Decides in the background whether the data for the current app id is complete and current. It
 * reads readiness and versions from DownloadService, sends them to the server with
 * fetchDownloadInfo and reads is_newest from the reply. If the resource is not marked ready, it
 * first checks the stored parts and marks the present ones completed. The result handed to the
 * base task is CompletionCheckRunnable when the data is ready and newest,
 * ReselectAppMessageRunnable otherwise, or an error runnable for IOException or JSONException;
 * onPreExecute shows the loading dialog before any of this.
 */
package net.dalrivik.portal.activity;

import java.io.IOException;
import java.util.Iterator;

import net.dalrivik.portal.service.DownloadService;

import org.json.JSONException;

import app.download.DownloadItem;
import app.download.ExtraDataManager;
import app.download.ResourceStore;
import app.utils.DebugLog;
import app.utils.RunnableAsyncTask;

final class NewestCheckTask extends RunnableAsyncTask<Void> {
    final ExtraDataDownloadActivity activity;

    @Override
    protected final Runnable doInBackground(final Void[] voids) {
        Runnable returnObj;

        ExtraDataDownloadActivity extraDataDownloadActivity = activity;
        boolean mainResourceExists = ExtraDataDownloadActivity.getDownloadService().isResourceReady(ExtraDataDownloadActivity.getAppIdText());

        int resDbVersion = ExtraDataDownloadActivity.getDownloadService().getResourceDbVersion(ExtraDataDownloadActivity.getAppIdText());
        int resVersion = ExtraDataDownloadActivity.getDownloadService().getIsSmall(ExtraDataDownloadActivity.getAppIdText());


        try {
            DownloadService service = ExtraDataDownloadActivity.getDownloadService();
            String appIdText = ExtraDataDownloadActivity.getAppIdText();
            boolean metaDataStored = ExtraDataDownloadActivity.isMetaDataStored(extraDataDownloadActivity);
            // The state log gets a W appended before it is sent; getBoolean throws JSONException
            // when is_newest is missing or not a boolean, and the catch below turns that into a
            // JsonErrorRunnable.
            boolean isNewest = service.fetchDownloadInfo(
                    resDbVersion,
                    resVersion,
                    ExtraDataDownloadActivity.getDbColumnCount(extraDataDownloadActivity),
                    appIdText,
                    ExtraDataDownloadActivity.getStateLog(extraDataDownloadActivity)
                            .append("W")
                            .toString(),
                    metaDataStored
            ).getBoolean("is_newest");

            DebugLog.logInfo("isnewest ? " + isNewest);


            //ダウンロードステイトが完了していなかった場合、DL済みリソースを完了状態にする
            if (!mainResourceExists) {
                ExtraDataManager extraDataManager = new ExtraDataManager(extraDataDownloadActivity);
                ResourceStore resourceStore = new ResourceStore(extraDataDownloadActivity);
                //本体があるかチェックする
                boolean isPartsAll = true;
                // Walks the parts in order and stops at the first one not present: with parts A,
                // B, C and B missing, A is marked completed, C is never checked and the app stays
                // unmarked. An empty part list leaves isPartsAll true, so the app is marked
                // completed.
                Iterator<DownloadItem> iterator = extraDataManager.getParts(ExtraDataDownloadActivity.getAppIdText()).iterator();
                while (iterator.hasNext()) {
                    DownloadItem downloadItem = iterator.next();
                    boolean contains = extraDataManager.hasItem(ExtraDataDownloadActivity.getAppIdText(), downloadItem);
                    if (contains) {
                        resourceStore.markCompleted(downloadItem);
                        downloadItem.complete();
                    } else {
                        isPartsAll = false;
                        break;
                    }
                }

                if (isPartsAll) {
                    extraDataManager.markCompleted(ExtraDataDownloadActivity.getAppIdText());
                    // Counts as ready for the check below, even though isResourceReady returned
                    // false.
                    mainResourceExists = true;
                }
            }

            // When isNewest is false, the user is sent to reselect even if every part is present.
            if (mainResourceExists && isNewest) {
                returnObj = new CompletionCheckRunnable(activity);
            } else {
                String activityAppDir = ExtraDataDownloadActivity.getDownloadService().getTitle(ExtraDataDownloadActivity.getAppIdText());
                returnObj = new ReselectAppMessageRunnable(this, activityAppDir);
            }
        } catch (final IOException ex) {
            returnObj = new IoErrorRunnable(this, ex);
        } catch (final JSONException ex) {
            returnObj = new JsonErrorRunnable(this, ex);
        }

        return returnObj;
    }

    NewestCheckTask(final ExtraDataDownloadActivity activity) {
        this.activity = activity;
    }


    @Override
    protected final void onPreExecute() {
        ExtraDataDownloadActivity.showLoadingFor(activity);
    }
}
