/*
 * Sends an HTTPS GET and returns its status code and body. The constructor keeps the base URL and
 * a parameter map, addHeader collects headers, and send appends the parameters as a query string,
 * applies the headers and 10-second timeouts, then reads the whole body as UTF-8.
 */
package v1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.utils.DebugLog;

import u.HttpGetResponse;

public final class HttpGetRequest {
	private final String url;
	private final Map<String, String> params;
	private final HashMap<String, String> headers;

	private static String buildQueryUrl(String baseUrl, Map<String, String> query) {
		Iterator<Map.Entry<String, String>> iterator = query.entrySet().iterator();
		// nothing to append for an empty parameter map
		if(!iterator.hasNext()) {
			return baseUrl;
		}
		StringBuilder queryBuilder = new StringBuilder();
		Map.Entry<String, String> entry = iterator.next();
		StringBuilder pair = new StringBuilder(entry.getKey());
		pair.append("=");
		String value;
		if(entry.getValue() != null) {
			value = entry.getValue();
		} else {
			value = "";
		}

		pair.append(value);
		queryBuilder = queryBuilder.append(pair.toString());
		while(iterator.hasNext()) {
			entry = iterator.next();
			pair = new StringBuilder("&");
			pair.append(entry.getKey());
			pair.append("=");
			String nextValue;
			if(entry.getValue() != null) {
				nextValue = entry.getValue();
			} else {
				nextValue = "";
			}

			pair.append(nextValue);
			queryBuilder = queryBuilder.append(pair.toString());
		}

		String queryString = queryBuilder.toString();
		if(queryString.isEmpty()) {
			return baseUrl;
		} else {
			String result = baseUrl;
			if(baseUrl.contains("?")) {
				pair = new StringBuilder(baseUrl);
				if(!baseUrl.endsWith("&")) {
					queryString = "&" + queryString;
				}

				pair.append(queryString);
				result = pair.toString();
			} else {
				pair = new StringBuilder(baseUrl);
				pair.append("?");
				pair.append(queryString);
				result = pair.toString();
			}

			return result;
		}
	}

	/**
	 * Headers must be added before send; a repeated name replaces the earlier value.
	 */
	public final void addHeader(String name, String value) {
		this.headers.put(name, value);
	}

	public final HttpGetResponse send() throws IOException {
		HttpsURLConnection connection = null;
		InputStream stream = null;
		String body = null;

		try {
			String requestUrl = buildQueryUrl(this.url, this.params);
			StringBuilder message = new StringBuilder("GET Request URL: ");
			message.append(requestUrl);
			DebugLog.logDebug(message.toString());
			// The cast requires an https URL; a plain http URL fails here with ClassCastException.
			connection = (HttpsURLConnection)(new URL(requestUrl)).openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");

			for(Map.Entry<String, String> header : this.headers.entrySet()) {
				connection.addRequestProperty(header.getKey(), header.getValue());
			}

			connection.connect();
			int responseCode = connection.getResponseCode();
			// getInputStream throws for status codes of 400 and above, so a response is returned
			// only for lower codes.
			stream = connection.getInputStream();
			if(stream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				char[] buffer = new char[8192];
				StringBuilder bodyBuilder = new StringBuilder();

				while(true) {
					int read = reader.read(buffer);
					if(read == -1) {
						body = bodyBuilder.toString();
						break;
					}

					bodyBuilder.append(buffer, 0, read);
				}
			}

			return new HttpGetResponse(responseCode, body);
		} finally {
			// Runs on every exit, closing the body stream and releasing the connection even when
			// reading fails.
			if(stream != null) {
				stream.close();
			}

			if(connection != null) {
				connection.disconnect();
			}

		}

	}

	/**
	 * The params map is kept as given and read at each send, so later changes to it appear in the
	 * next request.
	 */
	public HttpGetRequest(String url, HashMap<String, String> params) {
		this.url = url;
		this.params = params;
		this.headers = new HashMap<String, String>();
	}
}
