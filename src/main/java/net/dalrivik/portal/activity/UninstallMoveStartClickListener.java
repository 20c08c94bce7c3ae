/*
 * Handles the click that moves the selected entry's extra data between storages. It first compares
 * the entry's total size with free space at the destination, then runs the move on an AsyncTask.
 * The task shows a horizontal progress dialog while moving and replaces it with a success or error
 * dialog when done. The task is stored through setCurrentTask before execute() is called.
 * Cancelling the task dismisses the dialogs and finishes the activity with RESULT_CANCELED.
 */
package net.dalrivik.portal.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

final class UninstallMoveStartClickListener implements View.OnClickListener {

	final ExtraDataUninstallActivity activity;

	UninstallMoveStartClickListener(final ExtraDataUninstallActivity activity) {
		this.activity = activity;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onClick(final View v) {
		// Status 2 means the data goes to internal storage, so internal free space is checked; any
		// other status checks external space.
		final long spaceAvailable = ExtraDataUninstallActivity
				.getSelectedEntry().getStatus() == 2 ? ExtraDataUninstallActivity
				.getFreeInternalSpace(activity) : ExtraDataUninstallActivity
				.getFreeExternalSpace(activity);

		// Requires strictly more free space than the total size; otherwise the click does nothing.
		if (ExtraDataUninstallActivity.getSelectedEntry().getTotalSize() < spaceAvailable) {
			ExtraDataUninstallActivity.setCurrentTask(new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(final Void... arg0) {
					// Any exception from moveData is printed and turned into false, so
					// onPostExecute shows the error dialog.
					try {
						return ExtraDataUninstallActivity.moveData(activity);
					} catch (Exception exception) {
						exception.printStackTrace();
						return false;
					}
				}

				@Override
				protected void onCancelled() {
					ExtraDataUninstallActivity.getProgressDialog(activity).dismiss();
					ExtraDataUninstallActivity.getMoveDialog(activity).dismiss();
					activity.finishWithResult(Activity.RESULT_CANCELED);
				}

				@Override
				protected void onPreExecute() {
					// Records the start time before the move begins.
					ExtraDataUninstallActivity.setElapsedTime(System.currentTimeMillis());
					final int code = ExtraDataUninstallActivity
							.getSelectedEntry().getStatus();
					ExtraDataUninstallActivity.setSelectedIndex(code);

					ExtraDataUninstallActivity.runAndWait(0);

					// A new progress dialog is created for each run, and the progress listener is
					// reset before the dialog is shown.
					ExtraDataUninstallActivity
							.setProgressDialog(activity, new ProgressDialog(activity));
					ExtraDataUninstallActivity.getProgressDialog(activity).setProgressStyle(
							ProgressDialog.STYLE_HORIZONTAL);
					ExtraDataUninstallActivity.getProgressDialog(activity).setCancelable(false);
					ExtraDataUninstallActivity.getProgressDialog(activity).setMessage(
							"\u30d5\u30a1\u30a4\u30eb\u79fb\u52d5\u4e2d...");
					ExtraDataUninstallActivity.getProgressListener(activity).reset();
					ExtraDataUninstallActivity.getProgressDialog(activity).show();
				}

				@Override
				protected void onPostExecute(final Boolean success) {
					// Clears the pending task before choosing which result dialog to show.
					ExtraDataUninstallActivity.setPendingTask(null);
					try {
						if (success) {
							ExtraDataUninstallActivity
									.runAndWait(2);

							ExtraDataUninstallActivity.getSuccessDialog(activity).setMessage(
									"\u79fb\u52d5\u306b\u6210\u529f\u3057\u307e\u3057\u305f");
							ExtraDataUninstallActivity.getSuccessDialog(activity).show();
							ExtraDataUninstallActivity.markDialogVisible();
							ExtraDataUninstallActivity.setCurrentDialog(
									activity, ExtraDataUninstallActivity
											.getSuccessDialog(activity));
						} else {
							ExtraDataUninstallActivity
									.runAndWait(1);

							ExtraDataUninstallActivity.getErrorDialog(activity).setMessage(
									"\u79fb\u52d5\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
							ExtraDataUninstallActivity.getErrorDialog(activity).show();
							ExtraDataUninstallActivity.markDialogVisible();
							ExtraDataUninstallActivity.setCurrentDialog(
									activity, ExtraDataUninstallActivity
											.getErrorDialog(activity));
						}
					} finally {
						// The progress and move dialogs are dismissed even if showing the result
						// dialog throws.
						ExtraDataUninstallActivity.getProgressDialog(activity)
								.dismiss();
						ExtraDataUninstallActivity.getMoveDialog(activity).dismiss();
					}
				}
			});
			ExtraDataUninstallActivity.getCurrentTask().execute();
		}
	}
}
