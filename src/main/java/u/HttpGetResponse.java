package u;

/**
 * The answer to an HttpGetRequest: the status code and the body as text.
 */
public final class HttpGetResponse {
	private final int statusCode;
	private final String body;

	public HttpGetResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final String getBody() {
		return body;
	}
}
