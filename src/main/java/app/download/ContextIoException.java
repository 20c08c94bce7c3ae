package app.download;

import java.io.IOException;

/**
 * IOException that wraps an IOException as its cause.
 */
public final class ContextIoException extends IOException {
    public ContextIoException(final String detailMessage, final IOException cause) {
        super(detailMessage, cause);
    }
}
