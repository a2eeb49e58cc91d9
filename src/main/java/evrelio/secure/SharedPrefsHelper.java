/*
 * Wraps a private shared-preferences store to persist an API user ID, a secret key and a token,
 * and to hand out a random ID for each install. The getters return null when their key was never
 * stored. The unique ID is created on the first call to requestUniqueID and reused on every later
 * call.
 */
package evrelio.secure;

import android.content.Context;

import eu.allerio.easysharedprefslib.IStorage;
import eu.allerio.easysharedprefslib.SharedPreferenceStorage;

import java.util.UUID;

public class SharedPrefsHelper {

    private IStorage storage;
    private Context context;

    public SharedPrefsHelper(Context context) {
        this.context = context;
        this.storage = new SharedPreferenceStorage(
                context,
                "SomePrefs",
                Context.MODE_PRIVATE
        );
    }

    public String requestUniqueID() {
        return generateOrRetrieveUniqueAppID();
    }

    public String getAPIUserID() {
        return storage.get("user_id", null);
    }

    public String getSecretKey() {
        return storage.get("secret_key", null);
    }

    public String requestToken() {
        return storage.get("token", null);
    }

    public void saveAPIUserID(String userID) {
        storage.store("user_id", userID);
    }

    public void saveSecretKey(String key) {
        storage.store("secret_key", key);
    }

    public void saveToken(String token) {
        storage.store("token", token);
    }

    /**
     * The is_first_launch flag defaults to true, so the first call sets it to false and stores a
     * random UUID. Every later call skips the block and returns that same stored value.
     */
    private String generateOrRetrieveUniqueAppID() {

        final boolean isFirstLaunch = storage.get("is_first_launch", true);
        if(isFirstLaunch) {

            storage.store("is_first_launch", false);
            storage.store("unique_id", UUID.randomUUID().toString());

        }

        return storage.get("unique_id", null);

    }

}
