/*
 * On any button, finishes the uninstall activity with result code -2. That differs from RESULT_OK
 * (-1) and RESULT_CANCELED (0).
 */
package net.dalrivik.portal.activity;

import android.content.DialogInterface;

final class UninstallCancelClickListener implements DialogInterface.OnClickListener {
	final ExtraDataUninstallActivity activity;

	UninstallCancelClickListener(ExtraDataUninstallActivity activity) {
		this.activity = activity;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finishWithResult(-2);
	}
}
