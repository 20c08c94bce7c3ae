/*
 * Posted by ResourceCheckTask to show an error dialog when the common data fails. Its single yes
 * button runs the AbortError action on the held activity, and the failure is logged once the
 * dialog is shown.
 */
package net.dalrivik.portal.activity;

import android.content.DialogInterface;

import net.dalrivik.gp.ps007c.R;
import app.utils.DebugLog;
import app.utils.DialogUtils;

final class ShowDataErrorRunnable implements Runnable {
    final ResourceCheckTask holder;

    ShowDataErrorRunnable(ResourceCheckTask holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        DialogUtils.createDialog(
                holder.activity,
                holder.activity.getString(R.string.dialog_error),
                holder.activity.getString(R.string.dialog_common_data_error),
                holder.activity.getString(R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // This is the same action that AbortDownloadClickListener runs, so both
                        // error paths end the same way.
                        ExtraDataDownloadActivity.ActionKind.AbortError.execute(holder.activity);
                    }
                }).show();
        DebugLog.logDebug("common data download failure");
    }
}
