/*
 * Each save opens an editor, writes one value and calls commit, which writes synchronously before
 * returning. The preferences are looked up through the Context on every call rather than kept.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small SharedPreferences wrapper for one preferences file opened in private mode.
 */
public final class PreferenceStore {
    private Context context;
    private String prefsName;

    public PreferenceStore(final Context context, final String prefsName) {
        this.prefsName = prefsName;
        this.context = context;
    }

    public final SharedPreferences getPreferences() {
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Takes the value first and the key second, while saveLong and saveBoolean take the key first.
     */
    public final void saveInt(final int value, final String key) {
        final SharedPreferences.Editor edit = this.getPreferences().edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public final void saveLong(final String key, final long value) {
        final SharedPreferences.Editor edit = this.getPreferences().edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public final void saveBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor edit = this.getPreferences().edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
}
