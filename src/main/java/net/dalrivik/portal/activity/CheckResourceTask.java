/*
 * Looks for extra-data resources off the UI thread, then shows either the select dialog or the
 * app-data dialog. onPreExecute shows a loading dialog, and onPostExecute dismisses it before
 * opening either dialog. The background step first tries an index_gp.txt under the app's external
 * files directory, then one in the resource directory the activity reports. The first entry it
 * parses becomes the activity's selected entry.
 */
package net.dalrivik.portal.activity;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import app.download.DownloadEntry;

final class CheckResourceTask extends AsyncTask {
	final ExtraDataUninstallActivity activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		String pkg;
		DownloadEntry entry;
		File extDir;
		File root;

		ExtraDataUninstallActivity activity = this.activity;
		try {
			pkg = activity.getPackageName();
			// split takes a regex, so the dot is escaped; for a package "a.b.c" only the last
			// segment "c" names the folder.
			String[] folder = pkg.split("\\.");
			pkg = folder[folder.length-1];
			root = new File(activity.getExternalFilesDir(null) + File.separator + "dalrivik" + File.separator + pkg);

			if (new File(root + File.separator + "index_gp.txt").exists()) {
				Log.d("checkResourceData", "アプリ内データにindex.txtがある");

				entry = null;

				// A parse failure only leaves entry null, so the resource directory is still tried
				// next.
				try {
					entry = ExtraDataUninstallActivity.parseIndexFile(root.getPath() + File.separator);
					Log.d("checkResourceData", "extraDataを作成");
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (entry != null) {
					Log.d("checkResourceData", "アプリ内データにリソースがある" + root.getPath());
					ExtraDataUninstallActivity.setSelectedEntry(entry);
					return Boolean.TRUE;
				}
			}

			extDir = ExtraDataUninstallActivity.getResourceDirectory(activity);

			if (extDir == null) {
				return Boolean.FALSE;
			}

			if (!new File(extDir + File.separator + "index_gp.txt").exists()) {
				return Boolean.FALSE;
			}

			entry = null;
			try {
				entry = activity.readIndexFile(extDir);
				Log.d("appRoot", "ex : " + entry);
			} catch (Exception ise) {
				ise.printStackTrace();
			}

			if (entry != null) {
				Log.d("checkResourceData", "SDカード内にリソースがある" + root.getPath());
				ExtraDataUninstallActivity.setSelectedEntry(entry);
				return Boolean.TRUE;
			}
			// If the index file is there but cannot be read, an existing directory still counts as
			// success, and no selected entry is set.
			if (extDir.exists()) {
				return Boolean.TRUE;
			}

			Log.d("checkResourceData", "アプリ内データにリソースが無い" + root.getPath());
		} catch (Exception io) {
			io.printStackTrace();
		}

		return Boolean.FALSE;
	}

	@Override
	protected final void onPostExecute(Object result) {
		boolean success = ((Boolean)result).booleanValue();

		ExtraDataUninstallActivity activity = this.activity;
		ExtraDataUninstallActivity.dismissLoadingDialog(activity);
		if (success) {
			ExtraDataUninstallActivity.showSelectDialog(activity);
		} else {
			ExtraDataUninstallActivity.getAppDataDialog(activity).show();
		}
	}

	CheckResourceTask(ExtraDataUninstallActivity owner) {
		activity = owner;
	}

	@Override
	protected final void onPreExecute() {
		ExtraDataUninstallActivity.showLoadingDialog(activity);
	}
}
