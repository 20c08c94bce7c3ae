package app.utils;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import app.config.AppConfig;

public final class DebugLog {

    public static final int unset = 0;
    /**
     * The path comes from the EXTERNAL_STORAGE environment variable; if it is unset it begins with
     * "null".
     */
    private static final String logDir = System.getenv("EXTERNAL_STORAGE") + "/debuglog/";
    private static final String logFile = logDir + "portalLog.txt";

    static {
        // The map is local, so building it has no effect outside this block.
        final HashMap<String, Integer> flags = new HashMap<String, Integer>();
        flags.put("FLAG_ACTIVITY_BROUGHT_TO_FRONT", Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        flags.put("FLAG_ACTIVITY_CLEAR_TOP", Intent.FLAG_ACTIVITY_CLEAR_TOP);
        flags.put("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET", Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        flags.put("FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS", Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        flags.put("FLAG_ACTIVITY_FORWARD_RESULT", Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        flags.put("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY", Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        flags.put("FLAG_ACTIVITY_MULTIPLE_TASK", Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        flags.put("FLAG_ACTIVITY_NEW_TASK", Intent.FLAG_ACTIVITY_NEW_TASK);
        flags.put("FLAG_ACTIVITY_NO_ANIMATION", Intent.FLAG_ACTIVITY_NO_ANIMATION);
        flags.put("FLAG_ACTIVITY_NO_HISTORY", Intent.FLAG_ACTIVITY_NO_HISTORY);
        flags.put("FLAG_ACTIVITY_NO_USER_ACTION", Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        flags.put("FLAG_ACTIVITY_PREVIOUS_IS_TOP", Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        flags.put("FLAG_ACTIVITY_REORDER_TO_FRONT", Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        flags.put("FLAG_ACTIVITY_RESET_TASK_IF_NEEDED", Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        flags.put("FLAG_ACTIVITY_SINGLE_TOP", Intent.FLAG_ACTIVITY_SINGLE_TOP);
        flags.put("FLAG_DEBUG_LOG_RESOLUTION", Intent.FLAG_DEBUG_LOG_RESOLUTION);
        flags.put("FLAG_FROM_BACKGROUND", Intent.FLAG_FROM_BACKGROUND);
        flags.put("FLAG_GRANT_READ_URI_PERMISSION", Intent.FLAG_GRANT_READ_URI_PERMISSION);
        flags.put("FLAG_GRANT_WRITE_URI_PERMISSION", Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        flags.put("FLAG_RECEIVER_REGISTERED_ONLY", Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        flags.put("FLAG_RECEIVER_REPLACE_PENDING", Intent.FLAG_RECEIVER_REPLACE_PENDING);
    }

	public static void logError(final String msg) {
        // Every log method does nothing when debugMode is 0.
        if (AppConfig.debugMode != 0)
            Log.e("777portal", DebugLog.formatMessage(msg));
	}

	public static void logErrorWithThrowable(final String msg, final Throwable tr) {
        if (AppConfig.debugMode != 0)
            Log.e("777portal", DebugLog.formatMessage(msg), tr);
	}

	public static void logInfo(final String msg) {
        if (AppConfig.debugMode != 0)
            Log.i("777portal", DebugLog.formatMessage(msg));
	}

	public static void logDebug(final String msg) {
        if (AppConfig.debugMode != 0)
            Log.d("777portal", DebugLog.formatMessage(msg));
	}

	public static void logVerbose(final String msg) {
        if (AppConfig.debugMode != 0)
            Log.v("777portal", DebugLog.formatMessage(msg));
	}

	public static String formatMessage(final String msg) {
		// Index 4 is skipped past getStackTrace, formatMessage and the log method to reach the
		// frame that called it.
		final StackTraceElement s = Thread.currentThread().getStackTrace()[4];
		final Thread t = Thread.currentThread();
		final long tId = t.getId();
		final String tName = t.getName();
		return "[" + tName + ":" + tId + "](" + s.getFileName() + ":" + s.getLineNumber() + ", " + s.getMethodName() + "()): " + msg;
	}

    public static void printException(final Exception e) {
        e.printStackTrace();
    }

    public static void writeToFile(final String msg) {
        if (AppConfig.debugMode == 0)
            return;

        // Logging to file is skipped on API 23 and above.
        if (Build.VERSION.SDK_INT >= 23)
            return;

        BufferedWriter buf = null;
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        // ste[1] is the direct caller of writeToFile.
        final String ml = ste[1].getMethodName() + " ( " + ste[1].getFileName() + ":" + ste[1].getLineNumber() + " ) " + msg;

        try
        {
            // keeps the IOException handler below compilable
            if (false) throw new IOException();

            final File p = new File(logDir);
            if (!p.exists())
                p.mkdirs();
            else p.isDirectory();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            // Opening in append mode keeps earlier lines, and each call writes a single line.
            final FileOutputStream os = new FileOutputStream(logFile, true);
            buf = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        }
        catch (final FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (final UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        if (buf == null)
            return;
        try
        {
            buf.append(ml).append("\n");
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            buf.close();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }
}
