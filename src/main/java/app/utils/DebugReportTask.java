/*
 * Sends one debug report by executing an HTTP session to the server's "/pDbg" path with the given
 * parameters, printing any failure instead of throwing.
 */
package app.utils;

import java.util.HashMap;
import java.util.Map;

import app.download.HttpSession;
import app.download.ServerConfig;

final class DebugReportTask implements Runnable
{
	final Map<String, String> params;

	@Override
	public final void run()
	{
		final HttpSession session = new HttpSession(ServerConfig.baseUrl + "/pDbg", params);
		try { session.execute(); } catch (final Exception e) { e.printStackTrace(); }
	}

	DebugReportTask(final HashMap<String, String> params)
	{
		this.params = params;
	}
}
