/*
 * Posts one download log record to the server: device model, member id, game id, the light and
 * external storage choices as 0 or 1, start time, end time and output type. outputType picks the
 * last two, with 0 giving an empty end time. The reply body is stored with setDownloadLogResult.
 * The task returns a NoOpRunnable only when the post gets HTTP 200, and returns null on any other
 * status, on a timeout or on an exception.
 */
package net.dalrivik.portal.activity;

import android.os.Build;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

import app.download.DownloadResponse;
import app.download.HttpSession;
import app.download.UserAgentProvider;
import app.utils.DebugLog;
import app.utils.RunnableAsyncTask;

final class PostOutputLogTask extends RunnableAsyncTask<Void> {
    /**
     * Selects dl_end and output_type: 0 sends no end time, and any other value stamps the current
     * time.
     */
    final int outputType;

    @Override
    protected final Runnable doInBackground(final Void[] voids) {
        Runnable task = new NoOpRunnable();
        try {
            // Formats in the device's default time zone with 24-hour hours.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Map<String, String> postData = new HashMap<String, String>();
            postData.put("device", Build.MODEL);
            postData.put("member_id", ExtraDataDownloadActivity.getMemberId());
            postData.put("game_id", ExtraDataDownloadActivity.getAppIdText());
            String dataType;
            // data_type is "1" when the light data set is selected, otherwise "0".
            if (ExtraDataDownloadActivity.isLightSelected()) {
                dataType = "1";
            } else {
                dataType = "0";
            }
            postData.put("data_type", dataType);
            // Boxed as a Long because DateFormat.format(Object) treats a Number as epoch
            // milliseconds.
            postData.put("dl_start", formatter.format(Long.valueOf(ExtraDataDownloadActivity.currentDlStartTime)));
            String dlEnd;
            if (outputType == 0) {
                dlEnd = "";
            } else {
                dlEnd = formatter.format(Long.valueOf(System.currentTimeMillis()));
            }
            postData.put("dl_end", dlEnd);
            String dlCategory;
            if (ExtraDataDownloadActivity.isExternalStorageSelected()) {
                dlCategory = "1";
            } else {
                dlCategory = "0";
            }
            postData.put("dl_category", dlCategory);
            String outputTypeText;
            // Maps 0 to "0", 1 to "1" and every other value, including negatives, to "2"; e.g.
            // outputType 5 sends output_type 2 with the current time as dl_end.
            if (outputType == 0) {
                outputTypeText = "0";
            } else {
                if (outputType == 1) {
                    outputTypeText = "1";
                } else {
                    outputTypeText = "2";
                }
            }
            postData.put("output_type", outputTypeText);

            DebugLog.logDebug("POST = " + postData.toString());

            HttpSession session = new HttpSession(
                    ExtraDataDownloadActivity.getDownloadLogPath(),
                    postData
            );
            session.usePost();
            session.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            try {
                final DownloadResponse response = session.execute();
                // Only HTTP 200 counts; otherwise the body is not read and the task returns null.
                if (response.getStatusCode() != HttpStatus.SC_OK) {
                    DebugLog.logError("Output Log response ERROR " + response.getStatusCode());
                    return null;
                }

                // Decoded with the platform default charset; the stored text is what
                // getDownloadLogResult reads back.
                ExtraDataDownloadActivity.setDownloadLogResult(new String(response.getBody()));
                DebugLog.logDebug("REQUEST : " + ExtraDataDownloadActivity.getDownloadLogResult());
            } catch (final ConnectTimeoutException e) {
                DebugLog.logErrorWithThrowable("Output Log timeout 1", e);
                return null;
            } catch (final SocketTimeoutException e) {
                DebugLog.logErrorWithThrowable("Output Log SocketTimeoutException", e);
                return null;
            } catch (final Exception e) {
                DebugLog.logErrorWithThrowable("Output Log error", e);
                return null;
            }

            DebugLog.logDebug("HTTP OK");
            return task;

        } catch (Exception e) {
            DebugLog.logError("ERROR " + e.toString());
        } finally {
            // Cleared on every outcome, so runFinishTask stops waiting as soon as the post ends.
            ExtraDataDownloadActivity.clearResultPending();
        }
        return null;
    }

    PostOutputLogTask(final int type) {
        this.outputType = type;
    }
}
