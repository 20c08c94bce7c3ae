package app.download;

import java.io.IOException;

/**
 * The storage ran out of space; the no-arg form carries neither message nor cause.
 */
public final class StorageFullException extends IOException {
    public StorageFullException(final String detailMessage, final IOException cause) {
        super(detailMessage, cause);
    }

    public StorageFullException() {
    }
}
