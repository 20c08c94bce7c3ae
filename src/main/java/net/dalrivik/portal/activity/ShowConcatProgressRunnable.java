/*
 * Prepares the merging step. The progress-bar dialog's maximum becomes the number of update-list
 * items, and the merging dialog's message becomes the service title for the app id plus a fixed
 * suffix. The dialog is then shown, but if the activity is already finishing, a short toast
 * appears instead.
 */
package net.dalrivik.portal.activity;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.gp.ps007c.R;
import net.dalrivik.portal.activity.ExtraDataDownloadActivity.DownloadProgressCallback;

final class ShowConcatProgressRunnable implements Runnable {
	final List list;
	final DownloadProgressCallback holder;

	ShowConcatProgressRunnable(DownloadProgressCallback holder, ArrayList updateList) {
		this.holder = holder;
		list = updateList;
	}

	@Override
	public void run() {
		int listSize = list.size();
		ExtraDataDownloadActivity.getProgressBarDialog(holder.activity).setMaxProgress(listSize);
		ExtraDataDownloadActivity.getMergingDialog(holder.activity).setMessage(ExtraDataDownloadActivity
				.getDownloadService().getTitle(
				ExtraDataDownloadActivity.getAppIdText())
				+ "の追加データを結合中です。");
		// A finishing activity gets only the short dl_concat toast, not the dialog.
		if (!holder.activity.isFinishing()) {
			ExtraDataDownloadActivity.getMergingDialog(holder.activity).show();
		} else {
			Toast.makeText(holder.activity, R.string.dl_concat,
					Toast.LENGTH_SHORT).show();
		}
	}
}
