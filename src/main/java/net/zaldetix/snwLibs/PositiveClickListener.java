/*
 * Forwards a click on the custom dialog's positive button to the onPositive of the fragment's
 * stored callback, and skips it when no callback is set.
 */
package net.zaldetix.snwLibs;

import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
	final SnwDialogFragment fragment;
	
	PositiveClickListener(SnwDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View view) {
		SnwDialogFragment.DialogCallback callback = fragment.getCallback();
		if (callback != null) {
			callback.onPositive();
		}
	}
}
