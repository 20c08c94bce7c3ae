/*
 * Client-side wrapper that passes a remote binder and the shared descriptor to b1.BaseProxy.
 */
package app.binder;

import android.os.IBinder;

public final class ObjectWrapperProxy extends b1.BaseProxy implements ObjectWrapper {

    ObjectWrapperProxy(IBinder binder) {
        super(binder,"com.google.android.gms.dynamic.IObjectWrapper");
    }
}
