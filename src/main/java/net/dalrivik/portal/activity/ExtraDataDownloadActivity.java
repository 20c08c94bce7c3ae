/*
 * Downloads a game's extra data through a bound download service. It reads the launch extras,
 * binds the service, waits for the connection and checks storage permissions. It then
 * authenticates and steps through storage selection, confirmation dialogs and an item-by-item
 * download and unpack on a background task. Dialog buttons route their choices through the
 * ActionKind enum, whose constants act on the activity held in one shared weak reference. The
 * service, app id, member id and storage choices are static, while progress counters belong to the
 * instance; those counters are saved to preferences when the activity is destroyed mid-download
 * and restored during setup. Errors from background work reach the UI thread through a handler and
 * become dialogs or toasts, and every normal exit goes through finishWithResult so the caller gets
 * its launch extras back.
 */
package net.dalrivik.portal.activity;

import android.Manifest;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RecoverySystem;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import app.utils.ContentPaddingHelper;
import app.utils.DebugLog;
import app.utils.DialogUtils;
import app.utils.RunnableAsyncTask;
import app.utils.StorageUtils;
import app.core.ActivityLabelResolver;
import app.core.ConnectivityHelper;
import app.download.CommonData;
import app.download.DownloadException;
import app.download.DownloadItem;
import app.download.ExtraDataManager;
import app.download.JsonFetchException;
import app.download.NetworkIoException;
import app.download.PreferenceRouter;
import app.download.PreferenceStore;
import app.download.ResourceStore;
import app.download.ServerConfig;
import app.download.StorageFullException;
import app.download.WriteFailedException;
import app.config.AppConfig;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.gp.ps007c.R;
import net.dalrivik.portal.service.DownloadService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity and overrides its initBuildVariables hook further down to build the server
 * paths it uses.
 */
public class ExtraDataDownloadActivity extends BaseActivity {
    /**
     * Task id recorded in onResume. The loading and error dialogs are shown or dismissed only
     * while getTaskId() still equals it, so an instance running in another task leaves them alone.
     */
    private int ownerTaskId;
    /**
     * This field and the six below are copied from the launch intent in onCreate and written back
     * unchanged by finishWithResult. They are static, so every instance shares them. downloadFlag
     * is set to true when executeDownload starts and to false on cancel, completion or failure.
     */
    public static Boolean downloadFlag;
    public static int downloadAppId;
    public static String downloadPackage;
    public static String downloadTransactionId;
    public static int downloadResultCode;
    public static int downloadFlagTrial;
    public static int downloadGameDiv;
    public static int downloadAppIdTmp;
    /**
     * Values the caller passed under the "_tmp" keys. If the user cancels another app's running
     * download from otherDownloadDialog, these values overwrite the primary set before a new
     * download starts.
     */
    public static String downloadPackageTmp;
    public static String downloadTransactionIdTmp;
    public static int downloadResultCodeTmp;
    public static int downloadFlagTrialTmp;
    public static int downloadGameDivTmp;
    private String normalUrl;
    private String lightUrl;
    private TextView titleView;
    private TextView etaTextView;
    private ProgressBar progressBar;
    /**
     * Trail of single letters recording which checks ran (n, l, m, o, p, q, j, k, U, V). It is
     * logged and also sent to the server by buildConfirmMessage and buildRes2ptMessage, and it
     * only ever grows while this instance lives.
     */
    private StringBuilder stateLog = new StringBuilder();
    /**
     * Column count of the service's extra-data table, read in selectStorageAndDownload and later
     * passed to fetchDownloadInfo. The confirmation messages therefore carry meaningful values
     * only after a storage selection has run.
     */
    private int dbColumnCount;
    /**
     * Whether the service holds the app's metadata. It is set together with dbColumnCount and
     * sent along with it.
     */
    private boolean metaDataStored;
    /**
     * Set in setupDownload from the "package_name" extra. A missing or empty extra throws
     * IllegalStateException there. It is used for activity labels and is handed to the service
     * before downloading.
     */
    private String packageName;
    private ToggleButton confirmInnerToggle;
    private ToggleButton confirmExternalToggle;
    private TextView confirmDialogText;
    private TextView noSdDialogText;
    private LinearLayout confirmPlaceLayout;
    private TextView sdDelayNotice;
    private Button res2ptNoSdLargeButton;
    private Button res2ptNoSdSmallButton;
    private LinearLayout res2ptPlaceLayout;
    private TextView res2ptSdDelayNotice;
    private AlertDialog cancelDownloadDialog;
    private AlertDialog storageFullDialog;
    private Dialog confirmNoSdDialog;
    private Dialog confirmDialog;
    private Dialog confirmRes2ptNoSdDialog;
    private Dialog res2ptDialog;
    /**
     * The first visible dialog that onPause dismissed, which setupDownload shows again after
     * resume. handleDownloadError also sets it so an error dialog survives a pause.
     */
    private Dialog pendingDialog = null;
    /**
     * Set to true by resumeDownload and cleared on every onResume. Other classes read it through
     * isResuming.
     */
    private boolean resuming = false;
    /**
     * Created lazily on the first startDownload and reused afterwards, so background tasks always
     * have a handler to post errors to.
     */
    private Handler errorHandler = null;
    /**
     * Set by the service connection once it is bound. The shown code never clears it, not even on
     * disconnect. The polling thread started in onResume waits for it before checking permissions.
     */
    private static volatile boolean serviceReady;

    /**
     * Replaces the spinner with a new instance only when one already exists, is hidden, and this
     * activity still runs in the task recorded by onResume. After onDestroy sets loadingDialog to
     * null, this method shows nothing.
     */
    private void showLoadingDialog() {
        DebugLog.logDebug("current Context taskId=" + getTaskId());
        DebugLog.logDebug("show dialog Context taskId=" + ownerTaskId);

        if (ownerTaskId == getTaskId()) {
            // 自タスクでのダイアログのみ表示
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                // A new ProgressDialog is built each time rather than re-showing the old one, and
                // the old reference is dropped.
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setMessage("Loading...");
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        }
    }

    /**
     * Each constant wraps one Runnable that reaches the activity through the static activityRef.
     * The Runnables only work when started via execute, which stores the activity first. The
     * reference is shared by all constants, so the activity passed last wins.
     */
    enum ActionKind {
        /**
         * Entry point reached from setupDownload once permissions and the service are ready. It
         * resets authStage to 0, then starts AuthCheckTask.
         */
        Auth(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                activity.authStage = 0;
                new OutputLogCheckTask(activity).execute();
            }
        }),
        /**
         * Resets the progress UI, then selects storage with the SD card path allowed.
         */
        Start(new Runnable() {
            @Override
            public void run() {
                getActivity().initUi();
                getActivity().selectStorageAndDownload(true);
            }
        }),
        /**
         * Cancels notification id 2 and switches the service back to Wi-Fi only. The dialog
         * callers clear downloadFlag themselves right after.
         */
        CancelClick(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                NotificationManager manager =
                        (NotificationManager) activity.getSystemService(
                                NOTIFICATION_SERVICE);
                manager.cancel(2);
                getDownloadService().setCancelled(true);
            }
        }),
        /**
         * When a second external files directory exists, selection runs again with showAlternate
         * false, which forces the internal storage branch. Otherwise access is requested, and the
         * answer arrives in onActivityResult, which also calls selectStorageAndDownload(false).
         */
        ExternalStorageSelect(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();

                if(activity.getSdCardUri() != null) {
                    activity.selectStorageAndDownload(false);
                } else {
                    snwExternalStorageManager.requestAccess(new DownloadCancelHandler(activity));
                }
            }
        }),
        /**
         * Shows the spinner, then starts the background connectivity, storage and install checks
         * in runDownloadCheck.
         */
        DoDownload(new Runnable() {
            @Override
            public void run() {
                showLoadingFor(getActivity());
                getActivity().runDownloadCheck();
            }
        }),
        /**
         * CancelDownload, NotDownloadable, Cancel3g and AbortError all finish with RESULT_CANCELED
         * through finishWithResult, so the caller still receives every launch extra.
         */
        CancelDownload(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                activity.finishWithResult(Activity.RESULT_CANCELED);
            }
        }),
        NotDownloadable(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                activity.finishWithResult(Activity.RESULT_CANCELED);
            }
        }),
        /**
         * The user agreed to download over mobile data, so the download starts with no further
         * checks.
         */
        Do3g(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                activity.executeDownload();
            }
        }),
        Cancel3g(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                activity.finishWithResult(Activity.RESULT_CANCELED);
            }
        }),
        /**
         * Clears downloadFlag first, then starts ExtraDataRegisterTask through
         * startCompletionCheck.
         */
        Complete(new Runnable() {
            @Override
            public void run() {
                onDownloadComplete(getActivity());
                getActivity().startCompletionCheck();
            }
        }),
        /**
         * Yes button of networkErrorDialog. It restarts the state check with resuming set to true.
         */
        RetryError(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                activity.startDownload(true);
            }
        }),
        AbortError(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                activity.finishWithResult(Activity.RESULT_CANCELED);
            }
        }),
        /**
         * PhoneCall, ReselectExtraData, Background and TaskKill have empty bodies. Running them
         * only replaces the shared activity reference.
         */
        PhoneCall(new Runnable() {
            @Override
            public void run() {
            }
        }),
        /**
         * Behaves exactly like Do3g and starts the download directly.
         */
        CheckOtherExtraData(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                activity.executeDownload();
            }
        }),
        /**
         * Starts NewestCheckTask for this activity.
         */
        CancelOtherExtraData(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                new NewestCheckTask(activity).execute();
            }
        }),
        ReselectExtraData(new Runnable() {
            @Override
            public void run() {
            }
        }),
        Background(new Runnable() {
            @Override
            public void run() {
            }
        }),
        /**
         * Runs from onDestroy. It saves only while the service reports a download in progress,
         * snapshotting progress and speed statistics into the "DownloadActivity" preferences so
         * that Create can restore them in the next instance.
         */
        Destroy(new Runnable() {
            @Override
            public void run() {
                // If nothing is downloading, nothing is saved, and Create later skips restoring as
                // well.
                if (getDownloadService().isDownloading()) {
                    Log.d("", "Stage Destroy");

                    final PreferenceStore prefsStore = getPrefsStore(getActivity());
                    final DownloadSpeedTracker speedTracker = getSpeedTracker(getActivity());

                    // These key names must match the reads in Create exactly; a key with no match
                    // silently falls back to its default there.
                    prefsStore.saveLong("DownloadActivity.current", getActivity().currentProgress);
                    prefsStore.saveLong("DownloadActivity.secondProgressMax", getActivity().secondProgressMax);
                    prefsStore.saveLong("DownloadActivity.total", getTotalSize(getActivity()));
                    prefsStore.saveBoolean("DownloadActivity.offProgress", speedTracker.offProgress);
                    prefsStore.saveLong("DownloadActivity.previousTime", speedTracker.previousTime);
                    prefsStore.saveInt(speedTracker.secondaryCount, "DownloadActivity.secondCurrent");
                    prefsStore.saveInt(speedTracker.speedCount, "DownloadActivity.speedCount");
                    String averageSpeed = String.valueOf(speedTracker.averageSpeed);
                    // Average speed is written as a string through a raw editor and committed
                    // synchronously. Create parses it back with Float.parseFloat.
                    SharedPreferences.Editor editor = prefsStore.getPreferences().edit();
                    editor.putString("DownloadActivity.averageSpeed", averageSpeed);
                    editor.commit();
                }
            }
        }),
        /**
         * Runs from setupDownload. While the service is still downloading, it restores each value
         * Destroy saved. A missing key, or a ClassCastException showing the key holds another
         * type, leaves 0 or false.
         */
        Create(new Runnable() {
            @Override
            public void run() {

                if (getDownloadService() != null && getDownloadService().isDownloading()) {
                    final PreferenceStore prefsStore = getPrefsStore(getActivity());
                    final DownloadSpeedTracker speedTracker = getSpeedTracker(getActivity());

                    // Each value is read in its own try block, so one mistyped key does not stop
                    // the others from being restored.
                    long current = 0L;
                    try {
                        current = prefsStore.getPreferences().getLong("DownloadActivity.current", 0L);
                    } catch (ClassCastException e) {
                    }
                    getActivity().currentProgress = current;

                    long secondMax = 0L;
                    try {
                        secondMax = prefsStore.getPreferences().getLong("DownloadActivity.secondProgressMax", 0L);
                    } catch (ClassCastException e) {
                    }
                    getActivity().secondProgressMax = secondMax;

                    long total = 0L;
                    try {
                        total = prefsStore.getPreferences().getLong("DownloadActivity.total", 0L);
                    } catch (ClassCastException e) {
                    }
                    setTotalSize(getActivity(), total);

                    boolean offProgress = false;
                    try {
                        offProgress = prefsStore.getPreferences().getBoolean("DownloadActivity.offProgress", false);
                    } catch (ClassCastException e) {
                    }
                    speedTracker.offProgress = offProgress;

                    long previousTime = 0L;
                    try {
                        previousTime = prefsStore.getPreferences().getLong("DownloadActivity.previousTime", 0L);
                    } catch (ClassCastException e) {
                    }
                    speedTracker.previousTime = previousTime;

                    int secondCurrent = 0;
                    try {
                        secondCurrent = prefsStore.getPreferences().getInt("DownloadActivity.secondCurrent", 0);
                    } catch (ClassCastException e) {
                    }
                    speedTracker.secondaryCount = secondCurrent;

                    int speedCount = 0;
                    try {
                        speedCount = prefsStore.getPreferences().getInt("DownloadActivity.speedCount", 0);
                    } catch (ClassCastException e) {
                    }
                    speedTracker.speedCount = speedCount;

                    String averageSpeed = "0";
                    try {
                        averageSpeed = prefsStore.getPreferences().getString("DownloadActivity.averageSpeed", "0");
                    } catch (ClassCastException e) {
                    }
                    // The default "0" parses to 0.0. A stored value comes from
                    // String.valueOf(float) in Destroy, so it parses back to the same float.
                    speedTracker.averageSpeed = Float.parseFloat(averageSpeed);

                    Log.d("", "Stage Destroy");
                }
            }
        }),
        /**
         * Yes button of deleteOldDialog. It runs DownloadInfoTask with its flag set to true.
         */
        DeleteOld(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                new DownloadInfoTask(activity, true).execute();
            }
        }),
        /**
         * Runs from onPause or onDestroy when the service is not bound. Its body is empty.
         */
        TaskKill(new Runnable() {
            @Override
            public void run() {
            }
        }),
        /**
         * Finishes with result code 32 instead of RESULT_CANCELED, still returning every launch
         * extra.
         */
        ShowFaq(new Runnable() {
            @Override
            public void run() {
                ExtraDataDownloadActivity activity = getActivity();
                activity.finishWithResult(32);
            }
        }),
        /**
         * Shared by every download button in the confirmation dialogs. Those dialogs first store
         * the storage choices in the static flags, then this shows the spinner and starts
         * ExtraDataPrepareTask.
         */
        DownloadExtra(new Runnable() {
            @Override
            public void run() {
                showLoadingFor(getActivity());
                ExtraDataDownloadActivity activity = getActivity();
                new ExtraDataRegisterTask(activity).execute();
            }
        });

        /**
         * Stores the activity before running, so getActivity inside the Runnable sees it. Each
         * call replaces the reference for every constant.
         */
        public final void execute(ExtraDataDownloadActivity activity) {
            activityRef = new WeakReference<ExtraDataDownloadActivity>(activity);
            action.run();
        }
        /**
         * The Runnable given to the constructor, fixed per constant.
         */
        private Runnable action;
        /**
         * Weak, so the enum constants do not keep a finished activity alive. getActivity returns
         * null once the activity has been collected.
         */
        private static WeakReference<ExtraDataDownloadActivity> activityRef = null;
        static ExtraDataDownloadActivity getActivity() {
            return activityRef.get();
        }

        ActionKind(Runnable action) {
            this.action = action;
        }
    }
    /**
     * Inflated in onCreate but set as content only when executeDownload begins, so the progress
     * views exist before they are visible.
     */
    private View downloadLayout = null;
    /**
     * Registered with the service as the merge progress listener in setupDownload.
     */
    private ProgressBarUpdater progressUpdater;
    /**
     * Registered with the service as the download progress listener in setupDownload. Destroy and
     * Create save and restore its counters.
     */
    private DownloadSpeedTracker speedTracker;
    /**
     * Backed by the "DownloadActivity" preferences. It holds the saved progress and the
     * DOWNLOADER_SHOWING marker.
     */
    private PreferenceStore prefsStore;
    /**
     * Resolves activity labels for the package given in the intent.
     */
    private ActivityLabelResolver notificationHelper;

    /**
     * Builds a new single-button error dialog on every call; its button aborts through
     * AbortDownloadClickListener. As with the spinner, it appears only when the activity still
     * runs in the recorded task.
     */
    static void showErrorDialog(ExtraDataDownloadActivity activity) {
        DebugLog.logDebug("current Context taskId=" + activity.getTaskId());
        DebugLog.logDebug("show dialog Context taskId=" + activity.ownerTaskId);

        if (activity.ownerTaskId == activity.getTaskId()) {
            // 自タスクでのダイアログのみ表示
            DialogUtils.createDialog(
                            activity,
                            activity.getString(R.string.dialog_error),
                            activity.getString(R.string.dialog_figure_error),
                            activity.getString(R.string.dialog_yes),
                            new AbortDownloadClickListener(activity)).show();
        }
    }

    /**
     * Ensures the service holds current common data and returns whether it is usable. Without
     * local data, it asks the server for version 0 and creates a record. With local data, it asks
     * with the local version; an outdated copy is recreated from the returned version and url. An
     * up-to-date copy that verifies returns true with no download; one that fails verification is
     * downloaded again. Fetch and JSON errors propagate to the caller, and downloadService must
     * already be bound.
     */
    static boolean prepareCommonData(ExtraDataDownloadActivity activity) throws IOException, JSONException {
        boolean hasCommonData = downloadService.hasCommonData();
        boolean result = false;
        String url;
        CommonData commonData;
        // Example: local version 3 and the server answers is_newest false with version 4.
        // createCommonData(4, url) runs, and then downloadCommonData fetches it.
        if (!hasCommonData) {
            JSONObject info = downloadService.fetchUpdateInfo(0);
            int version = info.getInt("version");
            url = info.getString("url");
            commonData = downloadService.downloadCommonMetaData(version, url);
        } else {
            commonData = downloadService.loadCommonMetaData();
            if (commonData == null) {
                // The service reports common data yet returns none, so this returns false without
                // contacting the server.
                return result;
            }
            JSONObject info = downloadService.fetchUpdateInfo(commonData.getVersion());
            boolean isNewest = info.getBoolean("is_newest");
            int version = info.getInt("version");
            url = info.getString("url");
            if (!isNewest) {
                commonData = downloadService.downloadCommonMetaData(version, url);
            } else {
                // Only this path skips the download; verification decides whether the existing
                // copy is kept.
                if (downloadService.isCommonFileValid(commonData)) {
                    return true;
                }
                // A logLevel of 0 silences the warning, but the download below still happens.
                if (AppConfig.logLevel != 0) {
                    Log.w("777portal", DebugLog.formatMessage("commonData crc does not match"));
                }
            }
        }
        // Every path that did not return early ends here, including the failed-verification case,
        // which reuses the existing record.
        result = downloadService.downloadCommonFile(url, commonData);
        return result;
    }

    /**
     * Progress listener for individual download chunks. The service calls it, and it keeps running
     * byte counts and a rough average speed that Destroy and Create carry across instances.
     */
    public final class DownloadSpeedTracker implements RecoverySystem.ProgressListener {
        /**
         * Units received for the item currently downloading. executeDownload resets it to 0 before
         * each item.
         */
        int secondaryCount;
        /**
         * Time of the previous callback in milliseconds, used to measure each chunk's speed. It is
         * reset just before the first item.
         */
        long previousTime;
        /**
         * When true, counting continues but the UI is left alone. initUi clears it.
         */
        boolean offProgress;
        /**
         * Number of callbacks in this run. Only the first 15 feed the average.
         */
        int speedCount;
        float averageSpeed;
        /** Set while the completion check runs, cleared when it ends. */
        boolean running;

        /**
         * The percentage is (completed bytes before this item plus bytes of this item, capped at
         * secondProgressMax) times 100 over totalSize, capped at 100 and floored. Example:
         * currentProgress 400, secondaryCount 50, secondProgressMax 500, total 2000 gives min(450,
         * 500) = 450, then 45000 / 2000 = 22.5, shown as 22.
         */
        @Override
        public final void onProgress(int i) {
            secondaryCount += i;
            // The division is done in float. With a total of 0, a positive numerator gives
            // Infinity, which is capped to 100; a zero numerator gives NaN, which the int cast
            // turns into 0.
            final int percent = (int) Math.floor(Math.min((
                            Math.min((
                                            getOuterActivity().currentProgress + secondaryCount),
                                    getOuterActivity().secondProgressMax)
                            * 100.0F) / getTotalSize(getOuterActivity()), 100.0F));
            long currentTime = System.currentTimeMillis();
            float speed = -1.0F;

            // Each of the first 15 samples is averaged with the previous average, so the newest
            // sample always weighs one half. The very first sample seeds the average, so the
            // average starts equal to it.
            if (speedCount < 15) {
                speed = (float) i / (currentTime - previousTime);
                if (averageSpeed == 0.0F) {
                    averageSpeed = speed;
                }
                averageSpeed = (averageSpeed + speed) / 2;
            }
            // Updated on every callback, even after sampling stops, so that later intervals start
            // from the latest chunk.
            previousTime = currentTime;
            speedCount++;

            // When offProgress is set, counters advance but the secondary bar and title stay as
            // they are.
            if (!offProgress) {
                getOuterActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar bar = getProgressBar(getOuterActivity());
                        bar.setSecondaryProgress(percent);

                        // %3d pads the number to three characters, so 22 appears as " 22%" after
                        // the text.
                        getTitleView(getOuterActivity()).setText(String.format("ダウンロード中… %3d%%", percent));
                    }
                });
            }
        }

        /**
         * Lets the anonymous Runnable above reach the enclosing activity.
         */
        final ExtraDataDownloadActivity getOuterActivity() {
            return ExtraDataDownloadActivity.this;
        }
    }

    /**
     * Read and written only through isExternalSaveAvailable and setExternalSaveAvailable.
     */
    private boolean externalSaveAvailable;
    private int normalVersion;
    private int lightVersion;
    private long totalSize;
    /**
     * Bytes of items already finished in this run. Destroy saves it and initUi uses it for the
     * primary bar.
     */
    long currentProgress;
    /**
     * currentProgress plus the size of the item being downloaded, which is the upper bound
     * DownloadSpeedTracker applies to the secondary bar.
     */
    long secondProgressMax;

    /**
     * Background checks, in order: network, external storage mounted, resource installed. The
     * first failure picks the Runnable to return, and passing all three returns
     * RefreshDownloadRunnable. Each branch also appends its letter to stateLog.
     */
    final synchronized void runDownloadCheck() {
        new DownloadProgressCallback() {

            @Override
            protected Runnable doInBackground(Void[] paramArrayOfParams) {
                boolean connected = ConnectivityHelper.getInstance().isConnected();
                if (!connected) {
                    getStateLog(ExtraDataDownloadActivity.this).append("n");
                    return new NetworkErrorRunnable(this);
                } else if (StorageUtils.isExternalStorageMounted() == false) {
                    getStateLog(ExtraDataDownloadActivity.this).append("l");
                    return new StorageFullRunnable(this);
                } else if (getDownloadService().hasEnoughSpace(getAppIdText()) == false) {
                    getStateLog(ExtraDataDownloadActivity.this).append("m");

                    String messageFormat = ExtraDataDownloadActivity.this.getString(R.string.dialog_storage_full);
                    // Concatenating with "" turns a null resource name into the text "null" rather
                    // than throwing.
                    String neededSizeMb = "" + getDownloadService().getNeededSizeMb(getAppIdText());
                    String msg = String.format(messageFormat, neededSizeMb);

                    // A failure to remove metadata is only printed, and the message is still
                    // shown.
                    try {
                        getDownloadService().uninstall(getAppIdText());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The message is built here on the background thread; the returned Runnable
                    // carries it.
                    return new ShowMessageDialogRunnable(this, msg);
                } else {
                    getStateLog(ExtraDataDownloadActivity.this).append("o");
                    return new RefreshDownloadRunnable(this);
                }

            }
        }
            .execute();
    }

    /**
     * On a mobile connection the user is asked first, and continue3gDialog's buttons lead to Do3g
     * or Cancel3g. Any other connection downloads at once.
     */
    final void checkNetworkAndDownload() {
        if (ConnectivityHelper.getInstance().isNonWifiNetwork()) {
            stateLog.append("p");
            continue3gDialog.show();
        } else {
            stateLog.append("q");
            executeDownload();
        }
    }

    /**
     * With checkFirst true, the runDownloadCheck checks run again. Otherwise the confirmation
     * text, with its size in megabytes, is built on a background thread because
     * buildConfirmMessage calls the server.
     */
    final void resumeDownload(boolean checkFirst) {
        resuming = true;
        if (checkFirst) {
            stateLog.append("j");
            runDownloadCheck();
        } else {
            stateLog.append("k");
            DebugLog.logDebug("downloadResume: " + stateLog.toString());
            new DownloadProgressCallback() {

                @Override
                protected Runnable doInBackground(Void[] paramArrayOfParams) {
                    // Directory name of the resource, inserted into the confirmation message as
                    // the app name.
                    String title = getDownloadService().getTitle(getAppIdText());
                    // Size is rounded up to whole megabytes of 1048576 bytes. Example: 52428801
                    // bytes is about 50.000001, and ceil gives "\n(51MB)".
                    String sizeText = "\n(" + String.format("%d",
                            Integer.valueOf((int) Math.ceil(getDownloadService()
                                    .getResourceSize(getAppIdText()) / 1048576F))) + "MB)";
                    String message = buildConfirmMessage(ExtraDataDownloadActivity.this, title, sizeText);
                    return new ShowMessageRunnable(this, message);
                }
            }.execute();
        }
    }

    /**
     * Start stamp of the latest executeDownload. Each run keeps its own copy and returns null at
     * its checkpoints once a newer run has replaced the stamp, so only the latest run keeps
     * downloading.
     */
    static long currentDlStartTime = 0L;
    /**
     * Reset to 0 by the Auth action before AuthCheckTask starts.
     */
    int authStage;

    /**
     * Reads the launch extras, binds the service unless a static instance already exists, inflates
     * the layout and builds every dialog and listener up front. No download starts here; onResume
     * waits for the service and then runs checkPermissions.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // プロセスLogなど
        Log.d("ExtraDataDownload", "OnCreateStart");


        super.onCreate(savedInstanceState);


        //----------------------------------------
        // ExtraDataDownloadActivity引数一時保存
        {
            Intent extrasIntent = getIntent();
            // Missing extras default to false, -1 or "" so that finishWithResult always has a
            // value to return for every key.
            downloadFlag = extrasIntent.getBooleanExtra("extradata_download_flag", false);
            downloadAppId = extrasIntent.getIntExtra("extradata_download_appid", -1);
            downloadPackage = extrasIntent.getStringExtra("extradata_download_package");
            if(downloadPackage==null) downloadPackage = "";
            downloadTransactionId = extrasIntent.getStringExtra("extradata_download_gametransactionid");
            if(downloadTransactionId==null) downloadTransactionId = "";
            downloadResultCode = extrasIntent.getIntExtra("extradata_download_resultcode", -1);
            downloadFlagTrial = extrasIntent.getIntExtra("extradata_download_flagtrial", -1);
            downloadGameDiv = extrasIntent.getIntExtra("extradata_download_gamediv", -1);

            // The "_tmp" set is read the same way and used only if the user replaces another app's
            // running download.
            downloadAppIdTmp = extrasIntent.getIntExtra("extradata_download_appid_tmp", -1);
            downloadPackageTmp = extrasIntent.getStringExtra("extradata_download_package_tmp");
            if(downloadPackageTmp==null) downloadPackageTmp = "";
            downloadTransactionIdTmp = extrasIntent.getStringExtra("extradata_download_gametransactionid_tmp");
            if(downloadTransactionIdTmp==null) downloadTransactionIdTmp = "";
            downloadResultCodeTmp = extrasIntent.getIntExtra("extradata_download_resultcode_tmp", -1);
            downloadFlagTrialTmp = extrasIntent.getIntExtra("extradata_download_flagtrial_tmp", -1);
            downloadGameDivTmp = extrasIntent.getIntExtra("extradata_download_gamediv_tmp", -1);

            // プロセスLogなど
            Log.d("ExtraDataDownload", "OnCreateStart2");

        }

        // Keeps the screen on for the whole life of this activity, including long downloads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestFeature must come before content is added; setContentView is first called later,
        // in executeDownload.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DebugLog.logDebug("startDownloadService");
        // Binding is skipped when the static service reference already exists from an earlier
        // connection.
        if(downloadService != null) {
            // already bound
        } else {
            DebugLog.logDebug("serviceConnection:OK");
            try {
                Intent intent = new Intent(this, DownloadService.class);
                // BIND_AUTO_CREATE starts the service if needed. onServiceConnected fills the
                // static reference and sets serviceReady, which the onResume thread waits for. If
                // binding throws, the error is only logged and that thread keeps waiting.
                bindService(intent,
                        serviceConnection,
                        BIND_AUTO_CREATE);
            } catch (IllegalArgumentException illegal) {
                DebugLog.logDebug("bindService:NG");
                illegal.printStackTrace();
            }
        }


        // Created once here and read through getNotificationHelper by executeDownload and the
        // completion callbacks.
        notificationHelper = new ActivityLabelResolver(this);
        downloadLayout =
                ((LayoutInflater)this.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.download_gp, null);


        // Yes cancels notification id 2, returns the service to Wi-Fi only and clears
        // downloadFlag, but does not finish the activity. No does nothing.
        this.cancelDownloadDialog = DialogUtils.buildDialog(this,
                getString(R.string.dialog_download),
                getString(R.string.dialog_dl_cancel),
                getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionKind.CancelClick.execute(ExtraDataDownloadActivity.this);
                        setDownloadFlag(ExtraDataDownloadActivity.this,false);
                    }
                },
                getString(R.string.dialog_no),
                new NoOpClickListener());

        // The cancel button on the progress screen only opens the confirmation dialog; cancelling
        // happens in that dialog's yes handler.
        downloadLayout.findViewById(R.id.cancelButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getCancelDownloadDialog(ExtraDataDownloadActivity.this).show();
                    }
                }
        );

        // Views of the progress screen, kept as fields because the trackers and tasks update them
        // later.
        this.titleView = ((TextView) downloadLayout.findViewById(R.id.titleTextView));
        this.etaTextView = ((TextView) downloadLayout.findViewById(R.id.etaTextView));
        this.progressBar = ((ProgressBar) downloadLayout.findViewById(R.id.progressBar));
        // Full-screen confirmation without a storage choice. Its text view is stored so other code
        // can fill in the message.
        confirmNoSdDialog = new Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        confirmNoSdDialog.setContentView(R.layout.confirm_download_nosd_dialog);
        this.noSdDialogText = (TextView) confirmNoSdDialog.findViewById(
                R.id.confirm_download_dialog_text);
        confirmNoSdDialog.findViewById(R.id.confirm_download_dialog_confirm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getConfirmNoSdDialog(ExtraDataDownloadActivity.this).dismiss();
                        ActionKind.DownloadExtra.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });
        confirmNoSdDialog.findViewById(R.id.confirm_download_dialog_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionKind.CancelDownload.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });

        // Confirmation dialog with an inner/external storage pair. The pair acts as a two-button
        // radio group backed by the static externalStorageSelected flag.
        confirmDialog = new Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        confirmDialog.setContentView(R.layout.confirm_download_dialog);

        confirmInnerToggle = (ToggleButton)
                confirmDialog.findViewById(R.id.confirm_download_dialog_inner);
        confirmExternalToggle = (ToggleButton)
                confirmDialog.findViewById(R.id.confirm_download_dialog_external);
        confirmDialogText = (TextView) confirmDialog.findViewById(
                R.id.confirm_download_dialog_text);
        confirmPlaceLayout = (LinearLayout) confirmDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_place_layout);
        sdDelayNotice = (TextView) confirmDialog.findViewById(R.id.sd_delay_notice);

        // ToggleButton flips its own checked state before this listener runs. Clicking the side
        // already selected therefore only re-checks it, while clicking the other side moves the
        // flag and unchecks the partner.
        confirmInnerToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExtraDataDownloadActivity activity = ExtraDataDownloadActivity.this;
                // True means the external side is currently selected, so this click moves the
                // choice to inner.
                if (isExternalStorageSelected()) {
                    ToggleButton externalToggle =
                            ExtraDataDownloadActivity.getConfirmExternalToggle(activity);
                    setExternalStorageSelected(false);
                    externalToggle.setChecked(false);
                    ExtraDataDownloadActivity.getConfirmInnerToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_left_on));
                    ExtraDataDownloadActivity.getConfirmExternalToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_right_off));
                } else {
                    // Inner is already selected, and the button unchecked itself on click, so it
                    // is checked again.
                    ExtraDataDownloadActivity.getConfirmInnerToggle(activity).setChecked(true);
                }
            }
        });

        // Mirror of the inner toggle. The external side can become selected only when its label
        // differs from the dialog_dl_res_place_btn_sd_none text.
        confirmExternalToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExtraDataDownloadActivity activity = ExtraDataDownloadActivity.this;
                // When the label equals the sd_none text, the else branch runs and
                // externalStorageSelected stays false.
                if (!isExternalStorageSelected() && !((Button) v).getText().equals(getString(
                        R.string.dialog_dl_res_place_btn_sd_none))) {
                    ToggleButton innerToggle =
                            ExtraDataDownloadActivity.getConfirmInnerToggle(activity);
                    setExternalStorageSelected(true);
                    innerToggle.setChecked(false);
                    ExtraDataDownloadActivity.getConfirmInnerToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_left_off));
                    ExtraDataDownloadActivity.getConfirmExternalToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_right_on));
                } else {
                    ExtraDataDownloadActivity.getConfirmExternalToggle(activity).setChecked(true);
                }
            }
        });

        // Download button. It clears lightSelected, leaves the inner/external choice as
        // toggled, and starts DownloadExtra.
        confirmDialog.findViewById(R.id.confirm_download_dialog_confirm).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reset because this dialog has no large/small choice, so a value left
                        // from an earlier dialog must not carry over.
                        setLightSelected(false);
                        getConfirmDialog(ExtraDataDownloadActivity.this).dismiss();
                        ActionKind.DownloadExtra.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });
        confirmDialog.findViewById(R.id.confirm_download_dialog_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionKind.CancelDownload.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });

        // Dialog offering two download options without a storage choice: the large button sets
        // lightSelected to false and the small button sets it to true. Cancel and close
        // both cancel, and faq finishes with result 32.
        confirmRes2ptNoSdDialog = new Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        confirmRes2ptNoSdDialog.setContentView(
                R.layout.confirm_download_res2pt_nosd_dialog);
        res2ptNoSdLargeButton = (Button) confirmRes2ptNoSdDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_large);
        res2ptNoSdSmallButton = (Button) confirmRes2ptNoSdDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_small);
        TextView confirmTextView = (TextView) confirmRes2ptNoSdDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_text);

        // Stores the choice before dismissing, so ExtraDataPrepareTask reads the flag already set.
        res2ptNoSdLargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLightSelected(false);
                getConfirmRes2ptNoSdDialog(ExtraDataDownloadActivity.this).dismiss();
                ActionKind.DownloadExtra.execute(
                        ExtraDataDownloadActivity.this);
            }
        });

        // Same as the large button, but with the flag set to true.
        res2ptNoSdSmallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLightSelected(true);
                getConfirmRes2ptNoSdDialog(ExtraDataDownloadActivity.this).dismiss();
                ActionKind.DownloadExtra.execute(
                        ExtraDataDownloadActivity.this);
            }
        });

        // Cancel and close both end through CancelDownload with RESULT_CANCELED.
        confirmRes2ptNoSdDialog.findViewById(R.id.confirm_download_res2pt_dialog_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionKind.CancelDownload.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });
        confirmRes2ptNoSdDialog.findViewById(R.id.confirm_download_res2pt_btn_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionKind.CancelDownload.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });
        // Finishes with result code 32 rather than starting a download.
        confirmRes2ptNoSdDialog.findViewById(R.id.confirm_download_res2pt_dialog_faq)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionKind.ShowFaq.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });


        // Combines both choices: large/small backed by lightSelected and inner/external
        // backed by externalStorageSelected. Its download button keeps both flags exactly as the
        // user left them.
        res2ptDialog = new Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        res2ptDialog.setContentView(R.layout.confirm_download_res2pt_dialog);
        res2ptLargeToggle = (ToggleButton) res2ptDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_large);
        res2ptSmallToggle = (ToggleButton) res2ptDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_small);
        res2ptInnerToggle = (ToggleButton) res2ptDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_inner);
        res2ptExternalToggle = (ToggleButton) res2ptDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_external);
        res2ptDialogText = (TextView) res2ptDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_text);
        res2ptPlaceLayout = (LinearLayout) res2ptDialog.findViewById(
                R.id.confirm_download_res2pt_dialog_place_layout);
        res2ptSdDelayNotice = (TextView) res2ptDialog.findViewById(R.id.sd_delay_notice);

        // Same radio logic as the confirm dialog's pair, applied to lightSelected: a
        // click on the selected side only re-checks it.
        res2ptLargeToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExtraDataDownloadActivity activity = ExtraDataDownloadActivity.this;
                if (isLightSelected()) {
                    ToggleButton smallToggle = ExtraDataDownloadActivity.getRes2ptSmallToggle(activity);
                    setLightSelected(false);
                    smallToggle.setChecked(false);
                    ExtraDataDownloadActivity.getRes2ptLargeToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_left_on));
                    ExtraDataDownloadActivity.getRes2ptSmallToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_right_off));
                } else {
                    ExtraDataDownloadActivity.getRes2ptLargeToggle(activity).setChecked(true);
                }
            }
        });

        // Selecting small sets lightSelected to true and unchecks large. A click while
        // small is already selected just re-checks it.
        res2ptSmallToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExtraDataDownloadActivity activity = ExtraDataDownloadActivity.this;
                if (!isLightSelected()) {
                    ToggleButton largeToggle = ExtraDataDownloadActivity.getRes2ptLargeToggle(activity);
                    setLightSelected(true);
                    largeToggle.setChecked(false);
                    ExtraDataDownloadActivity.getRes2ptLargeToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_left_off));
                    ExtraDataDownloadActivity.getRes2ptSmallToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_right_on));
                } else {
                    ExtraDataDownloadActivity.getRes2ptSmallToggle(activity).setChecked(true);
                }
            }
        });

        // Inner/external pair of this dialog, sharing the static externalStorageSelected flag
        // with the confirm dialog.
        res2ptInnerToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExtraDataDownloadActivity activity = ExtraDataDownloadActivity.this;
                if (isExternalStorageSelected()) {
                    ToggleButton externalToggle =
                            ExtraDataDownloadActivity.getRes2ptExternalToggle(activity);
                    setExternalStorageSelected(false);
                    externalToggle.setChecked(false);
                    ExtraDataDownloadActivity.getRes2ptInnerToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_left_on));
                    ExtraDataDownloadActivity.getRes2ptExternalToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_right_off));
                } else {
                    ExtraDataDownloadActivity.getRes2ptInnerToggle(activity).setChecked(true);
                }
            }
        });

        // As in the confirm dialog, external can be selected only when its label is not the
        // sd_none text.
        res2ptExternalToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExtraDataDownloadActivity activity = ExtraDataDownloadActivity.this;
                if (!isExternalStorageSelected() && !((Button) v).getText().equals(getString(
                        R.string.dialog_dl_res_place_btn_sd_none))) {
                    ToggleButton innerToggle =
                            ExtraDataDownloadActivity.getRes2ptInnerToggle(activity);
                    setExternalStorageSelected(true);
                    innerToggle.setChecked(false);
                    ExtraDataDownloadActivity.getRes2ptInnerToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_left_off));
                    ExtraDataDownloadActivity.getRes2ptExternalToggle(activity).setBackground(ContextCompat.getDrawable(activity, R.drawable.dialog_btn_right_on));
                } else {
                    ExtraDataDownloadActivity.getRes2ptExternalToggle(activity).setChecked(true);
                }
            }
        });

        // Unlike the other download buttons, this one leaves both storage flags as they are.
        res2ptDialog.findViewById(R.id.confirm_download_res2pt_dialog_download)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getRes2ptDialog(ExtraDataDownloadActivity.this).dismiss();
                        ActionKind.DownloadExtra.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });
        res2ptDialog.findViewById(R.id.confirm_download_res2pt_dialog_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionKind.CancelDownload.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });
        res2ptDialog.findViewById(R.id.confirm_download_res2pt_dialog_faq)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionKind.ShowFaq.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });
        // Yes deletes old data through DownloadInfoTask; no finishes with RESULT_CANCELED.
        deleteOldDialog = DialogUtils.buildDialog(this,
                getString(R.string.dialog_download),
                getString(R.string.dialog_dl_delte_old),
                getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionKind.DeleteOld.execute(
                                ExtraDataDownloadActivity.this);
                    }
                },
                getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExtraDataDownloadActivity.this.finishWithResult(RESULT_CANCELED);
                    }
                });
        // The message is null here and is set later by whichever code shows this dialog.
        notDownloadableDialog = DialogUtils.createDialog(this,
                getString(R.string.dialog_download),
                null,
                getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActionKind.NotDownloadable.execute(
                        ExtraDataDownloadActivity.this);
            }
        });
        // Shown by checkNetworkAndDownload on a mobile connection. Yes downloads at once and no
        // finishes cancelled.
        continue3gDialog = DialogUtils.createTitledDialog(this,
                R.string.dialog_download,
                R.string.dialog_3gcontinue,
                R.string.dialog_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionKind.Do3g.execute(
                                ExtraDataDownloadActivity.this);
                    }
                },
                R.string.dialog_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionKind.Cancel3g.execute(
                                ExtraDataDownloadActivity.this);
                    }
                }
        );
        // Ok clears downloadFlag and registers the data through the Complete action.
        completeDialog = DialogUtils.createDialog(this,
                this.getString(R.string.dialog_download),
                null,
                this.getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                            int paramInt) {
                        ActionKind.Complete.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });
        // The message is filled in by handleDownloadError. Yes retries with resuming set to true;
        // no aborts with RESULT_CANCELED.
        networkErrorDialog = DialogUtils.buildDialog(this,
                this.getString(R.string.dialog_error),
                null,
                this.getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionKind.RetryError.execute(
                                ExtraDataDownloadActivity.this);
                    }
                },
                this.getString(R.string.dialog_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionKind.AbortError.execute(
                                ExtraDataDownloadActivity.this);
                    }});
        // Single-button error dialog whose button always aborts. handleDownloadError sets its
        // message to match the failure.
        errorDialog = DialogUtils.createDialog(this,
                getString(R.string.dialog_error),
                null,
                getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActionKind.AbortError.execute(
                        ExtraDataDownloadActivity.this);
            }
        });
        // Shown while downloaded parts are combined. ProgressBarUpdater fixes its maximum at 100
        // and feeds it percentages.
        mergingDialog = new ProgressDialog(this);
        mergingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mergingDialog.setMessage("ファイルを結合中です...");
        mergingDialog.setCancelable(false);

        // Built here so that showLoadingDialog, which acts only on an existing hidden dialog, has
        // something to replace.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);

        // Shown when the service is busy with a different app's data. Yes cancels that download,
        // swaps in the "_tmp" launch values and starts a fresh download; no finishes cancelled.
        this.otherDownloadDialog = DialogUtils.createTitledDialog(this,
                R.string.dialog_download,
                R.string.dialog_downloading_other,
                R.string.dialog_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ActionKind.CancelClick.execute(
                                ExtraDataDownloadActivity.this);
                        setDownloadFlag(ExtraDataDownloadActivity.this,false);

                        // Downloadキャンセルをしたので tmp を適用
                        downloadAppId = downloadAppIdTmp;
                        downloadPackage = downloadPackageTmp;
                        downloadTransactionId = downloadTransactionIdTmp;
                        downloadResultCode = downloadResultCodeTmp;
                        downloadFlagTrial = downloadFlagTrialTmp;
                        downloadGameDiv = downloadGameDivTmp;

                        // resuming is false, so DownloadStateCheckTask treats this as a new
                        // download for the swapped-in app.
                        startDownload(false);
                    }
                },
                R.string.dialog_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(RESULT_CANCELED);
                    }});
        // Ok runs ReselectExtraData, whose body is empty.
        this.reselectDialog = DialogUtils.createDialog(this,
                getString(R.string.dialog_download),
                null,
                getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActionKind.ReselectExtraData.execute(
                        ExtraDataDownloadActivity.this);
            }
        });


        // API 31 and later uses TelephonyCallback on the main executor. Older versions use the
        // PhoneStateListener call-state listener below, whose changes run the empty PhoneCall
        // action only while the service is bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.i("API31", "onCreate: getSystemService");

            // The main executor delivers callbacks on the UI thread.
            final Executor executor = getMainExecutor();
            TelephonyStateCallback mTelephonyCallback = new TelephonyStateCallback();
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).registerTelephonyCallback(executor, mTelephonyCallback);

        } else {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (getDownloadService() != null) {
                        ActionKind.PhoneCall.execute(ExtraDataDownloadActivity.this);
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Used by selectStorageAndDownload when external storage is shared; its button aborts with
        // RESULT_CANCELED.
        this.sdMountedDialog = DialogUtils.createDialog(this,
                getString(R.string.dialog_error),
                null,
                getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                            int paramInt) {
                        ActionKind.AbortError.execute(
                                ExtraDataDownloadActivity.this);
                    }
                });

        // Shown for StorageFullException. Its only button opens the uninstall screen for extra data.
        storageFullDialog = DialogUtils.createDialog(this,
                null,
                null,
                getString(R.string.dialog_storage_full_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        ExtraDataDownloadActivity activity = ExtraDataDownloadActivity.this;

                        ActivityLabelResolver resolver = new ActivityLabelResolver(activity.getApplicationContext());

                        // An explicit component in a fixed package opens the uninstall screen.
                        // Request code 10 is the one onActivityResult matches to set
                        // uninstallResult.
                        intent.setComponent(new ComponentName("net.dalrivik.gp.portal", "net.dalrivik.portal.activity.ExtraDataUninstallActivity"));
                        activity.startActivityForResult(intent, 10);

                    }
                }
        );

        // Created last in onCreate, but still before setupDownload hands the trackers to the
        // service and runs Create.
        this.prefsStore = new PreferenceStore(this, "DownloadActivity");
        this.speedTracker = new DownloadSpeedTracker();
        this.progressUpdater = new ProgressBarUpdater();

        // Marks the downloader as visible; onDestroy writes false to the same key.
        prefsStore.saveBoolean("DOWNLOADER_SHOWING", true);

        Log.d("ExtraDataDownload", "OnCreateEnd");
    }

    /**
     * Callers pass resuming as false from selectStorageAndDownload and otherDownloadDialog, and as
     * true from RetryError.
     */
    final void startDownload(boolean resuming) {
        showLoadingDialog();

        // The handler is reused for the life of the instance, so errors from every run go to the
        // same activity.
        if (errorHandler == null) {
            errorHandler = new DownloadMessageHandler(this);
        }

        // The state check task decides the next step, and its errors come back through
        // errorHandler.
        new ResourceCheckTask(this, resuming).execute();
    }

    /**
     * Returns the second external files directory, a removable volume when one is present, parsed
     * as a Uri from its absolute path. Returns null when there is only one directory.
     */
    public final Uri getSdCardUri() {
        Context context = getApplicationContext();
        File[] files = context.getExternalFilesDirs(null);
        Log.d("getSdPath" , "files.length:"+files.length);

        // A length of 1 means only primary storage exists.
        if(files.length <= 1) return null;

        Uri sdUri = null;
        // getExternalFilesDirs may contain null for a volume that is not available. The resulting
        // exception is caught and null is returned.
        try {
            sdUri = Uri.parse(files[1].getAbsolutePath());
        } catch (Exception e) {
        }
        return sdUri;
    }

    /**
     * While the service is downloading, the primary bar shows completed bytes as a percentage, for
     * example 300 of 1200 gives 25. Otherwise the title and bar are cleared. In both cases the
     * secondary bar and ETA are cleared and progress updates are turned back on.
     */
    final void initUi() {
        if (getDownloadService().isDownloading()) {
            DebugLog.logDebug("initUi not downloading");
            // currentProgress and totalSize come from Create's restore when the activity was
            // recreated mid-download.
            this.progressBar.setProgress((int) (currentProgress * 100.0F / totalSize));
        } else {
            DebugLog.logDebug("initUi downloading");
            titleView.setText("");
            this.progressBar.setProgress(0);
        }
        this.progressBar.setSecondaryProgress(0);
        etaTextView.setText("");
        this.etaTextView.setVisibility(View.GONE);
        // Re-enables the UI updates in DownloadSpeedTracker.onProgress.
        this.speedTracker.offProgress = false;
    }

    /**
     * Stamps a new start time, which makes any older run stop at its next checkpoint. It then runs
     * runFinishTask(0), which blocks until the uninstall task clears resultPending or 60 seconds
     * pass, and starts the download task.
     */
    final synchronized void executeDownload() {
        currentDlStartTime = System.currentTimeMillis();

        // Called on the calling thread before the task is created, so the finish step for code 0
        // completes or times out first.
        runFinishTask(0);
        DebugLog.logDebug("current_dl_start_time:" + currentDlStartTime);

            // The task downloads every unfinished item, unzips it and reports progress. Its return
            // value is a Runnable for the UI, or null when the run was superseded or ended
            // normally.
            new DownloadProgressCallback() {

            private long dl_start_time = 0;

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread: shows the progress screen, hides the spinner, sets
                // downloadFlag and captures the stamp this run will compare against.
                setContentView(getDownloadLayout(ExtraDataDownloadActivity.this));
                dismissLoadingDialog(ExtraDataDownloadActivity.this);
                setDownloadFlag(ExtraDataDownloadActivity.this,true);
                dl_start_time = currentDlStartTime;
                DebugLog.logDebug("dl_start_time:" + dl_start_time);
            }


            @Override
            protected Runnable doInBackground(Void[] paramArrayOfVoid) {
                DebugLog.logDebug("dl_start_time:" + dl_start_time);
                try {
                    // Loads the item list and gives the service the target path and package before
                    // any download begins.
                    ArrayList<DownloadItem> manifest = ExtraDataDownloadActivity.getDownloadService().getParts(getAppIdText());
                    ExtraDataDownloadActivity.getDownloadService().setDownloadingAppId(getAppIdText());
                    ExtraDataDownloadActivity.getDownloadService().setPackageName(getIntentPackage(ExtraDataDownloadActivity.this));
                    String actLabel = getNotificationHelper(ExtraDataDownloadActivity.this).getActivityLabel(getIntentPackage(ExtraDataDownloadActivity.this));

                    // First checkpoint: if a newer executeDownload has started, this run quits
                    // before touching any counters.
                    if(currentDlStartTime != dl_start_time) {
                        return null;
                    }


                    StringBuilder builder = new StringBuilder();
                    for(DownloadItem item : manifest) {
                        builder.append(item.isCompleted()+",");
                    }

                    String notifyPackage = getIntentPackage(ExtraDataDownloadActivity.this);
                    String.format(ExtraDataDownloadActivity.this.getString(R.string.notify_downloading), actLabel);
                    new ActivityLabelResolver(ExtraDataDownloadActivity.this).getActivityLabel(notifyPackage);
                    // Allows mobile data during this run; CancelClick switches back to Wi-Fi only.
                    ExtraDataDownloadActivity.getDownloadService().setCancelled(false);

                    // First pass over the items totals their sizes. Example: items of 100 (done),
                    // 300 and 600 give totalSize 1000 and currentProgress 100.
                    long totalSize = 0L;
                    long currentSize = 0L;
                    ExtraDataDownloadActivity.setTotalSize(ExtraDataDownloadActivity.this,0L);
                    currentProgress = 0L;


                    Iterator<DownloadItem> sizeIt = manifest.iterator();
                    while(sizeIt.hasNext()) {

                        DownloadItem item = sizeIt.next();
                        totalSize += item.getSize();
                        if(item.isCompleted() == true ) {
                            currentSize += item.getSize();
                            Log.d("" , "current="+currentSize);
                        }
                        Log.d("" , "size="+item.getSize() + "comp="+item.isCompleted() + "total="+totalSize);
                    }
                    ExtraDataDownloadActivity.setTotalSize(ExtraDataDownloadActivity.this,totalSize);
                    currentProgress = currentSize;

                    // Resets the speed average for this run, so figures Create restored from an
                    // earlier run do not mix in.
                    speedTracker.averageSpeed = 0.0F;
                    speedTracker.speedCount = 0;

                    // Marked as downloading before the first progress update, so a Destroy in
                    // between saves the counters.
                    downloadService.setDownloading(true);
                    showDownloadStatus(ExtraDataDownloadActivity.this);
                    // Taken right before the first item, so the first speed sample measures from
                    // the start of the download.
                    speedTracker.previousTime = System.currentTimeMillis();
                    publishProgress(new UpdateProgressRunnable(this));
                    // Second pass downloads item by item, checking the stamp before each item and
                    // the service's stop signal after each one.
                    Iterator<DownloadItem> it = manifest.iterator();
                    while(it.hasNext()) {

                        // Continuing the example, before the 300-unit item secondProgressMax is
                        // 100; below it rises to 400, the end of that item.
                        speedTracker.secondaryCount = 0;
                        secondProgressMax = currentProgress;
                        DebugLog.logDebug("current_dl_start_time:" + currentDlStartTime + ",dl_start_time:" + dl_start_time);



                        // Checkpoint before each item, so a superseded run stops between items
                        // rather than in the middle of one.
                        if(currentDlStartTime != dl_start_time) {
                            return null;
                        }

                        DownloadItem item = it.next();
                        // Items already marked completed are skipped and only trigger a progress
                        // update.
                        if(item.isCompleted() == false) {
                            int error_count = 0;

                            ExtraDataManager mngr = new ExtraDataManager(ExtraDataDownloadActivity.this);
                            ResourceStore storage = new ResourceStore(ExtraDataDownloadActivity.this);
                            // If the manager already holds the item locally, it is marked
                            // completed in the store and on the item without any network access.
                            // In both cases currentProgress grows by the item size.
                            if(mngr.hasItem(getAppIdText(),item) == false) {
                                secondProgressMax += item.getSize();
                                // Download and unzip are retried together. error_count is checked
                                // before it is incremented, so attempts run with counts 0, 1, 2, 3
                                // and 4, and the fifth failure is rethrown.
                                for(;;) {
                                    try {
                                        ExtraDataDownloadActivity.getDownloadService().downloadPart(getAppIdText(), item);
                                        DebugLog.logDebug("download end:" + item.getFileName());
                                        ExtraDataDownloadActivity.getDownloadService().extractPart(getAppIdText(),item);
                                        DebugLog.logDebug("unzip end:" + item.getFileName());
                                        break;
                                    } catch (WriteFailedException writeError) {
                                        DebugLog.logDebug("" + writeError);
                                        if(error_count > 3) {
                                            DebugLog.logDebug("error_count:" + error_count);
                                            throw new WriteFailedException(writeError.getMessage(),writeError);
                                        }
                                        error_count++;
                                    } catch (IllegalStateException illegal) {
                                        DebugLog.logDebug("" + illegal);
                                        if(error_count > 3) {
                                            DebugLog.logDebug("error_count:" + error_count);
                                            throw new IllegalStateException(illegal.getMessage(),illegal);
                                        }
                                        error_count++;
                                    } catch (FileNotFoundException notFound) {
                                        DebugLog.logDebug("" + notFound);
                                        if(error_count > 3) {
                                            DebugLog.logDebug("error_count:" + error_count);
                                            throw new WriteFailedException(notFound.getMessage(),notFound);
                                        }
                                        error_count++;
                                    } catch (IOException e) {
                                        DebugLog.logDebug("" + e);
                                        if(error_count > 3) {
                                            DebugLog.logDebug("error_count:" + error_count);
                                            if(AppConfig.logLevel != 0){
                                                Log.d("777portal",  DebugLog.formatMessage(""),  e);
                                            }
                                            throw e;
                                        }
                                        error_count++;
                                    }
                                }
                            } else {
                                storage.markCompleted(item);
                                item.complete();
                            }
                            // Counted after the item either downloaded or was found locally; the
                            // next item's secondProgressMax starts from this value.
                            currentProgress += item.getSize();
                        }
                        // A service reporting isInitialized stops the run: downloading is cleared
                        // and CancelDownloadCallback is returned in place of the completion steps.
                        if(ExtraDataDownloadActivity.getDownloadService().isCancelled()) {
                            ExtraDataDownloadActivity.getDownloadService().setDownloading(false);
                            return new ClearInputRunnable(this);
                        }
                        // Updates the primary bar after each item.
                        publishProgress(new UpdateDownloadProgressRunnable(this));
                    }
                    // The completion phase runs only if the loop ended without the stop signal and
                    // the service still reports downloading. It shows the merge progress, removes
                    // and unpacks the resource, then announces completion.
                    if(ExtraDataDownloadActivity.getDownloadService().isCancelled() == false && ExtraDataDownloadActivity.getDownloadService().isDownloading()) {
                        publishProgress(new ShowConcatProgressRunnable(this,manifest));

                        if(currentDlStartTime != dl_start_time) {
                            return null;
                        }

                        // The order of steps is removeResource, then dismiss the merge progress,
                        // cancelTask, and finally unpackResource with the package name.
                        ExtraDataDownloadActivity.getDownloadService().joinParts(getAppIdText());
                        publishProgress(new DismissMergingRunnable(this));
                        ExtraDataDownloadActivity.getDownloadService().markCompleted(getAppIdText());
                        ExtraDataDownloadActivity.getDownloadService().reportVersion(getAppIdText(),getIntentPackage(ExtraDataDownloadActivity.this));

                        // Cleared before the completion message, so finishWithResult reports false
                        // even if the activity ends from here.
                        setDownloadFlag(ExtraDataDownloadActivity.this,false);

                        String title = getDownloadService().getTitle(getAppIdText());
                        String messageFormat = ExtraDataDownloadActivity.this.getString(R.string.dialog_dl_complete);
                        String msg = String.format(messageFormat, title);

                        // A finishing activity gets only a toast. Otherwise the dialog appears
                        // while the service is not paused, and a toast-style message is shown
                        // while it is paused.
                        if(ExtraDataDownloadActivity.this.isFinishing() == false) {
                            publishProgress(new ProgressMessageRunnable(this,msg));
                            if(ExtraDataDownloadActivity.getDownloadService().isPaused() == false) {
                                publishProgress(new ShowDialogRunnable(this));
                            } else {
                                // paused: show a toast instead of the dialog
                                publishProgress(new ToastMessageTask(this,msg));
                            }
                        } else {
                            publishProgress(new ToastRunnable(this,msg));
                        }

                        // Downloading is cleared and notification id 2 is removed only after all
                        // completion messages are queued.
                        ExtraDataDownloadActivity.getDownloadService().setDownloading(false);
                        NotificationManager manager =
                                (NotificationManager) ExtraDataDownloadActivity.this.getSystemService(
                                        NOTIFICATION_SERVICE);
                        manager.cancel(2);
                    }
                } catch (IllegalStateException e) {
                    // Exceptions become UI Runnables by type: IllegalStateException, then
                    // IOException (including the rethrown WriteFailedException), then anything else.
                    return new ReportIllegalStateRunnable(this, e);


                } catch (IOException e) {
                    // This also covers retry-exhausted items, which are rethrown as they failed so
                    // that handleDownloadError can tell network, data and storage failures apart.
                    return new ReportDownloadFailureRunnable(this, e);
                } catch (Exception exception) {
                    return new ReportExceptionRunnable(this, exception);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Runnable result) {
                super.onPostExecute(result);
                // Code 1 unless both conditions below hold.
                int finishCode = 1;
                // Example: a bar at 99 gives code 1 even when the resource is ready, because both
                // conditions are required for code 2.
                int currentValue = ExtraDataDownloadActivity.getProgressBar(ExtraDataDownloadActivity.this).getProgress();
                // 両方満たすことを条件とする
                if (currentValue == 100 && ExtraDataDownloadActivity.getDownloadService().isResourceReady(getAppIdText())) {
                    finishCode = 2;
                }
                // The result is reported on the UI thread, just as at the start of
                // executeDownload.
                ExtraDataDownloadActivity.runFinishTask(finishCode);
            }
            }.execute();

    }

    /**
     * Called from the download thread, so the title update is posted to the UI thread.
     */
    static void showDownloadStatus(ExtraDataDownloadActivity activity) {
        String title = getDownloadService().getTitleOrDefault(getAppIdText());
        activity.runOnUiThread(new SetDownloadTitleRunnable(activity, title));

    }

    /**
     * Called when the activity is about to be paused
     * (partially or completely hidden).
     */
    @Override
    public final void onPause() {
        // Marks the service paused, which makes error handling and completion use toasts instead
        // of dialogs. It dismisses only the first visible dialog in the list below and remembers
        // it for setupDownload.
        super.onPause();

        // This branch only ever writes null back, so in practice only the else branch pauses the
        // service.
        DownloadService service = downloadService;
        if (service == null) {
            downloadService = service;
            if (service != null) {
                service.setPaused(true);
            }
        } else {
            service.setPaused(true);
        }
        // Cleared first, so a pause with no dialog open leaves nothing to re-show.
        pendingDialog = null;
        // otherDownloadDialog, sdMountedDialog and the two progress dialogs are not in this list,
        // so they are neither dismissed nor re-shown here.
        List<Dialog> dialogs = Arrays.asList(new Dialog[]{
            this.confirmNoSdDialog,
            this.confirmDialog,
            this.confirmRes2ptNoSdDialog,
            this.res2ptDialog,
            this.notDownloadableDialog,
            this.continue3gDialog,
            this.reselectDialog,
            this.deleteOldDialog,
            this.cancelDownloadDialog,
            this.networkErrorDialog,
            this.errorDialog,
            this.completeDialog,
            this.storageFullDialog
        });

        // Stops at the first visible dialog, so if two are open only the earlier one in the list
        // is remembered.
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                pendingDialog = dialog;
                dialog.dismiss();
                break;
            }
        }

        // Both actions have empty bodies; running them only refreshes the shared activity
        // reference.
        if (getDownloadService() == null) {
            ActionKind.TaskKill.execute(this);
        } else {
            ActionKind.Background.execute(this);
        }
    }

    /**
     * Called when the activity is going into the foreground.
     */
    @Override
    public final void onResume() {
        // Recorded before super.onResume, so dialogs shown during resume are compared against the
        // current task.
        this.ownerTaskId = getTaskId();
        super.onResume();
        // Initialized on every resume because ExternalStorageSelect and onActivityResult rely on
        // it.
        snwExternalStorageManager.initialize(this);
        // Padding depends on the full-scale setting read through PreferenceRouter.
        ContentPaddingHelper.applyPadding(new PreferenceRouter(this).isFullScale(), this, null);
        this.resuming = false;

        // wait for the service binding, then check permissions on the UI thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Loops without pausing until the service connection sets serviceReady, then posts
                // checkPermissions to the UI thread once and exits. Permissions are therefore
                // checked only after the service is bound.
                while (true) {
                    if (isServiceReady()) {
                        Runnable updateUi = new Runnable() {

                            @Override
                            public void run() {
                                checkPermissions();
                            }
                        };
                        ExtraDataDownloadActivity.this.runOnUiThread(updateUi);
                        break;
                    }
                }
            }
        }).start();;

    }

    /**
     * Called when the activity is finishing or being destroyed by the system.
     */
    @Override
    public final void onDestroy() {
        // Clears the visible marker, saves progress through Destroy when the service is bound, and
        // dismisses the spinner.
        super.onDestroy();

        DebugLog.logDebug("onDestroy");
        // Written even when the instance is only being recreated, for example after a
        // configuration change.
        prefsStore.saveBoolean("DOWNLOADER_SHOWING", false);

        // Destroy saves counters only if the service still reports downloading.
        if (getDownloadService() != null) {
            ActionKind.Destroy.execute(this);
        } else {
            ActionKind.TaskKill.execute(this);
        }

        // Leaving by any way other than the back key returns the service to Wi-Fi only. After the
        // back key, the current setting is kept.
        if (backPressed == false && downloadService != null) {
            downloadService.setCancelled(true);
        }
        // Nulling the field makes later showLoadingDialog and dismissLoadingDialog calls do
        // nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Logs the state trail and registers the downloaded data through ExtraDataRegisterTask with an
     * empty callback.
     */
    final void startCompletionCheck() {
        DebugLog.logDebug("_dPath=" + getStateLog(this));
        DownloadCallback callback = new DownloadHandlerHolder();
        new DownloadStateCheckTask(this, callback).execute();
    }

    /**
     * Returns every launch extra, including values swapped in from the "_tmp" set, with the given
     * result code. Only createPermissionDialog's cancel button finishes without extras.
     */
    public final void finishWithResult(int resultcode) {
        Intent intent = new Intent();
        intent.putExtra("extradata_download_flag", downloadFlag);
        intent.putExtra("extradata_download_appid", downloadAppId);
        intent.putExtra("extradata_download_package", downloadPackage);
        intent.putExtra("extradata_download_gametransactionid", downloadTransactionId);
        intent.putExtra("extradata_download_resultcode", downloadResultCode);
        intent.putExtra("extradata_download_flagtrial", downloadFlagTrial);
        intent.putExtra("extradata_download_gamediv", downloadGameDiv);

        intent.putExtra("extradata_download_appid_tmp", downloadAppIdTmp);
        intent.putExtra("extradata_download_package_tmp", downloadPackageTmp);
        intent.putExtra("extradata_download_gametransactionid_tmp", downloadTransactionIdTmp);
        intent.putExtra("extradata_download_resultcode_tmp", downloadResultCodeTmp);
        intent.putExtra("extradata_download_flagtrial_tmp", downloadFlagTrialTmp);
        intent.putExtra("extradata_download_gamediv_tmp", downloadGameDivTmp);

        // The result is set before finish, so the caller receives it.
        setResult(resultcode, intent);
        this.finish();
    }

    /**
     * Set on release of the back key and read only by onDestroy.
     */
    private boolean backPressed = false;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {

        // Only the release of the key is recorded, and every event still goes through normal
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                backPressed = true;

            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Static with a weak reference, so queued messages do not keep the activity alive. message.obj
     * must hold a Throwable.
     */
    private static final class DownloadMessageHandler extends Handler {

        public DownloadMessageHandler(ExtraDataDownloadActivity activity) {
            this.activityRef = new WeakReference<ExtraDataDownloadActivity>(activity);
        }

        @Override
        public final void handleMessage(final Message message) {
            // Throwable types other than IllegalStateException, JSONException and IOException are
            // ignored, except that the spinner is still dismissed.
            Throwable e = (Throwable) message.obj;
            ExtraDataDownloadActivity activity = this.activityRef.get();

            // An IllegalStateException is unwrapped to its cause when it has one, so the wrapped
            // type decides the dialog.
            if (e instanceof IllegalStateException) {
                DebugLog.writeToFile(" download illeagal5 ");
                if (e.getCause() != null) {
                    e = e.getCause();
                }
                activity.handleDownloadError(e);
            } else if ((e instanceof JSONException) || (e instanceof IOException)) {
                activity.handleDownloadError(e);
            }
            // Runs for every message, so the spinner closes whatever the error type.
            ExtraDataDownloadActivity.dismissLoadingDialog(activity);
            return;
        }
        private WeakReference<ExtraDataDownloadActivity> activityRef;
    }

    /**
     * Maps an error type to a UI response; the instanceof checks run in the order written, so a
     * type matching several takes the first branch. Paused cases show a toast, cancel and finish
     * instead of showing a dialog.
     */
    final synchronized void handleDownloadError(Throwable e) {
        String errorMessage = null;

        // Closes the cancel confirmation so it does not stay on top of the error.
        if (this.cancelDownloadDialog.isShowing()) {
            this.cancelDownloadDialog.dismiss();
        }
        // Network failures get the retry dialog, shown only while not paused. This branch does not
        // set pendingDialog.
        if (e instanceof NetworkIoException) {
            DebugLog.logErrorWithThrowable("netWorkError ! 理由はわからない2",e);

            this.networkErrorDialog.setMessage(getString(R.string.dialog_network_error));

            if (getDownloadService().isPaused() == false) {
                this.networkErrorDialog.show();
            }
        } else {
            // Corrupt data: the error dialog while active; while paused, a failure toast with the
            // resource directory, then cancel and finish.
            if (e instanceof DownloadException) {
                // ダウンロードデータ破損
                errorMessage = getString(R.string.dialog_dl_data_broken);

                DebugLog.logErrorWithThrowable(errorMessage,e);
                this.errorDialog.setMessage(errorMessage);
                if (getDownloadService().isPaused() == false) {
                    this.errorDialog.show();
                } else {
                    String title = getDownloadService().getTitle(getAppIdText());
                    String suffix = String.format(getString(R.string.dialog_dl_failure),title);
                    Toast.makeText(this, suffix, Toast.LENGTH_SHORT).show();
                    ActionKind.CancelClick.execute(
                            this);
                    setDownloadFlag(this,false);
                    finishWithResult(RESULT_CANCELED);
                }
            } else if (e instanceof WriteFailedException) {
                // Write failures, including downloads that ran out of retries, take the same
                // active or paused split as corrupt data.
                errorMessage = getString(R.string.dialog_dl_write_fail);
                DebugLog.logErrorWithThrowable(errorMessage,e);
                this.errorDialog.setMessage(errorMessage);
                if (getDownloadService().isPaused() == false) {
                    this.errorDialog.show();
                } else {
                    String title = getDownloadService().getTitle(getAppIdText());
                    String suffix = String.format(getString(R.string.dialog_dl_failure),title);
                    Toast.makeText(this, suffix, Toast.LENGTH_SHORT).show();
                    ActionKind.CancelClick.execute(
                            this);
                    setDownloadFlag(this,false);
                    finishWithResult(RESULT_CANCELED);
                }
            } else if (e instanceof StorageFullException) {


                // The storage-full dialog appears even while paused and is remembered, so
                // setupDownload re-shows it and stops before authenticating.
                String neededSizeMb = getDownloadService().getNeededSizeMb(getAppIdText());

                String storageFullMessage = String.format(getString(R.string.dialog_storage_full),""+neededSizeMb);
                this.storageFullDialog.setMessage(storageFullMessage);

                this.storageFullDialog.show();
                pendingDialog = this.storageFullDialog;
                return;
            } else if(e instanceof JsonFetchException) {
                // Common data errors always show the dialog, paused or not, and keep it pending.
                errorMessage = getString(R.string.dialog_common_data_error);
                this.errorDialog.setMessage(errorMessage);
                this.errorDialog.show();
                pendingDialog = this.errorDialog;
                return;
            } else {
                // Zip corruption gets its own message; any other IOException finishes silently
                // with no result set; anything else gets the generic message.
                if (e instanceof java.util.zip.ZipException) {
                    // ダウンロードデータzip破損
                    errorMessage = getString(R.string.dialog_dl_data_zip_broken);
                } else if (e instanceof IOException) {
                    // finish is called directly, so the caller receives no result extras.
                    finish();
                    return;
                } else {
                    // 予期しないエラーが発生しました
                    errorMessage = getString(R.string.dialog_error_occured);
                }

                DebugLog.logErrorWithThrowable(errorMessage,e);
                this.errorDialog.setMessage(errorMessage);
                // Same active or paused split as the corrupt-data branch.
                if (getDownloadService().isPaused() == false) {
                    this.errorDialog.show();
                } else {
                    String title = getDownloadService().getTitle(getAppIdText());
                    String suffix = String.format(getString(R.string.dialog_dl_failure),title);
                    Toast.makeText(this, suffix, Toast.LENGTH_SHORT).show();
                    ActionKind.CancelClick.execute(
                            this);
                    setDownloadFlag(this,false);
                    finishWithResult(RESULT_CANCELED);
                }
            }
            // Also runs after the paused branches have already finished the activity.
            pendingDialog = this.errorDialog;
        }
    }
    /**
     * Toggles of the res2pt dialog, read by the static getters below.
     */
    private ToggleButton res2ptLargeToggle;
    private ToggleButton res2ptSmallToggle;
    private ToggleButton res2ptInnerToggle;
    private ToggleButton res2ptExternalToggle;
    private TextView res2ptDialogText;
    /**
     * Built once in onCreate and reused. onPause re-shows those in its list after a pause.
     */
    private AlertDialog deleteOldDialog;
    private AlertDialog notDownloadableDialog;
    private AlertDialog continue3gDialog;
    private AlertDialog completeDialog;
    private AlertDialog networkErrorDialog;
    private AlertDialog errorDialog;
    private AlertDialog reselectDialog;
    private AlertDialog otherDownloadDialog;
    private AlertDialog sdMountedDialog;
    /**
     * Horizontal progress dialog for merging, driven by ProgressBarUpdater.
     */
    private ProgressDialog mergingDialog;
    private ProgressDialog loadingDialog;
    /**
     * Set to TRUE when the uninstall screen returns on request code 10, whatever its result code.
     */
    private Boolean uninstallResult = Boolean.FALSE;
    /**
     * Built in initBuildVariables from the server root and read through getDownloadLogPath.
     */
    private static String downloadLogPath;
    /**
     * Set by runFinishTask and cleared through clearResultPending; runFinishTask's wait loop exits
     * when it becomes false.
     */
    private static volatile boolean resultPending;
    private static String downloadLogResult;

    /**
     * Holds a relative path until initBuildVariables prefixes the server root.
     */
    private static String authPath =
            "/gameapp/gpPlayAuth";
    /**
     * Set in setupDownload from the "app_id" extra. It stays null until then, so code that uses it
     * must run after setup.
     */
    private static String appIdText;
    /**
     * From the "extra_member_id" extra; may be null when the extra is absent.
     */
    private static String memberId;
    /**
     * Static, so every instance shares the bound service, and onCreate skips binding when it is
     * already set.
     */
    private static DownloadService downloadService;
    /**
     * The full list is requested on every API level, but only the checks in checkPermissions
     * decide whether a request is made.
     */
    private static String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO"};
    /**
     * Static, so the automatic first request happens once per process, not once per instance.
     */
    private static boolean firstPermissionRequest = true;
    /**
     * Static connection shared by all instances. The binder is cast to
     * DownloadService.LocalBinder, so the service must run in the same process.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        // The service is stored before readiness is marked, so the onResume thread never sees
        // ready with a null service from this path.
        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            ExtraDataDownloadActivity.setDownloadService(((DownloadService.LocalBinder) paramAnonymousIBinder).getService());
            ExtraDataDownloadActivity.markServiceReady();
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            // Clears the service but leaves serviceReady true.
            ExtraDataDownloadActivity.setDownloadService(null);
        }
    };

    /**
     * Refuses while storage is shared. The SD path is taken only when showAlternate is true, the
     * manager reports external storage enabled and the saved sd_card_flag is true. Otherwise it
     * records writability and count, then joins a running download for this app, asks about
     * another app's download, or starts a new one.
     */
    final void selectStorageAndDownload(boolean showAlternate) {

        boolean sdFlag = false;
        // Mode 0 is MODE_PRIVATE; the flag defaults to false when it was never saved.
        sdFlag = getSharedPreferences("sd_status_pref", 0)
                .getBoolean("sd_card_flag", false);

        String stateFlag = Environment.getExternalStorageState(); //外部Stateを取得

        // MEDIA_SHARED means the card is exposed to a computer over USB, so the user is told to
        // release it and nothing else runs.
        if (stateFlag.equals(Environment.MEDIA_SHARED)) {
            this.sdMountedDialog.setMessage(this.getString(R.string.dialog_sdcard_moutedPC));
            this.sdMountedDialog.show();
            return;
        }

        if (showAlternate == false || snwExternalStorageManager.isExternalStorageEnabled() == false
                || !sdFlag)
        {
            // SDカードは利用しない
            this.metaDataStored = downloadService.hasMetaData(getAppIdText());
            // Values computed here are what buildConfirmMessage and buildRes2ptMessage send later.
            this.dbColumnCount = downloadService.getColumnCount();

            // A running download for the same app is joined by re-running executeDownload, which
            // stamps a new start time so the previous run stops.
            if (downloadService.isDownloading()) {
                String downloadingAppId = downloadService.getDownloadingAppId();

                // Matches because executeDownload sets the service's download path to this same
                // app id text.
                if (getAppIdText().equals(downloadingAppId)) {
                    executeDownload();
                } else {
                    // The message names the title of the app that is currently downloading,
                    // not this one.
                    String title = downloadService.getTitle(downloadingAppId);
                    String messageFormat = this.getString(R.string.dialog_downloading_other_app);
                    String msg = String.format(messageFormat, title);
                    this.otherDownloadDialog.setMessage(msg);
                    this.otherDownloadDialog.show();
                }
            } else {
                // No download is running, so the state check starts without resuming.
                startDownload(false);
            }
        } else {
            // Hands over to ExternalStorageSelect, which comes back here with showAlternate false.
            ActionKind.ExternalStorageSelect.execute(this);
        }
    }

    /**
     * On API 23 and later, a missing write permission either triggers a request or opens the
     * settings dialog. After the permission screen returns, the next onResume runs this check
     * again. When nothing is missing, setupDownload runs.
     */
    public final void checkPermissions() {
        int sdkInt = Build.VERSION.SDK_INT;
        // 0 is PERMISSION_GRANTED, so any other value means write access is missing.
        if (sdkInt >= 23 && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            String[] permissions = storagePermissions;
            // Below API 33 the request is made on the first attempt or when
            // shouldShowRequestPermissionRationale returns true; otherwise the settings dialog is
            // shown.
            if (sdkInt < 33) {
                if ((sdkInt >= 23 ? ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) : false) || firstPermissionRequest) {
                    firstPermissionRequest = false;
                    ActivityCompat.requestPermissions(this, permissions, 1);
                    return;
                }
                createPermissionDialog().show();
                return;
            }
            // On API 33 and later, the three media permissions decide whether to request or show
            // the settings dialog.
            if (checkSelfPermission("android.permission.READ_MEDIA_AUDIO") != 0
                    || checkSelfPermission("android.permission.READ_MEDIA_IMAGES") != 0
                    || checkSelfPermission("android.permission.READ_MEDIA_VIDEO") != 0) {
                if (firstPermissionRequest) {
                    firstPermissionRequest = false;
                    ActivityCompat.requestPermissions(this, permissions, 1);
                    return;
                }
                createPermissionDialog().show();
                return;
            }
        }
        // Reached when access is granted, or on API levels below 23.
        setupDownload();
    }

    /**
     * The settings button opens the general application settings screen. Cancel finishes with
     * result code -2 through setResult, so no launch extras are returned.
     */
    private AlertDialog createPermissionDialog() {
        return DialogUtils.createDialogWithNegative(this, getString(R.string.app_name),
                getString(R.string.dialog_permission_storage),
                getString(R.string.dialog_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_SETTINGS");
                ExtraDataDownloadActivity.this.startActivity(intent);
            }
        }, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExtraDataDownloadActivity activity = ExtraDataDownloadActivity.this;
                activity.setResult(-2);
                activity.finish();
            }
        });
    }

    /**
     * Requires the bound service: it allows mobile data, restores saved progress, registers both
     * listeners, unpauses and reads the required extras. It then re-shows any pending dialog and
     * authenticates, except after a storage-full error.
     */
    public final void setupDownload() {
        DownloadService service = downloadService;
        if (service == null) {
            Toast.makeText(this, "No Download Service", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Mobile data is allowed from here on; CancelClick and onDestroy switch back to Wi-Fi
            // only.
            service.setCancelled(false);
            // Restores the counters before the listeners are attached, so the first callback
            // continues from the saved values.
            ActionKind.Create.execute(this);
            downloadService.setDownloadProgressListener(speedTracker);
            downloadService.setJoinProgressListener(progressUpdater);
            downloadService.setPaused(false);
            // The int extra is turned into text, so a missing extra becomes "-1"; Integer.toString
            // never returns null, so only the "-1" test can match.
            String appId = Integer.toString(getIntent().getIntExtra("app_id", -1));
            if (appId == null || appId.equals("-1")) {
                throw new IllegalStateException("appid is not specified in Intent.");
            }
            appIdText = appId;
            String intentPackageName = getIntent().getStringExtra("package_name");
            if (intentPackageName == null || intentPackageName.length() == 0) {
                throw new IllegalStateException("packageName is not specified in Intent.");
            }
            packageName = intentPackageName;
            // Read from the launch intent; may be null if the caller did not send it.
            memberId = getIntent().getStringExtra("extra_member_id");
            // A pending dialog from onPause or handleDownloadError is shown again here, after the
            // service is ready.
            Dialog pending = this.pendingDialog;
            if (pending != null) {
                pending.show();
                // Compared before the field is cleared. A re-shown storage-full dialog stops setup
                // there, while other re-shown dialogs still continue to Auth.
                boolean isStorageFull = this.pendingDialog.equals(storageFullDialog);
                this.pendingDialog = null;
                if (isStorageFull) {
                    return;
                }
            }
            // Authentication starts only after the app id, package name and member id are all set.
            ActionKind.Auth.execute(this);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The external storage manager handles the result first; when it takes it, selection runs
        // again on the internal storage branch.
        if (snwExternalStorageManager.onActivityResult(requestCode, resultCode, intent)) {
            selectStorageAndDownload(false);
        } else if (requestCode == 10) {
            // Request code 10 comes from storageFullDialog's button.
            uninstallResult = Boolean.TRUE;
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void finish() {
        super.finish();
    }

    /**
     * Progress listener for merging the parts. setMaxProgress stores the raw maximum, and
     * onProgress turns raw progress into a 0–100 value for the merging dialog.
     */
    public final class ProgressBarUpdater implements RecoverySystem.ProgressListener {
        /**
         * Raw maximum set by setMaxProgress. It stays 0 until that is called.
         */
        private int maxValue;

        /**
         * The dialog's maximum is always 100 because onProgress already converts to a percentage.
         */
        public final void setMaxProgress(int value) {
            this.maxValue = value;
            getMergingDialog(ExtraDataDownloadActivity.this).setMax(100);
        }

        /**
         * Example: maxValue 400 and progress 100 give 25. A maxValue of 0 gives Infinity, capped
         * to 100, or NaN for progress 0, which the int cast turns into 0.
         */
        @Override
        public final void onProgress(final int progress) {
            Runnable code = new Runnable() {

                @Override
                public void run() {
                    // Posted to the UI thread because the dialog is a view and may only be touched
                    // there.
                    getMergingDialog(ExtraDataDownloadActivity.this).setProgress((int) Math
                            .floor(
                                    Math.min(
                                            progress * 100.0F
                                                    / getProgressValue(),
                                            100.0F)));
                }
            };
            ExtraDataDownloadActivity.this.runOnUiThread(code);
        }

        private int getProgressValue() {
            return this.maxValue;
        }
    }

    /**
     * Read by other classes after the uninstall screen returns.
     */
    static Boolean getUninstallResult(ExtraDataDownloadActivity activity) {
        return activity.uninstallResult;
    }

    /**
     * Builds the server URLs for the download log and authentication from ServerConfig.baseUrl;
     * they must be set before tasks read them.
     */
    @Override
    protected final void initBuildVariables() {
        super.initBuildVariables();
        // The log path stays null until this hook has run.
        downloadLogPath = ServerConfig.baseUrl
                + "/downloader/downloadLog";
        authPath = ServerConfig.baseUrl
                + "/gameapp/gpPlayAuth";
        String webRoot = ServerConfig.webRoot;


    }

    /**
     * Clears the previous result, marks a result as pending, starts ExtraDataUninstallTask with
     * the code, and blocks the calling thread until clearResultPending is called or 60 seconds
     * pass.
     */
    public static void runFinishTask(int finishCode) {
        downloadLogResult = null;
        resultPending = true;

        new PostOutputLogTask(finishCode).execute();
        // 60000 ms is the longest the caller waits, even if the task never clears the flag.
        long sleepTime = 60000L;
        long currentTime = System.currentTimeMillis();
        // The loop does not sleep; it re-reads resultPending and the clock until one of the two
        // ends it.
        while (resultPending && (System.currentTimeMillis() - currentTime)
                < sleepTime) {
            // wait until the task finishes or the timeout passes
        }
    }

    /**
     * The package from the "package_name" extra, null before setupDownload runs.
     */
    /** After the figure data could not be had, the error dialog that ends the screen. */
    static void resetState(ExtraDataDownloadActivity activity) {
        showErrorDialog(activity);
    }

    /** Checks the network, storage and space again, then downloads. */
    final void prepareDownload() {
        ActionKind.DoDownload.execute(this);
    }

    static String getIntentPackage(ExtraDataDownloadActivity activity) {
        return activity.packageName;
    }

    static ProgressBarUpdater getProgressBarDialog(ExtraDataDownloadActivity activity) {
        return activity.progressUpdater;
    }

    /**
     * Mirror of showLoadingDialog: only dismisses when the activity still runs in the recorded
     * task and the spinner is visible.
     */
    static void dismissLoadingDialog(ExtraDataDownloadActivity activity) {
        DebugLog.logDebug("current Context taskId=" + activity.getTaskId());
        DebugLog.logDebug("dismiss dialog Context taskId=" + activity.ownerTaskId);

        // Another task's instance returns without touching the dialog.
        if (activity.ownerTaskId == activity.getTaskId()) {
            // 自タスクでのダイアログのみ閉じる
            if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                activity.loadingDialog.dismiss();
            }
        }
    }


    /**
     * Reports to the server through fetchDownloadInfo, then returns the confirmation text with the
     * app name and size, followed by the second paragraph. It makes a network call, so callers run
     * it off the UI thread, as resumeDownload does.
     */
    static String buildConfirmMessage(ExtraDataDownloadActivity activity, String appName, String currentSize) {
        String messageFormat;
        String messageFormat2;
        // Locks on the activity, so this and buildRes2ptMessage cannot append to stateLog at the
        // same time.
        synchronized (activity) {
            try {
                // Appending "U" permanently extends stateLog. An IOException is only printed, and
                // the message is still returned.
                downloadService.fetchDownloadInfo(-5, 0, activity.dbColumnCount, appIdText, activity.stateLog.append("U").toString(), activity.metaDataStored);
            } catch (IOException e) {
                e.printStackTrace();
            }

            messageFormat = String.format(activity.getString(R.string.dialog_dl_confirm), appName, currentSize);
            // Two blank lines separate the two paragraphs of the message.
            messageFormat2 = messageFormat + "\n\n" + activity.getString(R.string.dialog_dl_confirm2);
        }
        return messageFormat2;
    }

    /**
     * Builds the completion text from the activity label and clears downloadFlag, so
     * finishWithResult then reports false.
     */
    static void onDownloadComplete(ExtraDataDownloadActivity aThis) {
        String label = aThis.notificationHelper.getActivityLabel(aThis.packageName);
        String target = aThis.packageName;
        String msgBase = aThis.getString(R.string.notify_download_complete);
        String msg = String.format(msgBase, label);
        new ActivityLabelResolver(aThis).getActivityLabel(target);
        // Boolean.FALSE, the same value setDownloadFlag stores for false.
        downloadFlag = Boolean.FALSE;
    }
    /**
     * Same steps as onDownloadComplete, with the failure text.
     */
    static void onDownloadFailed(ExtraDataDownloadActivity aThis) {
        String label = aThis.notificationHelper.getActivityLabel(aThis.packageName);
        String target = aThis.packageName;
        String msgBase = aThis.getString(R.string.notify_download_fail);
        String msg = String.format(msgBase, label);
        new ActivityLabelResolver(aThis).getActivityLabel(target);
        downloadFlag = Boolean.FALSE;
    }

    /**
     * Same pattern as buildConfirmMessage, but with -6 and the "V" marker; the text is filled with
     * the available space.
     */
    static String buildRes2ptMessage(ExtraDataDownloadActivity activity, String availableSpace) {
        String message2;
        synchronized (activity) {
            try {
                // A network failure is only printed, and the message is still built.
                downloadService.fetchDownloadInfo(-6, 0, activity.dbColumnCount, appIdText, activity.stateLog.append("V").toString(), activity.metaDataStored);
            } catch (IOException e) {
                e.printStackTrace();
            }
            message2 = activity.getString(R.string.dialog_dl_res2pt, availableSpace);
        }
        return message2;
    }

    /**
     * The activity argument is ignored because the flag is static.
     */
    static void setDownloadFlag(ExtraDataDownloadActivity activity, boolean flag) {
        downloadFlag = flag;
    }

    /**
     * May be null when the launch intent has no "extra_member_id".
     */
    static String getMemberId() {
        return memberId;
    }

    /**
     * Empty marker type; startCompletionCheck passes an anonymous instance of it to
     * ExtraDataRegisterTask.
     */
    interface DownloadCallback {
    }

    /** The completion check's callback, holding the activity. */
    final class DownloadHandlerHolder implements DownloadCallback {
        final ExtraDataDownloadActivity outer = ExtraDataDownloadActivity.this;
    }

    /** A background task of this screen that holds the activity its results act on. */
    abstract static class ActivityHolder extends RunnableAsyncTask<Void> {
        final ExtraDataDownloadActivity activity;

        ActivityHolder(ExtraDataDownloadActivity activity) {
            this.activity = activity;
        }
    }

    /** A background task started by this screen itself. */
    abstract class DownloadProgressCallback extends ActivityHolder {
        DownloadProgressCallback() {
            super(ExtraDataDownloadActivity.this);
        }
    }

    static TextView getNoSdDialogText(ExtraDataDownloadActivity activity) {
        return activity.noSdDialogText;
    }

    static Dialog getConfirmNoSdDialog(ExtraDataDownloadActivity activity) {
        return activity.confirmNoSdDialog;
    }

    static LinearLayout getConfirmPlaceLayout(ExtraDataDownloadActivity activity) {
        return activity.confirmPlaceLayout;
    }

    static TextView getSdDelayNotice(ExtraDataDownloadActivity activity) {
        return activity.sdDelayNotice;
    }

    static void setNormalUrl(ExtraDataDownloadActivity activity, String string) {
        activity.normalUrl = string;

    }

    static void setLightUrl(ExtraDataDownloadActivity activity, String string) {
        activity.lightUrl = string;

    }

    static String getNormalUrl(ExtraDataDownloadActivity activity) {
        return activity.normalUrl;
    }

    static String getLightUrl(ExtraDataDownloadActivity activity) {
        return activity.lightUrl;
    }

    static void setUninstallResult(ExtraDataDownloadActivity activity, Boolean expected) {
        activity.uninstallResult = expected;
    }

    static Dialog getConfirmDialog(ExtraDataDownloadActivity activity) {
        return activity.confirmDialog;
    }

    static ToggleButton getConfirmInnerToggle(ExtraDataDownloadActivity activity) {
        return activity.confirmInnerToggle;
    }

    static ToggleButton getConfirmExternalToggle(ExtraDataDownloadActivity activity) {
        return activity.confirmExternalToggle;
    }

    static TextView getConfirmDialogText(ExtraDataDownloadActivity activity) {
        return activity.confirmDialogText;
    }

    /**
     * Null until setupDownload runs, so any caller before that gets null.
     */
    static String getAppIdText() {
        return appIdText;
    }

    /**
     * Set by the large/small controls; the confirm dialogs reset it to false before downloading.
     * Static, and not reset in onCreate, so a new instance starts with the previous choice.
     */
    private static boolean lightSelected;
    /**
     * Set by the inner/external toggles.
     */
    private static boolean externalStorageSelected;

    static boolean isLightSelected() {
        return lightSelected;
    }

    static void setLightSelected(boolean lightSelected) {
        ExtraDataDownloadActivity.lightSelected = lightSelected;
    }

    /**
     * Static access for tasks and enum actions; it is null before the service connects or after it
     * disconnects.
     */
    static DownloadService getDownloadService() {
        return downloadService;
    }

    /**
     * Called by the service connection with the bound service, and with null on disconnect.
     */
    static void setDownloadService(DownloadService service) {
        downloadService = service;
    }

    static AlertDialog getCancelDownloadDialog(ExtraDataDownloadActivity activity) {
        return activity.cancelDownloadDialog;
    }

    static AlertDialog getCompleteDialog(ExtraDataDownloadActivity activity) {
        return activity.completeDialog;
    }

    static int getLightVersion(ExtraDataDownloadActivity activity) {
        return activity.lightVersion;
    }

    static void setLightVersion(ExtraDataDownloadActivity activity, int lightVersion) {
        activity.lightVersion = lightVersion;
    }

    static int getNormalVersion(ExtraDataDownloadActivity activity) {
        return activity.normalVersion;
    }

    static void setNormalVersion(ExtraDataDownloadActivity activity, int count) {
        activity.normalVersion = count;
    }

    /**
     * Sum of all item sizes in the current run, also restored by Create.
     */
    static long getTotalSize(ExtraDataDownloadActivity activity) {
        return activity.totalSize;
    }

    /**
     * executeDownload sets it to 0 before recounting, so a concurrent progress callback may
     * briefly divide by 0.
     */
    static void setTotalSize(ExtraDataDownloadActivity activity, long totalSize) {
        activity.totalSize = totalSize;
    }

    static TextView getTitleView(ExtraDataDownloadActivity activity) {
        return activity.titleView;
    }

    /**
     * Only this getter and setExternalSaveAvailable touch the flag.
     */
    static boolean isExternalSaveAvailable(ExtraDataDownloadActivity activity) {
        return activity.externalSaveAvailable;
    }

    static void setExternalSaveAvailable(ExtraDataDownloadActivity activity, boolean externalSaveAvailable) {
        activity.externalSaveAvailable = externalSaveAvailable;
    }

    static View getDownloadLayout(ExtraDataDownloadActivity activity) {
        return activity.downloadLayout;
    }

    static AlertDialog getDeleteOldDialog(ExtraDataDownloadActivity activity) {
        return activity.deleteOldDialog;
    }


    static Dialog getConfirmRes2ptNoSdDialog(ExtraDataDownloadActivity activity) {
        return activity.confirmRes2ptNoSdDialog;
    }

    static TextView getRes2ptDialogText(ExtraDataDownloadActivity activity) {
        return activity.res2ptDialogText;
    }

    static ToggleButton getRes2ptLargeToggle(ExtraDataDownloadActivity activity) {
        return activity.res2ptLargeToggle;
    }

    static ToggleButton getRes2ptSmallToggle(ExtraDataDownloadActivity activity) {
        return activity.res2ptSmallToggle;
    }

    static ToggleButton getRes2ptInnerToggle(ExtraDataDownloadActivity activity) {
        return activity.res2ptInnerToggle;

    }

    static ToggleButton getRes2ptExternalToggle(ExtraDataDownloadActivity activity) {
        return activity.res2ptExternalToggle;
    }

    static boolean isExternalStorageSelected() {
        return externalStorageSelected;
    }

    static void setExternalStorageSelected(boolean externalStorageSelected) {
        ExtraDataDownloadActivity.externalStorageSelected = externalStorageSelected;
    }

    static Dialog getRes2ptDialog(ExtraDataDownloadActivity activity) {
        return activity.res2ptDialog;
    }

    static AlertDialog getNotDownloadableDialog(ExtraDataDownloadActivity activity) {
        return activity.notDownloadableDialog;
    }

    static LinearLayout getRes2ptPlaceLayout(ExtraDataDownloadActivity activity) {
        return activity.res2ptPlaceLayout;
    }

    static TextView getRes2ptSdDelayNotice(ExtraDataDownloadActivity activity) {
        return activity.res2ptSdDelayNotice;
    }

    static AlertDialog getReselectDialog(ExtraDataDownloadActivity activity) {
        return activity.reselectDialog;
    }

    static AlertDialog getStorageFullDialog(ExtraDataDownloadActivity activity) {
        return activity.storageFullDialog;
    }

    /**
     * True after resumeDownload until the next onResume.
     */
    static boolean isResuming(ExtraDataDownloadActivity activity) {
        return activity.resuming;
    }

    static void showLoadingFor(ExtraDataDownloadActivity activity) {
        activity.showLoadingDialog();
    }

    static ProgressBar getProgressBar(ExtraDataDownloadActivity activity) {
        return activity.progressBar;
    }

    static DownloadSpeedTracker getSpeedTracker(ExtraDataDownloadActivity activity) {
        return activity.speedTracker;
    }

    static PreferenceStore getPrefsStore(ExtraDataDownloadActivity activity) {
        return activity.prefsStore;
    }

    static int getDbColumnCount(ExtraDataDownloadActivity activity) {
        return activity.dbColumnCount;
    }

    static ActivityLabelResolver getNotificationHelper(ExtraDataDownloadActivity activity) {
        return activity.notificationHelper;
    }

    static boolean isMetaDataStored(ExtraDataDownloadActivity activity) {
        return activity.metaDataStored;
    }

    /**
     * Lets other classes choose which dialog setupDownload re-shows after the next resume.
     */
    static void setPendingDialog(ExtraDataDownloadActivity activity, AlertDialog pendingDialog) {
        activity.pendingDialog = pendingDialog;
    }

    static ProgressDialog getMergingDialog(ExtraDataDownloadActivity activity) {
        return activity.mergingDialog;
    }

    /**
     * Returns the live builder, so appends by callers extend the same trail.
     */
    static StringBuilder getStateLog(ExtraDataDownloadActivity activity) {
        return activity.stateLog;
    }

    static String getDownloadLogPath() {
        return downloadLogPath;
    }

    /**
     * Set through setDownloadLogResult; runFinishTask clears it before each new task.
     */
    static String getDownloadLogResult() {
        return downloadLogResult;
    }

    static void setDownloadLogResult(String result) {
        downloadLogResult = result;
    }

    /**
     * Ends the wait loop in runFinishTask before the 60-second limit.
     */
    static void clearResultPending() {
        resultPending = false;
    }

    /**
     * Polled by the thread that onResume starts.
     */
    static boolean isServiceReady() {
        return serviceReady;
    }

    /**
     * The full URL once initBuildVariables has run; the relative path before that.
     */
    static String getAuthPath() {
        return authPath;
    }

    /**
     * Called only from onServiceConnected.
     */
    static void markServiceReady() {
        serviceReady = true;
    }

}
