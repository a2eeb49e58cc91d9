package eu.allerio.easysharedprefslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * IStorage over one SharedPreferences file. store writes in the background (apply); get returns
 * the stored value as it was stored, or defaultValue when the key is absent.
 */
public class SharedPreferenceStorage implements IStorage {

    private final SharedPreferences preferences;

    public SharedPreferenceStorage(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
    }

    @Override
    public void store(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = preferences.getAll().get(key);
        return value == null ? defaultValue : (T) value;
    }
}
