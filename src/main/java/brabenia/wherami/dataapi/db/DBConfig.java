package brabenia.wherami.dataapi.db;

/**
 * Holds where one database file lives. DBFacade keys these configs by site key.
 */
public class DBConfig {

    /**
     * The name of the database file on the file system
     */
    public String dbName;

    /**
     * The location of the database file on the file system
     */
    public String dbPath;

    /**
     * Creates a new config POJO object with the specified database file name and file path.
     */
    public DBConfig(String dbPath, String dbName) {
        this.dbName = dbName;
        this.dbPath = dbPath;
    }

}
