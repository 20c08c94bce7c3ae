package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling the move dialog closes it and finishes the activity with RESULT_CANCELED.
 */
final class UninstallMoveCancelListener implements DialogInterface.OnCancelListener {
    final ExtraDataUninstallActivity activity;

    UninstallMoveCancelListener(ExtraDataUninstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        ExtraDataUninstallActivity.getMoveDialog(activity).dismiss();
        activity.finishWithResult(Activity.RESULT_CANCELED);
    }
}
