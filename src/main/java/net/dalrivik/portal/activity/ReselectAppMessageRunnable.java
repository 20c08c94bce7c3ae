/*
 * Closes the loading dialog and shows the reselect dialog, whose message is the
 * dialog_reselect_app format string filled by String.format with the app title that
 * NewestCheckTask passes in.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.gp.ps007c.R;

final class ReselectAppMessageRunnable implements Runnable {
    final NewestCheckTask task;
    final String m_message;

    ReselectAppMessageRunnable(final NewestCheckTask task, final String message) {
        this.task = task;
        this.m_message = message;
    }

    @Override
    public final void run() {
        ExtraDataDownloadActivity.dismissLoadingDialog(task.activity);
        ExtraDataDownloadActivity.getReselectDialog(task.activity).setMessage(String.format(task.activity.getString(R.string.dialog_reselect_app), m_message));
        ExtraDataDownloadActivity.getReselectDialog(task.activity).show();
    }
}
