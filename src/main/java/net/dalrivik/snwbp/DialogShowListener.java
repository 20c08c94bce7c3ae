/*
 * When the alert dialog appears, each of its positive and negative buttons that exists and has a
 * non-empty label is passed, with the owning fragment, to SnwDialogFragment.fitButtonText.
 */
package net.dalrivik.snwbp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

final class DialogShowListener implements DialogInterface.OnShowListener {
	final SnwDialogFragment dialogFragment;
	
	DialogShowListener(SnwDialogFragment fragment) {
		dialogFragment = fragment;
	}
	
	@Override
	public final void onShow(DialogInterface dialog) {
		Button button;
		AlertDialog alertDialog = (AlertDialog)dialog;
		// getButton returns null for a button the dialog never got, so both checks are needed
		// before reading the text.
		if ((button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)) != null 
				&& button.getText().length() > 0) {
			SnwDialogFragment.fitButtonText(dialogFragment, button);
		}
		if ((button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)) != null 
				&& button.getText().length() > 0) {
			SnwDialogFragment.fitButtonText(dialogFragment, button);
		}
	}
}
