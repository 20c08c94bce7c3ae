/*
 * Button handler that runs the data move in a background AsyncTask, stored as the uninstall
 * activity's pending task, and shows a success or an error dialog when it ends. The loading dialog
 * is shown before the work. It is closed afterwards together with the confirm dialog, whether the
 * task succeeds, fails or is cancelled.
 */
package net.dalrivik.portal.activity;

import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;

import net.dalrivik.gp.ps007c.R;

final class UninstallStartClickListener implements View.OnClickListener {
    final ExtraDataUninstallActivity activity;

    UninstallStartClickListener(ExtraDataUninstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The task is stored before it runs, since the last line starts it through getPendingTask.
        ExtraDataUninstallActivity.setPendingTask(new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                String[] items = (String[]) params;
                try {
                    // An IOException becomes Boolean.FALSE, so onPostExecute shows the error
                    // dialog.
                    return ExtraDataUninstallActivity.prepareDataMove(activity);
                } catch (IOException e) {
                    return Boolean.FALSE;
                }
            }

            @Override
            protected final void onPreExecute() {
                ExtraDataUninstallActivity.showLoadingDialog(activity);
            }

            @Override
            protected final void onPostExecute(Object result) {
                Boolean success = (Boolean) result;
                // The pending task is cleared first, so it no longer refers to a finished task.
                ExtraDataUninstallActivity.setPendingTask(null);
                try {
                    if (success.booleanValue()) {
                        // On success, a fixed message is shown, a dialog is marked as visible and
                        // the success dialog is recorded as the current one.
                        ExtraDataUninstallActivity.getSuccessDialog(activity).setMessage("削除に成功しました");
                        ExtraDataUninstallActivity.getSuccessDialog(activity).show();
                        ExtraDataUninstallActivity.markDialogVisible();
                        ExtraDataUninstallActivity.setCurrentDialog(activity, ExtraDataUninstallActivity.getSuccessDialog(activity));
                        return;
                    }
                    ExtraDataUninstallActivity.getErrorDialog(activity).setMessage(activity.getText(R.string.dialog_uninstall_error));
                    ExtraDataUninstallActivity.getErrorDialog(activity).show();
                    ExtraDataUninstallActivity.markDialogVisible();
                    ExtraDataUninstallActivity.setCurrentDialog(activity, ExtraDataUninstallActivity.getErrorDialog(activity));
                } finally {
                    ExtraDataUninstallActivity.dismissLoadingDialog(activity);
                    ExtraDataUninstallActivity.getConfirmDialog(activity).dismiss();
                }
            }

            @Override
            protected final void onCancelled() {
                ExtraDataUninstallActivity.dismissLoadingDialog(activity);
                ExtraDataUninstallActivity.getConfirmDialog(activity).dismiss();
            }
        });
        // The app ID of the selected entry is passed as the only parameter.
        ExtraDataUninstallActivity.getPendingTask().execute(new String[]{ExtraDataUninstallActivity.getSelectedEntry().getAppId()});
    }
}
