package eu.allerio.easysharedprefslib;

/**
 * Extends IStorage with storeImmediate, the variant documented as storing the value at once.
 */
public interface ISharedPrefStorage extends IStorage {
    /**
     * Stores the value immediatly
     * @param key The unique key of the value
     * @param value The value to store
     */
    void storeImmediate(String key, Object value);
}
