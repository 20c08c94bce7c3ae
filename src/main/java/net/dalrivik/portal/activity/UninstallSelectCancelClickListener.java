/*
 * Cancel handler for the uninstall select dialog, holding the activity it acts on.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.view.View;

/**
 * Closes the select dialog and finishes the activity with RESULT_CANCELED.
 */
final class UninstallSelectCancelClickListener implements View.OnClickListener {
	final ExtraDataUninstallActivity activity;

	UninstallSelectCancelClickListener(ExtraDataUninstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// The dialog is dismissed before finishing so it is not left attached to an activity that
		// is closing.
		ExtraDataUninstallActivity.getSelectDialog(activity).dismiss();
		activity.finishWithResult(Activity.RESULT_CANCELED);
	}
}
