/*
 * Click handler in the uninstall screen: it dismisses the move dialog first and then closes the
 * activity with RESULT_CANCELED.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.view.View;

final class UninstallDismissClickListener implements View.OnClickListener {
	UninstallDismissClickListener(ExtraDataUninstallActivity activity){
		this.activity = activity;
	}
	
	final ExtraDataUninstallActivity activity;
	
	@Override
	public final void onClick(View v){
		ExtraDataUninstallActivity.getMoveDialog(this.activity).dismiss();
		activity.finishWithResult(Activity.RESULT_CANCELED);
	}
}
