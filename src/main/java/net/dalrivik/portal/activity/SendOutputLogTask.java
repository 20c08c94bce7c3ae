/*
 * Posts a resource-move log in the background and stores the reply body as the uninstall
 * activity's pending key. The fields come from the device model and the uninstall activity's
 * static state: member id, selected entry, start time and selected index. The request is sent as a
 * POST with the shared user agent.
 */
package net.dalrivik.portal.activity;

import android.os.Build;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;

import app.download.DownloadResponse;
import app.download.HttpSession;
import app.download.UserAgentProvider;
import app.utils.DebugLog;
import app.utils.RunnableAsyncTask;

final class SendOutputLogTask extends RunnableAsyncTask {
	/**
	 * 0 sends an empty move_end and output_type 0, and 1 sends output_type 1. Any other value
	 * sends 2. Every nonzero value adds the current time as the end.
	 */
	final int outputType;

	// Returns a runnable when the log was sent, null on any failure
	@Override
	protected final Object doInBackground(Object[] params) {
		Runnable result = new NoOpRunnable();
		try {
			// The format uses the default locale and time zone, so both timestamps are local
			// times.
			SimpleDateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

			HashMap parameters = new HashMap();
			parameters.put("device", Build.MODEL);
			parameters.put("member_id", ExtraDataUninstallActivity.getMemberId());
			parameters.put("game_id", ExtraDataUninstallActivity.getSelectedEntry().getAppId());
			// data_type is 1 only when the size category is exactly 1; any other category sends 0.
			parameters.put("data_type", ExtraDataUninstallActivity.getSelectedEntry().getSizeCategory() == 1 ? "1"
					: "0");
			parameters.put("move_start", df.format(ExtraDataUninstallActivity.getElapsedTime()));
			parameters.put("move_end", outputType == 0 ? "" : df.format(Long.valueOf(System.currentTimeMillis())));
			// Index 1 sends move_type 0 and any other index sends 1; for example, index 0 sends 1.
			parameters.put("move_type", ExtraDataUninstallActivity.getSelectedIndex() == 1 ? "0"
					: "1");
			parameters.put("output_type", outputType == 0 ? "0"
					: outputType == 1 ? "1"
					: "2");

			DebugLog.logDebug("POST = " + parameters.toString());

			HttpSession session = new HttpSession(ExtraDataUninstallActivity.getResourceMoveLogUrl(), parameters);
			session.usePost();
			String ua = UserAgentProvider.getInstance().getUserAgent();
			session.setUserAgent(ua);
			try {
				DownloadResponse repsonse = session.execute();
				// Returning here skips setPendingKey, so the earlier pending key is kept.
				if (repsonse.getStatusCode() != 200) {
					DebugLog.logError("Output Log response ERROR " + repsonse.getStatusCode());
					return null;
				}
				ExtraDataUninstallActivity.setPendingKey(new String(repsonse.getBody()));
				DebugLog.logDebug("REQUEST : " + ExtraDataUninstallActivity.getPendingKey());
			} catch (ConnectTimeoutException timeout) {
				DebugLog.logErrorWithThrowable("Output Log timeout 1", timeout);
				return null;
			} catch (SocketTimeoutException timeout2) {
				DebugLog.logErrorWithThrowable("Output Log SocketTimeoutException", timeout2);
				return null;
			} catch (Exception e) {
				DebugLog.logErrorWithThrowable("Output Log error", e);
				return null;
			}
			DebugLog.logDebug("HTTP OK");
		} catch (Exception e) {
			DebugLog.logError("ERROR " + e.toString());
			return null;
		} finally {
			// Cleared on every outcome, so runAndWait stops waiting as soon as the post ends.
			ExtraDataUninstallActivity.clearBusyFlag();
		}

		return result;
	}

	SendOutputLogTask(int outputType) {
		super();
		this.outputType = outputType;
	}
}
