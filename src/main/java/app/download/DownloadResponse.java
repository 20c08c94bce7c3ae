/*
 * Collects what HttpRequest.execute takes from one HTTP reply: the status code, the body bytes,
 * the headers, and the Set-Cookie values parsed by SetCookieParser and keyed by cookie name.
 */
package app.download;

import java.util.HashMap;

public final class DownloadResponse {
    private byte[] body;
    private int statusCode;
    /**
     * Keyed by header or cookie name, so a repeated name keeps only the last value put.
     */
    private final HashMap<String, String> headers;
    private final HashMap<String, SetCookieParser> cookies;

    public DownloadResponse() {
        this.headers = new HashMap<String, String>();
        this.cookies = new HashMap<String, SetCookieParser>();
    }

    /**
     * Null when the reply had no entity, because execute returns before setting it.
     */
    public final byte[] getBody() {
        return this.body;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final void setBody(final byte[] body) {
        this.body = body;
    }

    public final void putCookie(final String key, final SetCookieParser value) {
        this.cookies.put(key, value);
    }

    public final void putHeader(final String key, final String value) {
        this.headers.put(key, value);
    }

    public final void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }
}
