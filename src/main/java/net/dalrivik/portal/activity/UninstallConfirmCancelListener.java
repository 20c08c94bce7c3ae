/*
 * When the dialog is canceled, dismisses the dialog obtained from the activity's getConfirmDialog
 * rather than the argument, then finishes the activity with RESULT_CANCELED.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;

final class UninstallConfirmCancelListener implements DialogInterface.OnCancelListener {
	final ExtraDataUninstallActivity activity;

	UninstallConfirmCancelListener(ExtraDataUninstallActivity activity) {
		this.activity = activity;
    }

	@Override
	public final void onCancel(DialogInterface dialog) {
		ExtraDataUninstallActivity.getConfirmDialog(activity).dismiss();
		activity.finishWithResult(Activity.RESULT_CANCELED);
	}
}
