package brabenia.wherami.uncategorized;

import brabenia.wherami.dataapi.db.table.server.Type;

/**
 * One tile of the directory grid: a type's id, its rank for ordering, its logo image id and the
 * name shown, which the caller fills in the current language.
 */
public class DirectoryItem {
    public int id;
    public int rank;
    public int icon;
    public String typeName;

    public DirectoryItem(Type type) {
        id = type.getId();
        rank = type.getRank();
        icon = type.getLogoID();
    }
}
