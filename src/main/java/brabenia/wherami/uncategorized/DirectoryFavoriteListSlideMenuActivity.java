package brabenia.wherami.uncategorized;

import brabenia.wherami.dataapi.db.table.server.Facility;

/**
 * Favourites as the home menu and the slide menu open them: the chosen facility opens on its
 * detail screen.
 */
public class DirectoryFavoriteListSlideMenuActivity extends AbstractFavoriteListActivitySidebar {
    @Override
    protected void facilitySelected(String siteKey, Facility facility) {
        DirectoryNewSearchResultActivity.openDetail(this, facility);
    }
}
