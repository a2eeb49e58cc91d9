/*
 * Builds a dialog that lists the given activities in a ChoiceListView through an
 * AppChooserAdapter, with a localized title and localized cancel and ok buttons; getSelected then
 * reports the row that the adapter tracks as chosen.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;

import java.util.List;

import brabenia.wherami.common.ui.adapter.AppChooserAdapter;
import brabenia.wherami.common.ui.widget.base.ChoiceListView;
import brabenia.wherami.common.ui.widget.base.MyAlertDialog;
import brabenia.wherami.dataapi.language.LanguageController;

public class AppSelectDialog extends MyAlertDialog {

	private ChoiceListView lv;
	private AppChooserAdapter adapter;
	public AppSelectDialog(Context context, List<ActivityInfo> activities) {
		super(context);
		lv = new ChoiceListView(context);
		adapter = new AppChooserAdapter(context, activities);
		lv.setAdapter(adapter);
		setMiddleView(lv);
		setButtonTexts(LanguageController.getString("dialog_cancel"), LanguageController.getString("dialog_ok"));
		setTitle(LanguageController.getString("please_select_app"));
	}
	
	/**
	 * Delegates straight to the adapter, which keeps track of the choice.
	 */
	public int getSelected() {
		return adapter.getSelected();
	}
}
