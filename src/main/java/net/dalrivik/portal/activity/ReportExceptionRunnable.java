/*
 * Handles a general download exception. It clears the download service's downloading flag, logs
 * the exception with its stack trace only when debug mode is nonzero, passes it to the activity's
 * error handler, and then runs the failure hook.
 */
package net.dalrivik.portal.activity;

import android.util.Log;

import net.dalrivik.portal.activity.ExtraDataDownloadActivity.DownloadProgressCallback;

import app.config.AppConfig;
import app.utils.DebugLog;

final class ReportExceptionRunnable implements Runnable {
	final DownloadProgressCallback holder;
	final Exception exception;

	ReportExceptionRunnable(DownloadProgressCallback holder, Exception exception) {
		this.holder = holder;
		this.exception = exception;
	}

	@Override
	public void run() {
		Throwable e = exception;
		ExtraDataDownloadActivity.getDownloadService().setDownloading(false);
		if (AppConfig.debugMode != 0) {
			Log.d("777portal", DebugLog.formatMessage("Exception "), e);
		}
		ExtraDataDownloadActivity owner = holder.activity;
		owner.handleDownloadError(e);
		ExtraDataDownloadActivity.onDownloadFailed(holder.activity);
	}
}
