package app.download;

import java.io.IOException;

/**
 * A request or connection to the server failed; the cause is the IOException it met.
 */
public final class NetworkIoException extends IOException {
    public NetworkIoException(final String detailMessage, final IOException cause) {
        super(detailMessage, cause);
    }
}
