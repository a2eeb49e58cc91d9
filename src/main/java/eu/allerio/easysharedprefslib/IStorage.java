package eu.allerio.easysharedprefslib;

import android.support.annotation.NonNull;

/**
 * This className define the interface that every storage must implement
 */
public interface IStorage {
    /**
     * Store the value
     *
     * @param key   The unique key of the value
     * @param value The value to store
     */
    void store(String key, Object value);

    /**
     * Returns the value stored as the key
     *
     * @param key          The unique key of the value
     * @param defaultValue The default value if the key doesn't exit
     * @param <T>          Type of the default value
     * @return Stored value
     */
    @NonNull
    <T> T get(String key, T defaultValue);
}
