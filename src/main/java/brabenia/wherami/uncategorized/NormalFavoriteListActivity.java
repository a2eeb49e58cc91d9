/*
 * Favorite list that opens NewMapActivity for the chosen facility, with a from value of 2.
 */
package brabenia.wherami.uncategorized;

import android.content.Intent;

import brabenia.wherami.dataapi.db.table.server.Facility;

public class NormalFavoriteListActivity extends AbstractFavoriteListActivity {
    @Override
    protected void facilitySelected(String siteKey, Facility facility) {
        Intent intent = new Intent(this, NewMapActivity.class);
        intent.putExtra("facility", facility);
        intent.putExtra("from", 2);
        // CLEAR_TOP with SINGLE_TOP reuses an existing NewMapActivity in the task, closing screens
        // above it and passing this intent to its onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
