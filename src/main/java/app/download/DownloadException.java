/*
 * IOException subtype that carries only a detail message for download failures.
 */
package app.download;

import java.io.IOException;

public final class DownloadException extends IOException {
    public DownloadException(final String detailMessage) {
        super(detailMessage);
    }
}
