/*
 * Click handler that, when an SD card path is known, replaces the select dialog with the move
 * dialog for the selected entry. It reads free internal and external space from the activity and
 * uses the entry's status to pick which figure applies and how the source and target labels read.
 * The entry's total size is then compared with that free space to style the info button as enabled
 * or disabled. Nothing happens, and the select dialog stays open, when no SD card path exists or
 * the external reading is -1.
 */
package net.dalrivik.portal.activity;

import android.annotation.TargetApi;
import android.view.View;
import android.widget.TextView;

import app.utils.DebugLog;

import net.dalrivik.gp.ps007c.R;

final class MoveDataClickListener implements View.OnClickListener {
	final ExtraDataUninstallActivity activity;

	MoveDataClickListener(ExtraDataUninstallActivity extraDataUninstallActivity) {
		activity = extraDataUninstallActivity;
	}

	@Override
	@TargetApi(21)
	public final void onClick(View view) {
		if (activity.getSdCardPath() != null) {
			// Free space on the storage the data would be moved to
			long availableSize = ExtraDataUninstallActivity.getFreeInternalSpace(activity);
			long externalSize = ExtraDataUninstallActivity.getFreeExternalSpace(activity);
			// Status 2 keeps the internal figure; any other status uses the external one.
			if (ExtraDataUninstallActivity.getSelectedEntry().getStatus() != 2) {
				availableSize = externalSize;
			}
			// The -1 check is made on the external reading even when the internal figure is the
			// one shown.
			if (externalSize != -1L) {
				ExtraDataUninstallActivity.getSelectDialog(activity).dismiss();
				TextView textView = ExtraDataUninstallActivity.getMoveDialogMove(activity);
				textView.setText(String.format("%sの追加データを移動します。", ExtraDataUninstallActivity.getSelectedEntry().getTitle()));
				textView = ExtraDataUninstallActivity.getMoveDialogText(activity);
				String sourceLabel;
				String targetLabel;
				String destinationLabel;
				// With status 2 the source label is the SD card and the other two labels are the
				// device; any other status gives the reverse.
				if (ExtraDataUninstallActivity.getSelectedEntry().getStatus() == 2) {
					sourceLabel = "SDカード";
				} else {
					sourceLabel = "本体";
				}
				if (ExtraDataUninstallActivity.getSelectedEntry().getStatus() == 2) {
					targetLabel = "本体";
				} else {
					targetLabel = "SDカード";
				}
				if (ExtraDataUninstallActivity.getSelectedEntry().getStatus() == 2) {
					destinationLabel = "本体";
				} else {
					destinationLabel = "SDカード";
				}
				StringBuilder sizeBuilder = new StringBuilder();
				// Integer division truncates to whole megabytes, e.g. 1,572,864 bytes gives "1MB".
				sizeBuilder.append(Long.toString(availableSize / 1048576L));
				sizeBuilder.append("MB");
				textView.setText(activity.getString(R.string.uninstall_move_info, new Object[]{sourceLabel, targetLabel, destinationLabel, sizeBuilder.toString()}));
				StringBuilder logBuilder = new StringBuilder();
				logBuilder.append("extraData.getSize(): ");
				logBuilder.append(ExtraDataUninstallActivity.getSelectedEntry().getTotalSize());
				logBuilder.append(",availableSize: ");
				logBuilder.append(availableSize);
				DebugLog.logDebug(logBuilder.toString());
				// The comparison is strict, so a total size equal to the free space gets the
				// disabled style.
				if (ExtraDataUninstallActivity.getSelectedEntry().getTotalSize() < availableSize) {
					ExtraDataUninstallActivity.getMoveDialogInfo(activity).setBackground(activity.getDrawable(R.drawable.dialog_btn_uninstall_enabled_l));
					ExtraDataUninstallActivity.getMoveDialogInfo(activity).setTextColor(-1);
				} else {
					ExtraDataUninstallActivity.getMoveDialogInfo(activity).setBackground(activity.getDrawable(R.drawable.dialog_btn_uninstall_disabled_l));
					ExtraDataUninstallActivity.getMoveDialogInfo(activity).setTextColor(-7829368);
				}
				ExtraDataUninstallActivity.getMoveDialog(activity).show();
			}
		}
	}
}
