/*
 * On click, finishes the uninstall activity with RESULT_CANCELED without dismissing the dialog
 * itself; the which argument is ignored.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;

final class UninstallNegativeListener implements DialogInterface.OnClickListener {
	final ExtraDataUninstallActivity activity;

	UninstallNegativeListener(ExtraDataUninstallActivity activity) {
		this.activity = activity;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finishWithResult(Activity.RESULT_CANCELED);
	}
}
