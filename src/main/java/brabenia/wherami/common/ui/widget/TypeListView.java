/*
 * List of types in which each row shows an icon and the localized type description, followed by
 * one extra trailing "show all" row. Icons come from the shared static Type.icons cache keyed by
 * logo ID; on a miss they are read through RequestFacade for the current site and stored in that
 * cache. Row clicks go to OnTypeItemClickListener with the position and whether it is the show-all
 * row. init() only swaps the data, so refreshData() must follow for the list to redraw.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;

public class TypeListView extends ListView{
	
	private List<Type> types = new ArrayList<Type>();
	private String site = "";
	private OnTypeItemClickListener onTypeItemClickListener = null;
	/**
	 * getCount is types.size() + 1; with 3 types there are 4 rows, and position 3 is the show-all
	 * row, for which getItem returns null.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				 convertView = LayoutInflater.from(getContext()).inflate(R.layout.icon_text_item, null);
			}
		
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
			TextView name = (TextView)convertView.findViewById(R.id.text);
			// A new click listener is bound on every getView, so a recycled row always reports its
			// current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(onTypeItemClickListener != null){
						boolean isAll = position == types.size();
						onTypeItemClickListener.onItemClick(position, isAll);
					}
				}
			});
			
			// Hidden first so a recycled row does not keep a previous icon; it is shown again only
			// when a bitmap is set.
			icon.setVisibility(View.INVISIBLE);
			
			// The last row is the "show all" entry
			if(position >= types.size()){
				String showAll = LanguageController.getString("show_all");
				// Colour and text size are set in both branches because a recycled view may come
				// from the other kind of row.
				name.setTextColor(getContext().getResources().getColor(R.color.gray_light));
				name.setTextSize(Global.getDimen(getContext(), R.dimen.small_text));
				name.setText(showAll);
				return convertView;
			}
			
			String typeName = LanguageController.parseLanJson(types.get(position).getDescription());
			name.setTextColor(0xFFc0c0c0);
			name.setTextSize(Global.getDimen(getContext(), R.dimen.common_text_size));
			name.setText(typeName);
			Bitmap bitmap = Type.icons.get(types.get(position).getLogoID());
			if(bitmap != null){
				icon.setImageBitmap(bitmap);
				icon.setVisibility(View.VISIBLE);
			}		
			else{
				try {
					bitmap = RequestFacade.getImgFromSDCard(types.get(position).getLogoID(), site);
					Type.icons.put(types.get(position).getLogoID(), bitmap);
					
					icon.setImageBitmap(bitmap);
					icon.setVisibility(View.VISIBLE);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return position < types.size() ? types.get(position) : null;
		}
		
		@Override
		public int getCount() {
			return types.size() + 1;
		}
	};
	
	public TypeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
	}
	
	/**
	 * Does not notify the adapter; call refreshData() afterwards.
	 */
	public void init(List<Type> types, String site){
		this.types = types;
		this.site = site;
	}
	
	public void setOnTypeItemClickListener(OnTypeItemClickListener onTypeItemClickListener) {
		this.onTypeItemClickListener = onTypeItemClickListener;
	}
	
	public void refreshData(){
		adapter.notifyDataSetChanged();
		
	}
	public interface OnTypeItemClickListener{
		public void onItemClick(int position, boolean isShowAll);
	}
}
