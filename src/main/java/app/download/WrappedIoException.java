package app.download;

import java.io.IOException;

/**
 * IOException that wraps another IOException as its cause.
 */
public final class WrappedIoException extends IOException {
    public WrappedIoException(final String detailMessage, final IOException cause) {
        super(detailMessage, cause);
    }
}
