/*
 * Runs on a worker thread and carries out one request and response exchange for snwCommActivity.
 * It fetches the response through the activity's connector in a blocking call, then posts work to
 * the main thread to hide the progress dialog. Finally it either shows the error dialog or
 * finishes the activity with RESULT_OK or RESULT_CANCELED, depending on the native check of the
 * response.
 */
package net.dalrivik.snwComm;

import android.app.Activity;
import android.content.Intent;

final class CommResultTask implements Runnable {
    final snwCommActivity activity;

    CommResultTask(snwCommActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        PortalConnector.Response response;
        // If the exchange was cancelled before this ran, the activity finishes without fetching
        // anything and without setting a result.
        if (snwComm.cancelled) {
            activity.finish();
            return;
        }

        // fetchResponse blocks this thread and returns null when the remote call fails.
        response = snwCommActivity.getConnector(activity).fetchResponse();
        // The dialog and the flags belong to the main thread, so the work is posted there, ahead
        // of the result handling below.
        snwCommActivity.getHandler(activity).post(new Runnable() {
            @Override
            public final void run() {
                snwCommActivity.dismissProgressStatic(activity);
                snwCommActivity.clearBindPending(activity);
            }
        });

        if (response == null) {
            activity.setResult(Activity.RESULT_CANCELED, new Intent());
            activity.finish();
        } else if (Thread.interrupted()) {
            activity.finish();
        } else {
            snwCommActivity.getHandler(activity).post(new Runnable() {
                @Override
                public final void run() {
                    int errorCode = 0;
                    int status = response.getStatus();
                    byte[] data = response.getData();
                    // When cancelled, errorCode stays 0, so control falls through to the
                    // RESULT_CANCELED branch below.
                    if (!snwComm.cancelled) {
                        errorCode = snwComm.snwCommCheckResponse(status, data, false);
                    }

                    if (errorCode != 0) {
                        // showDialog chooses the buttons from snwComm.errorCode, not from this
                        // local value.
                        snwCommActivity.showDialogStatic(activity);
                    } else {
                        if (snwComm.cancelled) {
                            activity.setResult(Activity.RESULT_CANCELED, new Intent());
                        } else {
                            activity.setResult(Activity.RESULT_OK, new Intent());
                        }
                        activity.finish();
                    }
                }
            });
        }
    }
}
