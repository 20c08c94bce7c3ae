/*
 * Checks the user's auth with the server before a download starts, unless the uninstall result
 * flag is set, which skips the request. It posts the auth hash from the intent, stores the reply's
 * errorCode in the activity's authStage, and succeeds only on HTTP 200 with result and status both
 * true. On success onPostExecute runs ActionKind.Start; on failure it shows an offline dialog
 * quoting authStage, whose button cancels the activity.
 */
package net.dalrivik.portal.activity;

import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import net.dalrivik.gp.ps007c.R;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import app.download.DownloadResponse;
import app.download.HttpSession;
import app.download.UserAgentProvider;
import app.utils.DebugLog;
import app.utils.DialogUtils;

final class OutputLogCheckTask extends AsyncTask<Void, Void, Boolean> {
    final ExtraDataDownloadActivity activity;

    @Override
    protected final Boolean doInBackground(final Void[] voids) {
        // The flag short-circuits to success; onPostExecute clears it, so only the next run after
        // it is set skips the request.
        if (ExtraDataDownloadActivity.getUninstallResult(activity)) {
            return true;
        } else {

            Map<String, String> postValue = new HashMap<String, String>();
            postValue.put("hash", activity.getIntent().getStringExtra("extra_auth_param"));
            HttpSession session = new HttpSession(
                    ExtraDataDownloadActivity.getAuthPath(),
                    postValue
            );
            session.usePost();
            session.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            try {
                final DownloadResponse response = session.execute();
                if (response.getStatusCode() != HttpStatus.SC_OK) {
                    DebugLog.logError("Output Log response ERROR " + response.getStatusCode());
                    return false;
                }

                String tmpResponseBody = new String(response.getBody());
                final JSONObject responseJson = new JSONObject(tmpResponseBody);

                // This is set before result and status are read, so a reply with result false
                // still leaves its errorCode for the dialog; if the request fails before this
                // line, authStage keeps its earlier value.
                activity.authStage = responseJson.getInt("errorCode");
                boolean result = responseJson.getBoolean("result");
                boolean status = responseJson.getBoolean("status");
                if (result && status) {
                    return true;
                }
            } catch (final ConnectTimeoutException e) {
                DebugLog.logErrorWithThrowable("Output Log timeout 1" , e);

            } catch (final SocketTimeoutException e) {
                DebugLog.logErrorWithThrowable("Output Log SocketTimeoutException", e);

            } catch (final Exception e) {

            }
            // Reached by timeouts, by a reply with result or status false, and by any other
            // exception, which is dropped without logging.
            return false;
        }
    }

    @Override
    protected final void onPostExecute(final Boolean result) {
        ExtraDataDownloadActivity.setUninstallResult(activity, false);

        super.onPostExecute(result);
        // Each of the three known codes only adds a log line; the dialog below shows the raw
        // number either way.
        if (activity.authStage == 1010) {
            DebugLog.logError("errorCode : 1010 ポストパラメータが不足しています");
        }
        if (activity.authStage == 1100) {
            DebugLog.logError("errorCode : 1100 getでのリクエスト等");
        }
        if (activity.authStage == 1200) {
            DebugLog.logError("errorCode : 1200 サーバ間での通信結果ステータスエラー");
        }

        if (result) {
            ExtraDataDownloadActivity.ActionKind.Start.execute(activity);

        } else {
            DialogUtils.createDialog(
                    activity,
                    activity.getString(R.string.dialog_offline_title),
                    "お手数ですがもう一度お試しください。("+activity.authStage+")" ,
                    "OK",
                    new OfflineDialogClickListener(this)
            ).show();
        }
    }

    OutputLogCheckTask(final ExtraDataDownloadActivity activity) {
        this.activity = activity;
    }
}
