package app.download;

import java.io.IOException;

/**
 * IOException with an optional cause; the no-arg form carries neither message nor cause.
 */
public final class ChainedIoException extends IOException {
    public ChainedIoException(final String detailMessage, final IOException cause) {
        super(detailMessage, cause);
    }

    public ChainedIoException() {
    }
}
