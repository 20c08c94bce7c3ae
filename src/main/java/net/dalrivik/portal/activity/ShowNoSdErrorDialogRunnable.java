/*
 * Dismisses the loading dialog and shows a full-screen, untitled dialog built from the no-SD error
 * layout. Pressing its OK button closes the dialog and starts the download with the task's forced
 * flag.
 */
package net.dalrivik.portal.activity;

import android.app.Dialog;
import android.view.View;

import net.dalrivik.gp.ps007c.R;

final class ShowNoSdErrorDialogRunnable implements Runnable {
	final DownloadExtraDataTask holder;

	ShowNoSdErrorDialogRunnable(DownloadExtraDataTask holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		DownloadExtraDataTask owner = holder;
		ExtraDataDownloadActivity.dismissLoadingDialog(owner.activity);
		final Dialog d = new Dialog(owner.activity,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		d.setContentView(R.layout.confirm_download_nosd_error_dialog);
		// Only this OK button starts the download. A Dialog can be canceled by default, so closing
		// it with the back key just closes it.
		d.findViewById(R.id.confirm_download_nosd_error_dialog_ok).setOnClickListener(new View.OnClickListener() {
		
					@Override
					public final void onClick(View view) {
						d.dismiss();
						DownloadExtraDataTask owner = holder;
						owner.activity.startDownload(owner.forced);
					}
		});
		d.show();
	}
}
