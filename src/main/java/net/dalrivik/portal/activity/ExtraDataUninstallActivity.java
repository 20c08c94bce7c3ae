/*
 * Screen for moving a downloaded extra-data entry to secondary storage or deleting it. onResume
 * acquires a wake lock, shows a spinner, builds the dialogs and their listeners, and creates an
 * ExtraDataManager wired to the progress listener. It then checks mount state and storage
 * permissions before starting CheckResourceTask. Listener and task classes reach private views
 * through static accessors and share the selected entry, index, tasks, member id and flags through
 * static fields that outlive any instance. index_gp.txt files are decrypted with AesCipherHelper,
 * and their tab-separated first line becomes a DownloadEntry. UninstallProgressListener turns
 * summed increments into a percentage shown on the UI thread.
 */
package net.dalrivik.portal.activity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.gp.ps007c.R;

import app.download.DownloadEntry;
import app.download.ExtraDataManager;
import app.download.ResourceStore;
import app.download.ServerConfig;
import app.utils.AesCipherHelper;
import app.utils.DebugLog;
import app.utils.DialogUtils;
import app.utils.FileUtils;
import app.utils.StorageUtils;

public class ExtraDataUninstallActivity extends BasePortalActivity {
    /**
     * Filled in by initBuildVariables from ServerConfig.baseUrl and read by other classes through
     * getResourceMoveLogUrl; it stays null until that hook has run.
     */
    private static String resourceMoveLogUrl;
    private static long elapsedTime;
    /**
     * Static so that a task started from one instance stays reachable after the activity is
     * recreated; other classes set and read it only through the accessors below.
     */
    private static AsyncTask<String, Void, Boolean> pendingTask;
    /**
     * Cleared by runAndWait before each log send; otherwise written and read only through
     * setPendingKey and getPendingKey.
     */
    private static String pendingKey;
    private static DownloadEntry selectedEntry;
    private static AsyncTask<Void, Void, Boolean> currentTask;
    private static int selectedIndex;
    private static String memberId;
    /**
     * Volatile because runAndWait spins on this flag in one thread while clearBusyFlag may be
     * called from another, and volatile makes that write visible to the spinning loop.
     */
    private static volatile boolean busy;
    /**
     * Set when a loading spinner is shown, through showLoadingDialog or markDialogVisible, and
     * cleared by dismissLoadingDialog only when the spinner it hides is the current dialog;
     * onResume reads it to decide whether to reshow currentDialog.
     */
    private static boolean dialogVisible;
    public static final int DEFAULT_CODE = 0;
    /**
     * The whole array, including the media read permissions, is passed to requestPermissions on
     * both the API 33+ path and the older path.
     */
    private static String[] storagePermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO"
    };
    /**
     * Static, so only the first permission prompt in the process goes straight to the system
     * request; later resumes on API 33+ show the settings dialog instead.
     */
    private static boolean firstPermissionRequest = true;
    /**
     * Created once per instance, acquired in each onResume and released in each onPause, so
     * acquisitions and releases stay paired.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Rebuilt on every onResume and given the progress listener before any move or delete runs.
     */
    private ExtraDataManager	dataManager;
    private Button moveButton;
    private Button deleteButton;
    /**
     * The dialog that onPause dismisses and that onResume may show again; the spinner is recorded
     * here when shown.
     */
    private AlertDialog currentDialog = null;
    private AlertDialog errorDialog;
    private Dialog selectDialog;
    private TextView selectText;
    private Dialog moveDialog;
    private TextView moveDialogText;
    private TextView moveDialogInfo;
    private Button moveDialogMove;
    private Dialog confirmDialog;
    private TextView confirmText;
    private AlertDialog successDialog;
    private ProgressDialog loadingDialog;
    /**
     * Captured in onResume and compared with getTaskId() by the spinner helpers, so a call made
     * with an activity whose task has changed leaves the spinner alone.
     */
    private int taskId;
    private UninstallProgressListener progressListener;
    /**
     * Assigned from outside through setProgressDialog; the progress listener's UI runnables
     * dereference it, so it must be set before progress callbacks arrive.
     */
    private ProgressDialog progressDialog;
    private AlertDialog appDataDialog;

    /**
     * Hides the spinner only when the task ids match and it is showing. If another dialog has
     * since replaced the spinner as currentDialog, dialogVisible stays set.
     */
    static void dismissLoadingDialog(ExtraDataUninstallActivity activity) {
        DebugLog.logDebug("current Context taskId=" + activity.getTaskId());
        DebugLog.logDebug("dismiss deleteDialog Context taskId=" + activity.taskId);
        if (activity.taskId == activity.getTaskId() && activity.loadingDialog.isShowing()) {
            activity.loadingDialog.dismiss();
            AlertDialog currentDialog = activity.currentDialog;
            if (currentDialog != null && currentDialog.equals(activity.loadingDialog)) {
                dialogVisible = false;
            }
        }
    }

    /**
     * Returns the folder <second external files dir>/appfiles/<last package segment>, e.g. package
     * a.b.c gives .../appfiles/c, but only when that path exists and is a directory; otherwise it
     * returns null.
     */
    static File getResourceDirectory(ExtraDataUninstallActivity activity) {
        String packageName = activity.getPackageName();
        String[] split = packageName.split("\\.");
        // The last segment of the package name becomes the folder name under appfiles on the
        // secondary external files directory, where DownloadEntry keeps data saved to the SD card.
        String appName = split[split.length - 1];
        DebugLog.logDebug("resourceMove:appName:" + appName);
        String path = null;
        if (appName != null) {
            String subPath = File.separator + "appfiles" + File.separator + appName;
            File[] externalFilesDirs = activity.getApplicationContext().getExternalFilesDirs(null);
            // Index 1 is the second entry of getExternalFilesDirs. If the array has one entry, or
            // that entry is null, the access throws, the exception is swallowed, path stays null
            // and the method returns null.
            try {
                DebugLog.logDebug("resourceMove:files[1]:" + externalFilesDirs[1].getAbsolutePath());
                path = externalFilesDirs[1] + subPath;
            } catch (Exception ignored) {}
            if (path != null) {
                File directory = new File(path);
                if (directory.isDirectory() && directory.exists()) {
                    return directory;
                }
            }
        }
        return null;
    }

    /**
     * Free bytes on the second external files dir, block size times available blocks, e.g. 4096 ×
     * 1,000,000 = 4,096,000,000; returns -1 when that dir is missing or StatFs fails.
     */
    static long getFreeExternalSpace(ExtraDataUninstallActivity activity) {
        long _availablespace=-1L;
        File[] externalFilesDirs = activity.getExternalFilesDirs(null);
        try {
            StatFs stat = new StatFs(externalFilesDirs[1].getAbsolutePath()); // 挿してるsdの容量
            _availablespace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } catch (Exception ignored) {}

        return _availablespace;
    }

    /**
     * Free bytes under StorageUtils.getExternalDir. The int getters are widened to long before
     * multiplying, so 4096 × 600,000 = 2,457,600,000 does not overflow int.
     */
    static long getFreeInternalSpace(ExtraDataUninstallActivity activity) {
        File externalDir = StorageUtils.getExternalDir();
        String path;
        if(externalDir!=null){
             path = externalDir.getPath();
        } else {
            // With no external dir there is nothing to read; -1 as in getFreeExternalSpace.
            return -1L;
        }
        StatFs stat = new StatFs(path);
        long blockSizeLong = stat.getBlockSize();
        long availableBlocksLong = stat.getAvailableBlocks();
            long available = blockSizeLong * availableBlocksLong;

        return available;
    }

        /**
         * Asks dataManager to move the static selectedEntry to getSdCardPath(), which is null
         * without secondary storage. Any throwable is rethrown as-is through sneakyThrow, so
         * callers see the original exception type.
         */
        static boolean moveData(ExtraDataUninstallActivity activity) {
        try {
            return activity.dataManager.moveToStorage(selectedEntry, activity.getSdCardPath());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fills the select dialog: the message with the entry title, the move button label from
     * R.string.move_anywhare with the target name, and the button style. The delete label is then
     * set and the dialog shown.
     */
    static void showSelectDialog(ExtraDataUninstallActivity activity) {
        String title = selectedEntry.getTitle();
        activity.selectText.setText(String.format("%sの追加データを編集します。", title));
        String string = activity.getString(R.string.move_anywhare);
        // Status 2 names the device body (本体) as the move target; any other status names the SD
        // card (SDカード).
        activity.moveButton.setText(String.format(string, selectedEntry.getStatus() == 2 ? "本体" : "SDカード"));
        Uri sdCardPath = activity.getSdCardPath();
        // A null path means getExternalFilesDirs returned at most one entry, so the move button
        // gets the disabled background and text colour.
        if (sdCardPath == null) {
            activity.moveButton.setBackground(activity.getDrawable(R.drawable.dialog_btn_uninstall_disabled_l));
            activity.moveButton.setTextColor(-7829368);
        } else {
            activity.moveButton.setBackground(activity.getDrawable(R.drawable.dialog_btn_uninstall_enabled_l));
            activity.moveButton.setTextColor(-1);
        }
        activity.deleteButton.setText(activity.getString(R.string.delete_data));
        activity.selectDialog.show();
    }

    /**
     * Replaces the spinner built in onResume with a fresh one, records it as currentDialog and
     * sets dialogVisible. This happens only when the task ids match and the old spinner is hidden.
     * loadingDialog must already be non-null, so onResume has to run first.
     */
    static void showLoadingDialog(ExtraDataUninstallActivity activity) {
        DebugLog.logDebug("current Context taskId=" + activity.getTaskId());
        DebugLog.logDebug("show deleteDialog Context taskId=" + activity.taskId);
        if (activity.taskId == activity.getTaskId() && !activity.loadingDialog.isShowing()) {
            activity.loadingDialog = new ProgressDialog(activity);
            activity.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.loadingDialog.setMessage("Loading...");
            activity.loadingDialog.setCancelable(false);
            activity.loadingDialog.show();
            activity.currentDialog = activity.loadingDialog;
            dialogVisible = true;
        }
    }

    /**
     * Returns false and touches nothing unless external storage reports "mounted". Otherwise it
     * deletes, in this order, the entry's package directory, its record in dataManager and its
     * ResourceStore rows by app id, then returns true; throwables propagate unchanged.
     */
    static boolean prepareDataMove(ExtraDataUninstallActivity activity) throws IOException {
        try {
            if (!Environment.getExternalStorageState().equals("mounted")) {
                return false;
            }
            FileUtils.deleteRecursive(selectedEntry.getPackageDir());
            activity.dataManager.deleteEntry(selectedEntry.getAppId());
            new ResourceStore(activity).deleteByAppId(selectedEntry.getAppId());
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The path is concatenated directly with index_gp.txt, so it needs a trailing separator:
     * "/x/app/" reads "/x/app/index_gp.txt", but "/x/app" would read "/x/appindex_gp.txt". The
     * method returns null when the file is missing or decryption fails.
     */
    public static DownloadEntry parseIndexFile(String path) {
        DownloadEntry entry = null;
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(new File(path + "index_gp.txt"));
        } catch (FileNotFoundException e) {
            return null;
        }

        byte[] b = null;
        try {
            b = new byte[fileInputStream.available()];
            fileInputStream.read(b);
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        try {
            // Decrypts with the fixed key name and the folder as a File, keeps only the first line
            // and splits it on tabs; fields 0 to 6 are required.
            String[] split = AesCipherHelper.decrypt("extra_chiper_key", b, new File(path)).split("\n")[0].split("\t", 0);
            int isInstallSmall =0;
            // The eighth field is optional: a 7-field line gives isInstallSmall 0, and "…\t1" as
            // field 7 gives 1. A non-numeric field 2, 6 or 7 or fewer than 7 fields throws past
            // these catches.
            if(split.length>7) {
                isInstallSmall=Integer.parseInt(split[7]);
            } else {
                isInstallSmall=0;
            }
            // Entries built here store the full path as given, 1 in the tenth position and no
            // storage Uri, whereas readIndexFile stores the folder name, 2 and the SD card path.
            entry = new DownloadEntry(split[0], split[1], Integer.parseInt(split[2]), split[3], path, split[4], split[5], Long.parseLong(split[6]), isInstallSmall, 1, null);
        } catch (InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException | BadPaddingException | InvalidAlgorithmParameterException e2) {
            e2.printStackTrace();
        } catch (NoSuchPaddingException ignored) {
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        return entry;
    }

    /**
     * Same index format as parseIndexFile but read from the File folder. It returns null when
     * index_gp.txt is absent or decryption fails; FileNotFoundException can only come from opening
     * the stream after the exists check.
     */
    public final DownloadEntry readIndexFile(File resourceFolder) throws FileNotFoundException {

        DownloadEntry 	result = null;
        File 	file = new File(resourceFolder, "index_gp.txt");
        if (!file.exists()) {
            return null;
        }
        BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()));

        byte[] data = null;
        try {
            data = new byte[buffer.available()];
            buffer.read(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String[] split = AesCipherHelper.decrypt("extra_chiper_key", data, resourceFolder).split("\n")[0].split("\t", 0);
            int isInstallSmall=0;
            if(split.length>7) {
                isInstallSmall=Integer.parseInt(split[7]);
            }
            // Records just the folder's name plus 2 and the current SD card Uri, so
            // showSelectDialog labels such an entry's move target as the device body.
            result = new DownloadEntry(split[0], split[1], Integer.parseInt(split[2]), split[3], resourceFolder.getName(), split[4], split[5], Long.parseLong(split[6]), isInstallSmall, 2, getSdCardPath());
        } catch (InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException | IOException e2) {
            e2.printStackTrace();
        } finally {
            try {
                buffer.close();
            } catch (IOException ignore) {
            }
        }
        return result;
    }

    @Override
    protected final void onResume() {
        // Captured before any spinner helper can run, since both compare against it.
        taskId = this.getTaskId();
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(6, getPackageName());
        }
        // Held while the screen is in front; onPause releases it.
        wakeLock.acquire();
        getIntent().getBooleanExtra("uninstall_flag", false);
        memberId = getIntent().getStringExtra("extra_member_id");
        DebugLog.logDebug("Uninstall::mMemberId : " + memberId);
        super.onResume();
        // A new spinner is shown on every resume and becomes currentDialog; onPause dismisses
        // whichever dialog is current.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        currentDialog = this.loadingDialog;
        successDialog = DialogUtils.createTitledDialog(this, R.string.dialog_uninstall_title, R.string.dialog_uninstall_success_msg, R.string.dialog_ok, new UninstallRetryListener(this), DEFAULT_CODE, null);
        errorDialog = DialogUtils.createDialog(this, getString(R.string.dialog_uninstall), getString(R.string.dialog_uninstall_error), getString(R.string.dialog_ok), new UninstallDismissListener(this));
        selectDialog = new Dialog(this, R.style.Theme_HalfBlack_NoTitleBar_Fullscreen);
        selectDialog.setContentView(R.layout.confirm_uninstall_select_dialog);
        selectText = (TextView) selectDialog.findViewById(R.id.confirm_uninstall_select_dialog_text);
        moveButton = (Button) selectDialog.findViewById(R.id.confirm_uninstall_select_dialog_move);
        deleteButton = (Button) selectDialog.findViewById(R.id.confirm_uninstall_select_dialog_delete);
        moveButton.setOnClickListener(new MoveDataClickListener(this));
        deleteButton.setOnClickListener(new UninstallConfirmClickListener(this));
        selectDialog.findViewById(R.id.confirm_uninstall_select_dialog_cancel).setOnClickListener(new UninstallSelectCancelClickListener(this));
        selectDialog.setOnCancelListener(new UninstallSelectCancelListener(this));
        moveDialog = new Dialog(this, R.style.Theme_HalfBlack_NoTitleBar_Fullscreen);
        moveDialog.setContentView(R.layout.confirm_uninstall_move_dialog);
        moveDialogText = (TextView) moveDialog.findViewById(R.id.confirm_uninstall_move_dialog_text);
        moveDialogInfo = (TextView) moveDialog.findViewById(R.id.confirm_uninstall_move_dialog_info);
        moveDialogMove = (Button) moveDialog.findViewById(R.id.confirm_uninstall_move_dialog_move);
        moveDialogMove.setOnClickListener(new UninstallMoveStartClickListener(this));
        moveDialog.findViewById(R.id.confirm_uninstall_move_dialog_cancel).setOnClickListener(new UninstallDismissClickListener(this));
        moveDialog.setOnCancelListener(new UninstallMoveCancelListener(this));
        confirmDialog = new Dialog(this, R.style.Theme_HalfBlack_NoTitleBar_Fullscreen);
        confirmDialog.setContentView(R.layout.confirm_uninstall_dialog);
        confirmText = (TextView) confirmDialog.findViewById(R.id.confirm_uninstall_dialog_text);
        confirmDialog.findViewById(R.id.confirm_uninstall_dialog_confirm).setOnClickListener(new UninstallStartClickListener(this));
        confirmDialog.findViewById(R.id.confirm_uninstall_dialog_cancel).setOnClickListener(new DismissClickListener(this));
        confirmDialog.setOnCancelListener(new UninstallConfirmCancelListener(this));
        appDataDialog = DialogUtils.createTitledDialog(this, R.string.appdata_del_title, R.string.appdata_none, R.string.dialog_ok, new UninstallNegativeListener(this), DEFAULT_CODE, null);
        this.dataManager = new ExtraDataManager(getApplicationContext());
        progressListener = new UninstallProgressListener();
        this.dataManager.setUninstallListener(this.progressListener);
        // The storage manager is initialized with this activity before refreshStatus and before
        // any listener can use it.
        snwExternalStorageManager.initialize(this);
        refreshStatus();

        boolean mountStatusFlag = false;
        // Any of these four states sends the flow to the not-mounted error dialog; other states
        // such as "mounted" continue to the permission checks.
        if (Environment.getExternalStorageState().equals("unmounted") || Environment.getExternalStorageState().equals("unmountable") || Environment.getExternalStorageState().equals("checking") || Environment.getExternalStorageState().equals("removed")) {
            mountStatusFlag = true;
        }

        if (!mountStatusFlag) {
            // The main path runs unless dialogVisible is set and currentDialog exists but is
            // hidden; in that case the hidden dialog is shown again at the end of this block.
            if (!dialogVisible || currentDialog == null || currentDialog.isShowing()) {
                // The move button is visible only when the sd_status_pref preference has
                // sd_card_flag set to true.
                if (getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE).getBoolean("sd_card_flag", false)) {
                    moveButton.setVisibility(View.VISIBLE);
                } else {
                    moveButton.setVisibility(View.GONE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //パーミッション確認
                    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // The permission flow runs only when write access is not granted; with it
                    // granted, control goes straight to CheckResourceTask.
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        //パーミッションに必要な権限をセット
                        String[] permissions = storagePermissions;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                            // On API 33+, a missing media permission leads to the system request
                            // on the first attempt and the settings dialog afterwards; with all
                            // three granted, the check is started.
                            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                                if (firstPermissionRequest) {
                                    firstPermissionRequest = false;
                                    // Returning here leaves CheckResourceTask unstarted for this
                                    // resume.
                                    ActivityCompat.requestPermissions(this, permissions, 1);
                                    return;
                                } else {
                                    Dialog dialog = DialogUtils.createDialogWithNegative(this, getString(R.string.app_name), getString(R.string.dialog_permission_storage), getString(R.string.dialog_setting), new UninstallSettingsListener(this), getString(R.string.dialog_cancel), new UninstallCancelClickListener(this));
                                    dialog.show();
                                    return;
                                }


                            }

                            }

                        else {

                            // Below API 33, the system request is made when a rationale should be
                            // shown or on the first attempt; in every other case the settings
                            // dialog opens.
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) : false) || firstPermissionRequest) {
                                    firstPermissionRequest = false;
                                    ActivityCompat.requestPermissions(this, permissions, 1);
                                    return;
                                }
                            Dialog dialog = DialogUtils.createDialogWithNegative(this, getString(R.string.app_name), getString(R.string.dialog_permission_storage), getString(R.string.dialog_setting), new UninstallSettingsListener(this), getString(R.string.dialog_cancel), new UninstallCancelClickListener(this));
                            dialog.show();
                            return;

                        }
                    }
                }
                // Reached only when storage is available and the permission checks passed or were
                // not needed.
                new CheckResourceTask(this).execute();
                return;


            }
            this.currentDialog.show();
            return;
        }
        // Pressing the button ends the screen through finishWithResult with RESULT_CANCELED.
        AlertDialog errorDialog = DialogUtils.createDialog(this, getString(R.string.dialog_error), null, getString(R.string.dialog_yes), (dialogInterface, which) -> finishWithResult(RESULT_CANCELED));
        errorDialog.setMessage(getString(R.string.dialog_sdcard_notmount));
        errorDialog.show();
    }

    @Override
    protected final void initBuildVariables() {
        super.initBuildVariables();
        // For a base URL B this gives B/downloader/resourceMoveLog.
        resourceMoveLogUrl = ServerConfig.baseUrl + "/downloader/resourceMoveLog";
    }

    /**
     * The static accessors below give the package's listener and task classes access to this
     * instance's private views and to the shared static state.
     */
    static AlertDialog getAppDataDialog(ExtraDataUninstallActivity activity) {
        return activity.appDataDialog;
    }

    static AlertDialog getErrorDialog(ExtraDataUninstallActivity activity) {
        return activity.errorDialog;
    }

    static Dialog getMoveDialog(ExtraDataUninstallActivity activity) {
        return activity.moveDialog;
    }

    static TextView getMoveDialogInfo(ExtraDataUninstallActivity activity) {
        return activity.moveDialogInfo;
    }

    static Button getMoveDialogMove(ExtraDataUninstallActivity activity) {
        return activity.moveDialogMove;
    }

    static TextView getMoveDialogText(ExtraDataUninstallActivity activity) {
        return activity.moveDialogText;
    }

    static ProgressDialog getProgressDialog(ExtraDataUninstallActivity activity) {
        return activity.progressDialog;
    }

    static UninstallProgressListener getProgressListener(ExtraDataUninstallActivity activity) {
        return activity.progressListener;
    }

    static Dialog getSelectDialog(ExtraDataUninstallActivity activity) {
        return activity.selectDialog;
    }

    static AlertDialog getSuccessDialog(ExtraDataUninstallActivity activity) {
        return activity.successDialog;
    }

    static void setCurrentDialog(ExtraDataUninstallActivity activity, AlertDialog dialog) {
        activity.currentDialog = dialog;
    }

    static void setProgressDialog(ExtraDataUninstallActivity activity, ProgressDialog dialog) {
        activity.progressDialog = dialog;
    }

    static String getResourceMoveLogUrl() {
        return resourceMoveLogUrl;
    }

    static long getElapsedTime() {
        return elapsedTime;
    }

    static AsyncTask getPendingTask() {
        return pendingTask;
    }

    static DownloadEntry getSelectedEntry() {
        return selectedEntry;
    }

    static String getMemberId() {
        return memberId;
    }

    static AsyncTask<Void, Void, Boolean> getCurrentTask() {
        return currentTask;
    }

    static int getSelectedIndex() {
        return selectedIndex;
    }

    static String getPendingKey() {
        return pendingKey;
    }

    static void setElapsedTime(long elapsedTime) {
        ExtraDataUninstallActivity.elapsedTime = elapsedTime;
    }

    static void setPendingTask(AsyncTask asyncTask) {
        pendingTask = asyncTask;
    }

    /**
     * Only sets the flag; dismissLoadingDialog is what clears it.
     */
    static void markDialogVisible() {
        dialogVisible = true;
    }

    static void setSelectedEntry(DownloadEntry entry) {
        selectedEntry = entry;
    }

    static void setCurrentTask(AsyncTask asyncTask) {
        currentTask = asyncTask;
    }

    static void setSelectedIndex(int selectedIndex) {
        ExtraDataUninstallActivity.selectedIndex = selectedIndex;
    }

    static void setPendingKey(String pendingKey) {
        ExtraDataUninstallActivity.pendingKey = pendingKey;
    }

    static void clearBusyFlag() {
        busy = false;
    }

    /**
     * Clears pendingKey, raises busy and starts SendOutputLogTask. It then spins on the calling
     * thread until clearBusyFlag lowers busy or 60,000 ms pass, and returns no sign of which one
     * ended the wait.
     */
    public static void runAndWait(int outputType) {
        pendingKey = null;
        busy = true;
        new SendOutputLogTask(outputType).execute();
        long currentTimeMillis = System.currentTimeMillis();
        while (busy && System.currentTimeMillis() - currentTimeMillis < 60000) {
        }
    }

    static Dialog getConfirmDialog(ExtraDataUninstallActivity activity) {
        return activity.confirmDialog;
    }

    static TextView getConfirmText(ExtraDataUninstallActivity activity) {
        return activity.confirmText;
    }

    /**
     * Returns the second external files dir as a Uri parsed from its absolute path. It returns
     * null when the array has at most one entry or that entry is null, since the exception is
     * swallowed.
     */
    public final Uri getSdCardPath() {
        Context applicationContext = this.getApplicationContext();
        Uri path = null;
        File[] externalFilesDirs = applicationContext.getExternalFilesDirs(null);
        Log.d("getSdPath", "files.length:" + externalFilesDirs.length);
        if (externalFilesDirs.length <= 1) {
            return null;
        }
        try {
             path=Uri.parse(externalFilesDirs[1].getAbsolutePath());
        } catch (Exception ignored) {}
        return path;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestFeature has to come before setContentView, which Android requires before content
        // is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Both branches give portrait, so the screen is portrait on every API level.
        setRequestedOrientation(Build.VERSION.SDK_INT < 23 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.uninstall_extra_data_list_gp);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Releases the lock that onResume acquired.
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null) {
            wakeLock.release();
        }
        // Hides the last recorded dialog, such as the spinner from onResume, as the activity
        // leaves the foreground.
        AlertDialog alertDialog = this.currentDialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            this.currentDialog.dismiss();
        }
    }

    /**
     * These base-class hooks are left empty; this screen does its setup in onResume.
     */
    @Override
    protected final void initViews() {
    }

    @Override
    protected final void onSuccess() {
    }

    @Override
    protected final void onCleanup() {
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler treats the throw as
        // unchecked. The cast is erased at runtime, so the original throwable escapes unchanged.
        // The RuntimeException return type lets callers write "throw sneakyThrow(t)" to satisfy
        // flow analysis.
        throw (T) thrown;
    }

    /**
     * Adds up progress increments against a maximum and shows floor(min(progress × 100 / max,
     * 100)) on a dialog fixed at 100. UI updates go through runOnUiThread, so callbacks may come
     * from worker threads.
     */
    public final class UninstallProgressListener implements RecoverySystem.ProgressListener {
        private int progress;
        private int max;

        /**
         * Starts a new run: progress 0, max 1 and the dialog at 0.
         */
        public void reset() {
            this.progress = 0;
            setMax(1);
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    ExtraDataUninstallActivity.this.progressDialog.setProgress(0);
                }
            };
            ExtraDataUninstallActivity.this.runOnUiThread(runnable);
        }
        public void setMax(int max) {
            // Clamps to at least 1, so zero or negative values cannot cause division by zero
            // below; setMax(0) gives max 1.
            this.max = Math.max(max, 1);
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    // The dialog's max is always 100 because the value shown is a percentage,
                    // whatever max the listener holds.
                    ExtraDataUninstallActivity.this.progressDialog.setMax(100);
                }
            };
            ExtraDataUninstallActivity.this.runOnUiThread(runnable);
        }

        @Override
        public void onProgress(int i) {
            // onProgress takes deltas, not absolute values: with max 250, calls of 50 and then 75
            // give progress 125.
            this.progress += i;
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    // Continuing the example, 125 × 100 / 250 = 50 shows 50; an overshoot such as
                    // 300 / 250 is capped at 100.
                    ExtraDataUninstallActivity.this.progressDialog.setProgress((int) Math.floor(Math.min((UninstallProgressListener.this.progress * 100.0f) / UninstallProgressListener.this.max, 100.0f)));
                }
            };
            ExtraDataUninstallActivity.this.runOnUiThread(runnable);
        }
    }
}
