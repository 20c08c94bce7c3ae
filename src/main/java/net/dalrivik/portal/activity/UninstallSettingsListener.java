/*
 * Opens the system's application settings screen through the APPLICATION_SETTINGS action. Neither
 * the dialog nor the uninstall activity is closed here.
 */
package net.dalrivik.portal.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class UninstallSettingsListener implements DialogInterface.OnClickListener {
	final ExtraDataUninstallActivity activity;

	UninstallSettingsListener(ExtraDataUninstallActivity activity) {
		this.activity = activity;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		/* アプリケーションの設定画面を表す */
		Intent intent = new Intent();
		intent.setAction("android.settings.APPLICATION_SETTINGS");
		// startActivity throws ActivityNotFoundException if nothing handles this action.
		activity.startActivity( intent );
	}
}
