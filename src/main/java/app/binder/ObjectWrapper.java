/*
 * Defines a Binder interface identified by a fixed descriptor string. Its Stub's asInterface
 * returns the local implementation when the binder lives in this process, and otherwise wraps the
 * remote binder in ObjectWrapperProxy.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface{

    abstract class Stub extends b1.BaseStub implements ObjectWrapper {

        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder binder) {
            if (binder == null)  {
                return null;
            }
            // A local match comes only from a binder registered in this process under the same
            // descriptor. A binder from another process yields no local match and falls through to
            // the proxy.
            IInterface iface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");

            if ( iface instanceof ObjectWrapper )  {
                return  (ObjectWrapper) iface;
            } else {
                return new ObjectWrapperProxy(binder);
            }
        }
    }

}
