/*
 * Prepares the activity's common data in the background and tries again only when preparation
 * returns false. On success it returns just the runnable that starts the extra-data task. If every
 * attempt returns false, or a JSON or I/O exception is thrown, it returns a list holding the
 * matching error runnable followed by one that dismisses the loading dialog.
 */
package net.dalrivik.portal.activity;

import java.io.IOException;

import org.json.JSONException;

import app.utils.RunnableAsyncTask;
import app.utils.RunnableList;

final class ResourceCheckTask extends RunnableAsyncTask<Void> {
	final ExtraDataDownloadActivity activity;
	final boolean silent;

	@Override
	protected final Runnable doInBackground(Void... v) {
		Runnable result = new NoOpRunnable();
		boolean success = false;
		// Up to three attempts; an exception ends the attempts at once
		for (int retry = 0; retry++ < 3 
				&& !success ; ) {
			try {
				success = ExtraDataDownloadActivity.prepareCommonData(activity);
				if (success) {
					result = new StartExtraDataTaskRunnable(this);
					break;
				}
				result = new ShowDataErrorRunnable(this);
			} catch (JSONException json) {
				json.printStackTrace();
				result = new JsonErrorPoster(this, json);
				break;
			} catch (IOException io) {
				io.printStackTrace();
				result = new IoErrorPoster(this, io);
				break;
			}

		}

		if (result != null && success) {
			return result;
		}

		RunnableList list = new RunnableList();
		list.add(result);
		list.add(new DismissLoadingRunnable(this));
		return list;
	}

	ResourceCheckTask(ExtraDataDownloadActivity activity, boolean silent) {
		this.activity = activity;
		this.silent = silent;
	}
}
