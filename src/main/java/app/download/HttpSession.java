/*
 * Wraps an HttpRequest built from a URL and parameter map and seeds its user agent from the shared
 * UserAgentProvider. Callers pick GET or POST, may override the agent, then call execute.
 */
package app.download;

import java.io.IOException;
import java.util.Map;

public final class HttpSession {
	private HttpRequest client;
	
	public HttpSession(String url, Map<String, String> params) {
		client = new HttpRequest(url, params);
		// This is null until setBaseAgent has been called on the provider.
		client.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
	}
	
	public final void useGet() {
		client.setMethod(2);
	}
	
	public final DownloadResponse execute() throws IOException {
		return client.execute();
	}
	
	public final void usePost() {
		client.setMethod(1);
	}

	public final void setUserAgent(String agent) {
		client.setUserAgent(agent);
	}
}
