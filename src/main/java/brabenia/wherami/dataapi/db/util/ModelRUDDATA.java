/*
 * Groups three caller-filled lists: string entries to remove, and server models to update and to
 * add.
 */
package brabenia.wherami.dataapi.db.util;

import java.util.ArrayList;
import java.util.List;

public class ModelRUDDATA {
    public final List<String> remove = new ArrayList<String>();
    public final List<ServerModel> updateData = new ArrayList<ServerModel>();
    public final List<ServerModel> addData = new ArrayList<ServerModel>();
}
