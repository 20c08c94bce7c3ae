/*
 * Hosts one synchronous exchange. onCreate creates the connector, which binds to the service, and
 * onResume shows a progress dialog. Once connected, startWorker runs CommResultTask, which posts
 * back to hide the progress dialog and then shows the error dialog or finishes. Dialog changes
 * requested while paused are recorded in the pending flags and replayed by onResume, since
 * fragment transactions committed after the state is saved throw IllegalStateException. Retry
 * buttons start a new worker over the same connection.
 */
package net.dalrivik.snwComm;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import util.EnumValues;

import app.progress.ProgressDialogFragment;

import net.dalrivik.gp.ps007c.R;

public class snwCommActivity extends AppCompatActivity implements CommDialogFragment.DialogResultListener {
    private Handler handler = new Handler();
    private PortalServiceConnector connector = null;
    /**
     * Set in onCreate so the first onResume shows the progress dialog. CommResultTask clears it
     * when a response arrives, so a later resume does not show it again.
     */
    private boolean bindPending = false;
    /**
     * Records a request to dismiss the progress dialog that arrived while paused.
     */
    private boolean progressPending = false;
    /**
     * True only between onResume and onPause.
     */
    private boolean resumed = false;
    private boolean dialogPending = false;
    private Thread worker = null;

    private void showProgressDialog() {
        ProgressDialogFragment dialog;

        // The tag lookup keeps a second progress dialog from opening, for example on a retry while
        // one is still showing.
        if (getSupportFragmentManager().findFragmentByTag("COMM_PROGRESS_DIALOG") != null) {
            return;
        }

        dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("SNWCOMM_PROGRESS_DIALOG_STYLE", 0);
        args.putString("SNWCOMM_PROGRESS_DIALOG_TITLE", "");
        args.putString("SNWCOMM_PROGRESS_DIALOG_MESSAGE", "");
        args.putBoolean("SNWCOMM_PROGRESS_DIALOG_CANCEL_BUTTON", false);
        args.putInt("SNWCOMM_PROGRESS_DIALOG_MAX", 100);
        args.putInt("SNWCOMM_PROGRESS_DIALOG_CURRENT", 0);
        dialog.setArguments(args);
        // This writes into the same Bundle passed to setArguments, replacing the empty message.
        dialog.getArguments().putString("SNWCOMM_PROGRESS_DIALOG_MESSAGE", "通信中...");

        Dialog androidDialog = dialog.getDialog();
        if (androidDialog != null) {
            int style = dialog.getArguments().getInt("SNWCOMM_PROGRESS_DIALOG_STYLE");
            int viewId = EnumValues.values(2)[style] == 1 ? R.id.text_view_circle : R.id.text_view_bar;
            View content = androidDialog.findViewById(viewId);
            if (content instanceof TextView) {
                ((TextView)content).setText("通信中...");
            }
        }

        dialog.show(getSupportFragmentManager(), "COMM_PROGRESS_DIALOG");
    }

    private void showDialog() {
        // While paused, the request is remembered and onResume calls this again.
        if (!resumed) {
            dialogPending = true;
            return;
        }

        // At most one error dialog is shown at a time.
        if (getSupportFragmentManager().findFragmentByTag("COMM_ACTIVITY_DIALOG") != null) {
            return;
        }

        CommDialogFragment dialog = new CommDialogFragment();
        Bundle args = new Bundle();
        args.putInt("SNWCOMM_DIALOG_ICON", 0);
        args.putString("SNWCOMM_DIALOG_TITLE", "");
        args.putString("SNWCOMM_DIALOG_MESSAGE", "");
        args.putString("SNWCOMM_DIALOG_POSITIVE_TEXT", "");
        args.putString("SNWCOMM_DIALOG_NEGATIVE_TEXT", "");
        args.putBoolean("SNWCOMM_DIALOG_CANCELABLE", true);
        dialog.setArguments(args);

        String text = snwComm.errorMessage;
        dialog.getArguments().putString("SNWCOMM_DIALOG_MESSAGE", text);
        // This overrides the cancelable default set above in both the fragment and its arguments,
        // so neither the back key nor outside touches close the dialog.
        dialog.setCancelable(false);

        // The buttons follow the code: 1 gives retry only, 2 gives retry and cancel, and 3 gives
        // OK only. Any other code returns without showing a dialog.
        switch (snwComm.errorCode) {
            case 1:
                dialog.getArguments().putString("SNWCOMM_DIALOG_POSITIVE_TEXT", "リトライ");
                // "" removes the negative button.
                dialog.setNegativeText("");
                break;
            case 2:
                dialog.getArguments().putString("SNWCOMM_DIALOG_POSITIVE_TEXT", "リトライ");
                dialog.setNegativeText("キャンセル");
                break;
            case 3:
                dialog.getArguments().putString("SNWCOMM_DIALOG_POSITIVE_TEXT", "OK");
                dialog.setNegativeText("");
                break;
            default:
                return;
        }
        dialog.show(getSupportFragmentManager(), "COMM_ACTIVITY_DIALOG");
    }

    @Override
    public final void onNegativeClick(String tag) {
        // The listener receives callbacks from every CommDialogFragment attached to this activity,
        // so only the error dialog's tag is acted on.
        if (tag.equals("COMM_ACTIVITY_DIALOG")) {
            switch (snwComm.errorCode) {
                case 2:
                    // The error state is cleared so the next exchange starts fresh.
                    setResult(RESULT_CANCELED, new Intent());
                    dismissDialog();
                    snwComm.errorCode = 0;
                    snwComm.errorMessage = null;
                    snwComm.targetActivity = null;
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onPositiveClick(String tag) {
        if (tag.equals("COMM_ACTIVITY_DIALOG")) {
            switch (snwComm.errorCode) {
                case 3:
                    // The error fields are kept, so snwComm.onActivityResult can still act on
                    // targetActivity and errorMessage.
                    setResult(RESULT_OK, new Intent());
                    dismissDialog();
                    finish();
                    break;
                case 1:
                case 2:
                    // On retry, the progress dialog is shown, the error state is cleared, and a
                    // new CommResultTask fetches again through the connection that is already
                    // open.
                    showProgressDialog();
                    snwComm.errorCode = 0;
                    snwComm.errorMessage = null;
                    snwComm.targetActivity = null;
                    // This replaces the earlier worker reference, so onDestroy interrupts only the
                    // latest worker.
                    worker = new Thread(new CommResultTask(this));
                    worker.start();
                    dismissDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called from the service connection callback on the main thread; it clears any old error
     * state before the first fetch.
     */
    public final void startWorker() {
        snwComm.errorCode = 0;
        snwComm.errorMessage = null;
        snwComm.targetActivity = null;
        worker = new Thread(new CommResultTask(this));
        worker.start();
    }

    /**
     * These static accessors let CommResultTask reach this activity's private state.
     */
    static Handler getHandler(snwCommActivity activity) {
        return activity.handler;
    }
    static PortalConnector getConnector(snwCommActivity activity) {
        return activity.connector;
    }
    static void clearBindPending(snwCommActivity activity) {
        activity.bindPending = false;
    }
    static void dismissProgressStatic(snwCommActivity activity) {
        activity.dismissProgress();
    }
    static void showDialogStatic(snwCommActivity activity) {
        activity.showDialog();
    }

    private void dismissDialog() {
        Fragment target;

        target = getSupportFragmentManager().findFragmentByTag("COMM_ACTIVITY_DIALOG");
        if (target != null && target.isAdded() && target instanceof CommDialogFragment) {
            ((CommDialogFragment)target).dismiss();
        }
    }

    private void dismissProgress() {
        Fragment target;

        // While paused, the dismissal is deferred to onResume.
        if (!resumed) {
            progressPending = true;
            return;
        }

        target = getSupportFragmentManager().findFragmentByTag("COMM_PROGRESS_DIALOG");
        if (target != null && target.isAdded() && target instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment)target).dismiss();
        }
    }

    @Override
    public final void onCancelled(String tag) {

    }

    @Override
    public final void onDismissed(String tag) {

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancel made before the activity started finishes it with no result set, which the
        // caller sees as RESULT_CANCELED.
        if (snwComm.cancelled) {
            finish();
            return;
        }

        if (snwComm.requestData != null) {
            bindPending = true;
            connector = new PortalServiceConnector(this);
        } else {
            // Without request data no connector is made; the error dialog uses the current snwComm
            // error fields, and because the activity is not yet resumed it opens in onResume.
            showDialog();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // CommResultTask checks Thread.interrupted after its fetch, and then finishes without
        // delivering a result.
        if (worker != null && worker.getState() != Thread.State.TERMINATED) {
            worker.interrupt();
        }
        if (connector != null) {
            // unbind also marks the connector released, so a bind that is still scheduled does
            // nothing.
            connector.unbind();
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected final void onResume() {
        super.onResume();

        resumed = true;
        // The pending actions replay in this order: show the progress dialog, dismiss it, then
        // show the error dialog, so an error dialog never ends up beneath a progress dialog that
        // is still open.
        if (bindPending) {
            showProgressDialog();
            bindPending = false;
        }
        if (progressPending) {
            dismissProgress();
            progressPending = false;
        }
        if (dialogPending) {
            showDialog();
            dialogPending = false;
        }
    }
}
