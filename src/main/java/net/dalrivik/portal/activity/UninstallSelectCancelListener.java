/*
 * Cancelling the selection dialog dismisses it and finishes the uninstall activity with
 * RESULT_CANCELED, so the caller sees the choice as abandoned.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;

final class UninstallSelectCancelListener implements DialogInterface.OnCancelListener {

	final ExtraDataUninstallActivity activity;

	UninstallSelectCancelListener(final ExtraDataUninstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		final ExtraDataUninstallActivity activity = this.activity;
		ExtraDataUninstallActivity.getSelectDialog(activity).dismiss();
		activity.finishWithResult(Activity.RESULT_CANCELED);
	}
}
