package app.download;

import java.io.IOException;

/**
 * Downloaded data could not be written or kept; the cause is the IOException it met.
 */
public final class WriteFailedException extends IOException {
    public WriteFailedException(final String detailMessage, final IOException cause) {
        super(detailMessage, cause);
    }
}
