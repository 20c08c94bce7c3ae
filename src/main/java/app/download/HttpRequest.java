/*
 * Performs one blocking HTTP GET or POST through Apache HttpClient and returns the reply as a
 * DownloadResponse, with the whole body held in memory. execute builds the request from params: a
 * form body for method 1, and a query string otherwise. It merges explicit cookies with those the
 * WebView CookieManager holds for the URL, adds custom headers, and copies cookies the server set
 * back into CookieManager. While reading, it updates bytesRead and elapsedTime under the object's
 * lock, so another thread can poll progress through the synchronized getters. Reading stops early
 * when the calling thread is interrupted.
 */
package app.download;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import app.utils.DialogUtils;
import app.utils.StringUtils;

public final class HttpRequest {
    private String url;
    private String charset;
    /**
     * 1 selects POST; any other value, including the default 2, selects GET.
     */
    private int method;
    private final HashMap<String, String> params;
    private final HashMap<String, String> cookies;
    private final HashMap<String, String> headers;
    private int bufferSize;
    private int connectTimeout;
    private int readTimeout;
    /**
     * bytesRead and elapsedTime are progress counters written by execute. elapsedTime counts from
     * the start of execute, not from the first byte.
     */
    private long bytesRead;
    private long elapsedTime;
    /**
     * Set when the reading thread sees an interrupt; once true, the read loop exits and the
     * request is aborted.
     */
    private boolean aborted;

    public HttpRequest(final String url, final Map<String, String> params) {
        // The file.encoding property sets the charset used for the form body and for URL-encoding
        // query values.
        this.charset = System.getProperty("file.encoding");
        this.method = 2;
        this.params = new HashMap<String, String>();
        this.cookies = new HashMap<String, String>();
        this.headers = new HashMap<String, String>();
        this.bufferSize = 4096;
        // Both timeouts are in milliseconds and are passed to the client as its connection and
        // socket timeouts.
        this.connectTimeout = 10000;
        this.readTimeout = 10000;
        this.aborted = false;
        this.url = url;
        if (params != null) {
            this.params.putAll(params);
        }
    }

    /**
     * Creates a new DefaultHttpClient and cookie store on each call, so cookie state carries over
     * between calls only through CookieManager.
     */
    public final DownloadResponse execute() throws SocketTimeoutException, ClientProtocolException, IOException {
        HttpUriRequest httpUriRequest = null;
        final long currentTimeMillis = System.currentTimeMillis();
        final ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        if (1 == this.getMethod()) {
            final HttpPost httpPost = new HttpPost(this.getUrl());
            if (!this.getParams().isEmpty()) {
                for (Map.Entry<String, String> entry : this.getParams().entrySet()) {
                    list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
            }
            final HttpEntity httpEntity = new UrlEncodedFormEntity(list, this.getCharset());
            httpPost.setEntity(httpEntity);
            httpUriRequest = httpPost;
        } else {
            StringBuilder sb = new StringBuilder(this.getUrl());
            if (!this.getParams().isEmpty()) {
                // Uses & when the URL already has a query. For example, params {q=a b} on "/x?v=1"
                // give "/x?v=1&q=a+b".
                sb.append(sb.indexOf("?") >= 0 ? '&' : '?');
                final StringBuilder queryBuilder = new StringBuilder();
                for (Map.Entry<String, String> entry : this.getParams().entrySet()) {
                    if (queryBuilder.length() > 0) queryBuilder.append("&");
                    try {
                        // Only values are URL-encoded and keys are appended as given. An
                        // unsupported charset is rethrown as an unchecked exception.
                        queryBuilder.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), this.getCharset()));
                    } catch (UnsupportedEncodingException ex) {
                        throw new RuntimeException(ex.getMessage(), ex);
                    }
                }
                sb.append(queryBuilder.toString());
            }

            httpUriRequest = new HttpGet(sb.toString());
        }

        // Explicit cookies come first, as name=value pairs joined by "; ", and CookieManager's
        // cookies for the same URL are appended after them. For example, {sid=1} plus "lang=ja"
        // gives "sid=1; lang=ja".
        final StringBuilder cookieBuilder = new StringBuilder();
        if (!this.getCookies().isEmpty()) {
            final StringBuilder pairBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : this.getCookies().entrySet()) {
                if (pairBuilder.length() > 0) pairBuilder.append("; ");
                pairBuilder.append(entry.getKey()).append("=").append(entry.getValue());
            }
            cookieBuilder.append(pairBuilder.toString());
        }
        this.onRequestStart();

        final CookieManager instance = CookieManager.getInstance();
        final String cookie = instance.getCookie(this.getUrl());
        if (!StringUtils.isEmpty(cookie)) {
            if (cookieBuilder.length() > 0) cookieBuilder.append("; ");
            cookieBuilder.append(cookie);
        }
        // A single Cookie header is added, and only when something was collected.
        if (cookieBuilder.length() > 0) httpUriRequest.addHeader("Cookie", cookieBuilder.toString());

        if (!this.getHeaders().isEmpty()) {
            for (Map.Entry<String, String> entry : this.getHeaders().entrySet()) {
                httpUriRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }

        final DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        defaultHttpClient.getParams().setIntParameter("http.connection.timeout", this.getConnectTimeout());
        defaultHttpClient.getParams().setIntParameter("http.socket.timeout", this.getReadTimeout());
        final DownloadResponse downloadResponse = new DownloadResponse();
        final BasicCookieStore cookieStore = new BasicCookieStore();
        final HttpContext httpContext = new BasicHttpContext();
        // Sends cookies the client receives during this call into a local store, so they can be
        // copied to CookieManager below.
        httpContext.setAttribute("http.cookie-store", cookieStore);
        final HttpResponse response = defaultHttpClient.execute(httpUriRequest, httpContext);
        // Expired cookies are removed before the new ones are stored.
        instance.removeExpiredCookie();
        for (Cookie storedCookie : cookieStore.getCookies()) {
            if (storedCookie != null) {
                // The cookie is stored under an https URL built from its domain and path, whatever
                // scheme the request used.
                instance.setCookie("https://" + storedCookie.getDomain() + storedCookie.getPath(), DialogUtils.formatCookie(storedCookie));
            }
        }

        downloadResponse.setStatusCode(response.getStatusLine().getStatusCode());
        final Header[] allHeaders = response.getAllHeaders();
        // A repeated header name overwrites the earlier one, so only the last value per name
        // remains.
        for (final Header header : allHeaders) {
            downloadResponse.putHeader(header.getName(), header.getValue());
        }
        // Each Set-Cookie header is parsed separately; two headers with the same cookie name leave
        // only the later one.
        final Header[] setCookieHeaders = response.getHeaders("Set-Cookie");
        for (final Header header : setCookieHeaders) {
            final SetCookieParser parsedCookie = SetCookieParser.parse(header.getValue());
            downloadResponse.putCookie(parsedCookie.getCookieName(), parsedCookie);
        }

        // With no entity, the response keeps its status and headers, has a null body, and
        // onResponse is not called.
        if (response.getEntity() == null) {
            return downloadResponse;
        }
        this.onResponse();
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                inputStream = response.getEntity().getContent();
                final byte[] buffer = new byte[this.getBufferSize()];
                int read;
                while (this.isAborted() == false) {
                    // Thread.interrupted clears the flag, so it is set again to keep the interrupt
                    // visible to the caller before the loop ends with aborted true.
                    if (Thread.interrupted()) {
                        Thread.currentThread().interrupt();
                        synchronized (this) {
                            this.aborted = true;
                            break;
                        }
                    }
                    if ((read = inputStream.read(buffer)) < 0) break;
                    // The counters and onProgress are updated together under the lock, so a reader
                    // never sees bytesRead without the matching elapsedTime.
                    synchronized (this) {
                        this.setBytesRead(this.getBytesRead() + read);
                        this.setElapsedTime(System.currentTimeMillis() - currentTimeMillis);
                        this.onProgress();
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                // After an abort, the partial body read so far is still returned.
                if (this.isAborted()) httpUriRequest.abort();

                try {
                    byteArrayOutputStream.close();
                } catch (Exception ignored) {
                }
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception ignored) {
                }

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                // every buffered byte.
                downloadResponse.setBody(byteArrayOutputStream.toByteArray());
                return downloadResponse;
            } finally {
                try {
                    byteArrayOutputStream.close();
                } catch (Exception ignored) {
                }
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception ignored) {
                }
            }
        } finally {
            if (byteArrayOutputStream != null) byteArrayOutputStream.close();
        }
    }

    /**
     * Removes every User-Agent key regardless of case before adding one, so the header is sent
     * once under this spelling.
     */
    public final synchronized void setUserAgent(final String userAgent) {
        final Iterator<String> iterator = this.getHeaders().keySet().iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            if (key.equalsIgnoreCase("User-Agent")) {
                iterator.remove();
            }
        }
        this.getHeaders().put("User-Agent", userAgent);
    }

    public final synchronized void onRequestStart() {
    }

    public final synchronized int getBufferSize() {
        return this.bufferSize;
    }

    public final synchronized int getConnectTimeout() {
        return this.connectTimeout;
    }

    /**
     * Returns the live map, so entries added to it are sent by the next execute. getHeaders and
     * getParams work the same way.
     */
    public final synchronized HashMap<String, String> getCookies() {
        return this.cookies;
    }

    public final synchronized long getBytesRead() {
        return this.bytesRead;
    }

    public final synchronized long getElapsedTime() {
        return this.elapsedTime;
    }

    public final synchronized String getCharset() {
        return this.charset;
    }

    public final synchronized HashMap<String, String> getHeaders() {
        return this.headers;
    }

    public final synchronized int getMethod() {
        return this.method;
    }

    public final synchronized HashMap<String, String> getParams() {
        return this.params;
    }

    public final synchronized int getReadTimeout() {
        return this.readTimeout;
    }

    public final synchronized String getUrl() {
        return this.url;
    }

    public final synchronized boolean isAborted() {
        return this.aborted;
    }

    protected final synchronized void onProgress() {
    }

    protected final synchronized void onResponse() {
    }

    protected final synchronized void setBytesRead(final long bytesRead) {
        this.bytesRead = bytesRead;
    }

    public final synchronized void setElapsedTime(final long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public final synchronized void setMethod(final int method) {
        this.method = method;
    }
}
