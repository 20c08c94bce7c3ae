/*
 * Dialog button listener that, whichever button is pressed, runs the AbortError action on the
 * download activity it was built with.
 */
package net.dalrivik.portal.activity;

import android.content.DialogInterface;

final class AbortDownloadClickListener implements DialogInterface.OnClickListener {

	final ExtraDataDownloadActivity activity;

	AbortDownloadClickListener(ExtraDataDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ExtraDataDownloadActivity.ActionKind.AbortError.execute(activity);
	}
}
