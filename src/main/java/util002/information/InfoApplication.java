/*
 * Extends EntryApplication; its static method loads the native library util002, while the instance
 * method and attachBaseContext add nothing beyond the superclass.
 */
package util002.information;

import android.content.Context;

import net.dalrivik.gp.ps007c.EntryApplication;

public class InfoApplication extends EntryApplication {
    public static void xclinitx1_0_00() {
        System.loadLibrary("util002");
    }

    public void xinitx1_0_00() {
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }
}
