/*
 * Fetches a raw settings value without type conversion, so callers must cast it.
 */
package co.pelnofen.asix_gms.rdservice.helper;

import android.content.Context;

import androidx.preference.PreferenceManager;

/** Reads a value of the app's settings of whatever type it was stored with. */
public final class PrefUtils {

    private PrefUtils() {
    }

    public static Object getValue(Context context, String key, Object defaultValue) {
        Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
        // A missing key or a stored null gives defaultValue.
        return value != null ? value : defaultValue;
    }
}
