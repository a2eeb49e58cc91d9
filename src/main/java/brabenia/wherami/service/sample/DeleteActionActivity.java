/*
 * Activity that only inflates the activity_delete_action layout in onCreate; it keeps no state and
 * handles no input.
 */
package brabenia.wherami.service.sample;

import android.app.Activity;
import android.os.Bundle;

import wherami.oceanterminal.R;

public class DeleteActionActivity extends Activity {


    private static final String FRAGMENT_TAG_DELETE_ACTION = "delete_action";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_delete_action );
    }


}
