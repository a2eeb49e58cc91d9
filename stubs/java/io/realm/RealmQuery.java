/*
 * Stand-in for Realm's io.realm.RealmQuery (see Realm.java): all objects of one class.
 */
package io.realm;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz);
    }
}
