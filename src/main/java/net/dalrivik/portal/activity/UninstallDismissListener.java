/*
 * Dismisses the clicked dialog, then finishes the uninstall activity with RESULT_CANCELED,
 * whichever button index was pressed.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;

final class UninstallDismissListener implements DialogInterface.OnClickListener {
	final ExtraDataUninstallActivity activity;

	UninstallDismissListener(ExtraDataUninstallActivity activity) {
		this.activity = activity;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finishWithResult(Activity.RESULT_CANCELED);
	}
}
