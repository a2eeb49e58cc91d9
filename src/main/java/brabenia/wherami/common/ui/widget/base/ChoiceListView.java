/*
 * ListView whose every constructor, through init, sets a divider from the grayd drawable at a
 * height of 1 pixel. setAdapter overloads the inherited ListAdapter version to take a
 * ChoiceAdapter.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import brabenia.wherami.common.R;

public class ChoiceListView extends ListView {

	public ChoiceListView(Context context) {
		super(context);
		init(context);
	}
	
	public ChoiceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ChoiceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setAdapter(ChoiceAdapter adapter) {
		super.setAdapter(adapter);
	}
	
	private void init(Context context) {
		setDivider(context.getResources().getDrawable(R.drawable.grayd));
		setDividerHeight(1);
	}
}
