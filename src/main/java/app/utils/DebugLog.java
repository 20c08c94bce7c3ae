/*
 * Writes to android.util.Log under one tag, and can append lines to a text file, but only when
 * AppConfig.debugMode is nonzero. Each log message is prefixed with the thread name and id plus
 * the file, line and method of the code that called the log method. That location is found by
 * indexing into the current stack trace.
 */
package app.utils;

import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import app.config.AppConfig;

public final class DebugLog {

    /**
     * This path is built from the EXTERNAL_STORAGE environment variable when the class loads.
     */
    private static final String logDir = System.getenv("EXTERNAL_STORAGE") + "/debuglog/";
    private static final String logFile = logDir + "portalLog.txt";

	public static void logError(final String msg) {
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
		// The frame index is fixed. The location points at the log method's caller only when this
		// runs through exactly one of the log methods above, and a direct call reports a different
		// frame.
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

        // On API level 23 and above nothing is written.
        if (Build.VERSION.SDK_INT >= 23)
            return;

        BufferedWriter buf = null;
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        // Frame 0 of a new Throwable is this method, so frame 1 is its caller.
        final String ml = ste[1].getMethodName() + " ( " + ste[1].getFileName() + ":" + ste[1].getLineNumber() + " ) " + msg;

        final File p = new File(logDir);
        if (!p.exists())
            p.mkdirs();

        try
        {
            // The file is opened in append mode, so each call adds one line to whatever is already
            // there.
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
        // Open failures were only printed, so a null writer means the line is dropped.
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
            // Closing flushes the buffered line and closes the underlying stream; without it the
            // line could be lost.
            buf.close();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }
}
