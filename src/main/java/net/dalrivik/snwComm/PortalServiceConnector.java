/*
 * Binds to IPortalService in the net.dalrivik.gp.portal package. When the connection comes up, it
 * stores the service and starts the activity's worker, which calls fetchResponse to send
 * snwComm.requestData. If the service disconnects, the stored service is cleared and the activity
 * finishes. After unbind, any deferred bindService call does nothing.
 */
package net.dalrivik.snwComm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import net.dalrivik.gp.portal.service.IPortalService;
import net.dalrivik.gp.portal.service.IResponse;

public final class PortalServiceConnector extends PortalConnector {
    /**
     * Static, so it is shared by all instances; fetchResponse uses whichever service connected
     * last.
     */
    private static IPortalService service = null;
    /** Set by a bind that went through, and by unbind, which also stops a deferred bind. */
    private boolean bound = false;
    /**
     * Once this is true, bindService does nothing, so a bind scheduled by DelayedBindTask that
     * fires after onDestroy cannot attach to a destroyed activity.
     */
    private boolean released = false;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            PortalServiceConnector.setService(IPortalService.Stub.asInterface(iBinder));
            // The worker starts only after the service is stored, so fetchResponse never runs
            // before a connection exists.
            activity.startWorker();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            PortalServiceConnector.setService(null);
            activity.finish();
        }
    };

    PortalServiceConnector(snwCommActivity activity) {
        super(activity);
    }

    static void setService(IPortalService service) {
        PortalServiceConnector.service = service;
    }

    @Override
    protected final void bindService() {
        Intent intent = new Intent(IPortalService.class.getName());
        // An explicit package is needed because Android rejects binding to a service with an
        // implicit intent from API 21 on.
        intent.setPackage("net.dalrivik.gp.portal");
        if (!released) {
            // A false result means no connection callback will come, and unbind then skips
            // unbindService.
            bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public final Response fetchResponse() {
        try {
            // This is a blocking remote call made on the worker thread; a RemoteException turns
            // into null, which CommResultTask handles as a cancelled exchange.
            IResponse response = service.send(snwComm.requestData);
            return new Response(response.getStatus(), response.getData());
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void unbind() {
        released = true;
        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is called only after a successful bind.
        if (bound) {
            activity.unbindService(connection);
        }
    }
}
