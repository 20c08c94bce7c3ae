/*
 * Button listener for the dialog OutputLogCheckTask shows after a failed auth check; pressing it
 * closes the activity with RESULT_CANCELED, whichever button which names.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;

final class OfflineDialogClickListener implements DialogInterface.OnClickListener {
    final OutputLogCheckTask owner;

    OfflineDialogClickListener(final OutputLogCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.owner.activity.finishWithResult(Activity.RESULT_CANCELED);
    }
}
