/*
 * Button handler held by the uninstall activity, which supplies through a static accessor the
 * confirm dialog to close before the activity is finished.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.view.View;

/**
 * Closes the confirm dialog and finishes the activity with RESULT_CANCELED.
 */
final class DismissClickListener implements View.OnClickListener {
    final ExtraDataUninstallActivity activity;

    DismissClickListener(ExtraDataUninstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is closed before finishing, so it is not left open over a finishing activity.
        ExtraDataUninstallActivity.getConfirmDialog(activity).dismiss();
        activity.finishWithResult(Activity.RESULT_CANCELED);
    }
}
