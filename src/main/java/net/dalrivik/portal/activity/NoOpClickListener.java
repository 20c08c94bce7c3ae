/*
 * Click listener that does nothing; used for the cancel-download dialog's no button.
 */
package net.dalrivik.portal.activity;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
