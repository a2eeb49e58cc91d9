/*
 * Stand-in for Realm's io.realm.Realm: Realm's native core loads only on Android devices. Only the
 * members the app calls. Objects are kept as Gson JSON, one array per class, in a store shared by
 * every instance of the same file; each committed transaction rewrites the file, so queued
 * objects outlive the process.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Gson GSON = new Gson();
    private static final Map<String, Store> STORES = new HashMap<>();
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        File file = defaultConfiguration.getFile();
        Store store = STORES.get(file.getPath());
        if (store == null) {
            store = new Store(file);
            STORES.put(file.getPath(), store);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the transaction under the store's lock; it is saved if it returns, undone if it throws. */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                // Only a RuntimeException is rolled back here; an Error escapes without restoring
                // the tables, whereas Realm cancels the transaction on any Throwable.
                store.tables = JsonParser.parseString(store.committed).getAsJsonObject();
                throw e;
            }
            store.commit();
        }
    }

    /** Stores a copy of the object, replacing the stored one with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        String key = primaryKeyName(object.getClass());
        JsonObject json = GSON.toJsonTree(object).getAsJsonObject();
        synchronized (store) {
            JsonArray table = store.table(object.getClass().getName());
            for (int i = 0; i < table.size(); i++) {
                if (json.get(key).equals(table.get(i).getAsJsonObject().get(key))) {
                    table.set(i, json);
                    return object;
                }
            }
            table.add(json);
        }
        return object;
    }

    /**
     * Returns the same objects in a new list, whereas Realm builds detached copies of managed
     * objects.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(object);
        }
        return copies;
    }

    /** Nothing to release: the store stays shared by the process. */
    public void close() {
    }

    <E extends RealmObject> E get(Class<E> clazz, int index) {
        synchronized (store) {
            return GSON.fromJson(store.table(clazz.getName()).get(index), clazz);
        }
    }

    int count(Class<?> clazz) {
        synchronized (store) {
            return store.table(clazz.getName()).size();
        }
    }

    void deleteAll(Class<?> clazz) {
        synchronized (store) {
            store.tables.remove(clazz.getName());
        }
    }

    private static String primaryKeyName(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field.getName();
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no primary key");
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    private static class Store {
        final File file;
        String committed = "{}";
        JsonObject tables;

        Store(File file) {
            this.file = file;
            try {
                if (file.exists()) {
                    committed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            tables = JsonParser.parseString(committed).getAsJsonObject();
        }

        JsonArray table(String name) {
            JsonElement table = tables.get(name);
            if (table == null) {
                table = new JsonArray();
                tables.add(name, table);
            }
            return table.getAsJsonArray();
        }

        void commit() {
            committed = tables.toString();
            try {
                Files.write(file.toPath(), committed.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }
    }
}
