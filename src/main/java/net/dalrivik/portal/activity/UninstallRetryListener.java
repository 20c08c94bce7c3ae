/*
 * Dismisses the clicked dialog and finishes the uninstall activity with RESULT_OK, whichever
 * button index was pressed.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;

final class UninstallRetryListener implements DialogInterface.OnClickListener {
	final ExtraDataUninstallActivity activity;

	UninstallRetryListener(ExtraDataUninstallActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finishWithResult(Activity.RESULT_OK);
	}
}
