/*
 * Lists the language choices built for a site by LanguageChoiceAdapter, and passes reading and
 * resetting the current choice straight to that adapter.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;

import brabenia.wherami.common.ui.adapter.LanguageChoiceAdapter;
import brabenia.wherami.common.ui.widget.base.ChoiceListView;
import brabenia.wherami.dataapi.db.table.server.Site;

public class LanguageChoiceListView extends ChoiceListView {

	private LanguageChoiceAdapter adapter;
	
	public LanguageChoiceListView(Context context,Site site) {
		super(context);
		adapter = new LanguageChoiceAdapter(context,site);
		this.setAdapter(adapter);
	}
	
	public String getSelected() {
		return adapter.getSelected();
	}
	
	public void resetSelected() {
		adapter.resetSelected();
	}
}
