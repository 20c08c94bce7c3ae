/*
 * Signals that fetching the common JSON over HTTP failed.
 */
package app.download;

import android.annotation.SuppressLint;

import java.io.IOException;

@SuppressLint({"NewApi"})
public final class JsonFetchException extends IOException {
}
