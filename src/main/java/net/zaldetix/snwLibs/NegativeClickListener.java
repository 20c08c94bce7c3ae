/*
 * Forwards a click on the custom dialog's negative button to the fragment's stored callback, and
 * does nothing when no callback is set.
 */
package net.zaldetix.snwLibs;

import android.view.View;

final class NegativeClickListener implements View.OnClickListener {
	final SnwDialogFragment fragment;
	
	NegativeClickListener(SnwDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View view) {
		SnwDialogFragment.DialogCallback callback = fragment.getCallback();
		if (callback != null) {
			callback.onNegative();
		}
	}
}
