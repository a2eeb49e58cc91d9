/*
 * Dialog that lets the user pick a language from the site's list. Cancel dismisses it and resets
 * the pick; OK dismisses it and applies the chosen language through LanguageController. Button
 * labels and title are loaded by string key from LanguageController.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.view.View;

import brabenia.wherami.common.ui.widget.base.MyAlertDialog;
import brabenia.wherami.dataapi.db.table.server.Site;
import brabenia.wherami.dataapi.language.LanguageController;

public class LanguageChooseDialog extends MyAlertDialog {

	private LanguageChoiceListView lv;
	
	public LanguageChooseDialog(Context context,Site site) {
		super(context);
		lv = new LanguageChoiceListView(context,site);
		setMiddleView(lv);
		// Label order matches the listener order below: the first button cancels, the second
		// confirms.
		setButtonTexts(LanguageController.getString("dialog_cancel"),LanguageController.getString("dialog_ok"));
		setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LanguageChooseDialog.this.dismiss();
				lv.resetSelected();
			}
		},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LanguageChooseDialog.this.dismiss();
						LanguageController.changeCurrentLanguage(lv.getSelected());
					}
				});
		setTitle(LanguageController.getString("title_select_language"));
	}
}
