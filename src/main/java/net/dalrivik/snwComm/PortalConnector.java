/*
 * Base for a connector that binds to a service and fetches one Response. Constructing it schedules
 * bindService through DelayedBindTask, so subclasses get the bind without calling it themselves.
 */
package net.dalrivik.snwComm;

import android.os.Handler;

public abstract class PortalConnector {
    protected snwCommActivity activity = null;
    /**
     * The Handler is tied to the constructing thread's Looper, so a connector must be created on a
     * thread that has one.
     */
    protected Handler handler = new Handler();

    /**
     * Holds the status and data exactly as received, for CommResultTask to pass to the native
     * response check.
     */
    public final class Response {
        private int status;
        private byte[] data;

        Response(int status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        public final byte[] getData() {
            return data;
        }

        public final int getStatus() {
            return status;
        }
    }

    PortalConnector(snwCommActivity activity) {
        this.activity = activity;
        new Thread(new DelayedBindTask(this)).start();
    }

    protected abstract void bindService();
    public abstract Response fetchResponse();
}
