/*
 * Base list adapter for choice lists: subclasses supply the text, optional icon, selection state
 * and click handling for each position, and getView turns these into rows. Selection is drawn in
 * one of two styles fixed at construction, a tick indicator or a changed background colour. A row
 * click calls onItemClick and then notifyDataSetChanged, so every visible row is rebound and picks
 * up the new isSelected results.
 */
package brabenia.wherami.common.ui.widget.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brabenia.wherami.common.R;

public abstract class ChoiceAdapter extends BaseAdapter{
	protected Context context;
	public static final int STYLE_TICK = 0;
	public static final int STYLE_COLOR_CHANGE = 1;
	/**
	 * Either STYLE_TICK or STYLE_COLOR_CHANGE; with any other value, getView never sets the
	 * indicator's visibility, so it keeps whatever the recycled row last had.
	 */
	private int selectedStyle;
	
	private boolean hasIcon = false;
	
	public ChoiceAdapter(Context context, boolean hasIcon, int selectedStyle) {
		this.context = context;
		this.hasIcon = hasIcon;
		this.selectedStyle = selectedStyle;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_choice, null);
		// The background is reset on every bind because a recycled row may still carry the
		// selected colour from another position.
		convertView.setBackgroundResource(R.drawable.bg_rec_light_bt);
		TextView choiceText = (TextView) convertView.findViewById(R.id.choice_text);
		ImageView choiceIndicator = (ImageView) convertView.findViewById(R.id.choice_indicator);
		ImageView choiceIcon = (ImageView) convertView.findViewById(R.id.choice_icon);
		if(hasIcon) {
			choiceIcon.setVisibility(View.VISIBLE);
			choiceIcon.setImageBitmap(getIcon(position));
		}
		else {
			choiceIcon.setVisibility(View.GONE);
		}
		choiceText.setText(getText(position));
		if(isSelected(position)){
			if(selectedStyle == STYLE_TICK) {
				choiceIndicator.setVisibility(View.VISIBLE);
			} else if (selectedStyle == STYLE_COLOR_CHANGE) {
				convertView.setBackgroundResource(R.color.gray_light);
				choiceIndicator.setVisibility(View.GONE);
			}
		} else {
			if(selectedStyle == STYLE_TICK) {
				// INVISIBLE rather than GONE keeps the tick's space, so the text stays aligned
				// between selected and unselected rows.
				choiceIndicator.setVisibility(View.INVISIBLE);
			} else if (selectedStyle == STYLE_COLOR_CHANGE) {
				convertView.setBackgroundResource(R.drawable.bg_rec_light_bt);
				choiceIndicator.setVisibility(View.GONE);
			}
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// position is captured at each bind, so a recycled row gets a new listener for the
				// position it now shows.
				onItemClick(position);
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are simply the positions.
		return position;
	}
	
	public abstract void onItemClick(int position); 
	
	public abstract boolean isSelected(int position);
	
	public abstract String getText(int position);
	
	public abstract Bitmap getIcon(int position);
}
