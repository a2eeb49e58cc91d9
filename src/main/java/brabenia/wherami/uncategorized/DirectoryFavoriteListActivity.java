package brabenia.wherami.uncategorized;

import brabenia.wherami.dataapi.db.table.server.Facility;

/**
 * Favourites of the directory flow (the search screen's favourites button): the chosen facility
 * opens on its detail screen.
 */
public class DirectoryFavoriteListActivity extends AbstractFavoriteListActivity {
    @Override
    protected void facilitySelected(String siteKey, Facility facility) {
        DirectoryNewSearchResultActivity.openDetail(this, facility);
    }
}
