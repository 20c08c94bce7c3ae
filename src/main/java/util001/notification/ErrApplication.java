/*
 * Starts error reporting as soon as the base context is attached, before onCreate runs.
 */
package util001.notification;

import android.app.Application;
import android.content.Context;

public class ErrApplication extends Application {

    @Override
    protected final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        ErrReport.start(this);
    }

}
