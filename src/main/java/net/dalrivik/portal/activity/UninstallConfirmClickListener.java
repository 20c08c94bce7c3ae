/*
 * Click handler that moves from the select dialog to the uninstall confirmation: it dismisses the
 * select dialog, fills the confirm text and shows the confirm dialog.
 */
package net.dalrivik.portal.activity;

import android.view.View;
import android.widget.TextView;

import net.dalrivik.gp.ps007c.R;

final class UninstallConfirmClickListener implements View.OnClickListener {
	final ExtraDataUninstallActivity activity;

	UninstallConfirmClickListener(ExtraDataUninstallActivity activity2) {
		activity = activity2;
	}

	@Override
	public final void onClick(View view) {
		ExtraDataUninstallActivity.getSelectDialog(activity).dismiss();
		TextView textView = ExtraDataUninstallActivity.getConfirmText(activity);
		StringBuilder messageBuilder = new StringBuilder();
		// The title is joined directly to the confirm string with no separator, so the resource
		// text has to read as a continuation of the title.
		messageBuilder.append(ExtraDataUninstallActivity.getSelectedEntry().getTitle());
		messageBuilder.append(activity.getString(R.string.dialog_uninstall_confirm));
		textView.setText(messageBuilder.toString());
		ExtraDataUninstallActivity.getConfirmDialog(activity).show();
	}
}
