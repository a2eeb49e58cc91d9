/*
 * Stand-in for Realm's io.realm.RealmResults (see Realm.java): a live view of all stored objects
 * of one class, read from the store on each access, so it shows what was committed after it was
 * made. Each get returns a new unmanaged copy.
 */
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    @Override
    public E get(int index) {
        return realm.get(clazz, index);
    }

    @Override
    public int size() {
        return realm.count(clazz);
    }

    public boolean deleteAllFromRealm() {
        boolean deleted = size() > 0;
        realm.deleteAll(clazz);
        return deleted;
    }
}
