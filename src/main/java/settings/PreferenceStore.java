/*
 * Reads app settings from the default SharedPreferences, giving a fallback for keys never stored.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    public SharedPreferences preferences;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public Object get(String key, Object defValue) {
        // getAll() hands back each value as the type it was stored with, so callers must cast; a
        // missing key yields defValue.
        Object value = preferences.getAll().get(key);
        return value == null ? defValue : value;
    }
}
