/*
 * Stand-in for Realm's io.realm.RealmConfiguration (see Realm.java): names the file of the
 * default Realm, default.realm in the app's files folder, as Realm does.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    public static class Builder {

        /** The stand-in keeps objects as JSON, which reads any older set of fields: no migration is ever needed. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.applicationContext.getFilesDir(), "default.realm"));
        }
    }
}
