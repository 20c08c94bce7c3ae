/*
 * An AsyncTask whose progress values and result are Runnables, run in order on the UI thread by
 * onProgressUpdate and onPostExecute; a null result is skipped.
 */
package app.utils;

import android.os.AsyncTask;

public abstract class RunnableAsyncTask<Params> extends AsyncTask<Params, Runnable, Runnable>
{
	final protected void onProgressUpdate(final Runnable... progress)
	{
		for (final Runnable runnable : progress)
			runnable.run();
	}

	@Override
	protected void onPostExecute(final Runnable result)
	{
		if (result != null)
			result.run();
	}
}
