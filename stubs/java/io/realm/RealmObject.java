/*
 * Stand-in for Realm's io.realm.RealmObject (see Realm.java): the base of stored classes. It has
 * no fields, so Gson writes only the subclass's own.
 */
package io.realm;

public abstract class RealmObject {
}
