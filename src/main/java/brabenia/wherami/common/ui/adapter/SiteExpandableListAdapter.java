/*
 * Drives a two-level expandable list in which each group is a SiteConfig and its children are that
 * site's buildings, with every label passed through LanguageController.parseLanJson. Clicks on
 * either level go to a single OnItemClickListener. A building click also records that building and
 * its site as the current selection, then calls notifyDataSetChanged so both levels redraw with
 * the highlight. Selection is matched by site key and building id rather than by row position, so
 * the highlight follows the data. Nothing is forwarded or recorded until setOnItemClickListener
 * has been called.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;

public class SiteExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * Package-private and replaced wholesale by setSites; every getter indexes straight into it,
	 * so positions always refer to whichever list is held at the moment of the call.
	 */
	List<SiteConfig> sites;
	private Building selectedBuilding = null;
	private SiteConfig selectedSite = null;

	public SiteExpandableListAdapter(Context context,
			List<SiteConfig> sites) {
		this.sites = sites;
		this.context = context;
	}

	public interface OnItemClickListener {
		void onSiteItemClickListener(SiteConfig site, int groupPosition, boolean isExpanded);

		void onBuildingItemClickListener(SiteConfig site, Building building);
	}

	/**
	 * Stays null until setOnItemClickListener is called; while it is null, taps on rows do
	 * nothing, and a building tap does not even change the recorded selection.
	 */
	private OnItemClickListener onItemClickListener = null;

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return sites.get(groupPosition).getBuildings().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions; hasStableIds returns false, so the list does not rely on them
		// across data changes.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Rows are recycled, so both branches below set a background, which clears any highlight
		// left over from the row this view showed before.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_child_item_text, null);
		}

		TextView textView = (TextView) convertView
				.findViewById(R.id.item_text);
		textView.setText(LanguageController.parseLanJson(sites.get(groupPosition)
				.getBuildings().get(childPosition).getName()));
		
		if(isSelected(sites.get(groupPosition), sites.get(groupPosition).getBuildings().get(childPosition))) {
			textView.setBackgroundResource(R.drawable.trans80_theme);
		}
		else {
			textView.setBackgroundResource(R.drawable.bg_trantheme_tranwhite);
		}

		// A new listener is attached on every bind so that it captures this row's group and child
		// positions; the site and building are looked up in sites only when the tap happens.
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					selectedBuilding = sites.get(groupPosition).getBuildings()
							.get(childPosition);
					selectedSite = sites.get(groupPosition);
					onItemClickListener.onBuildingItemClickListener(
							sites.get(groupPosition), sites.get(groupPosition)
									.getBuildings().get(childPosition));
					// Redraws every row so the previously chosen site and building lose their
					// highlight and the new pair gains it.
					notifyDataSetChanged();
				}
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return sites.get(groupPosition).getBuildings().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return sites.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return sites.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_text, null);
		}

		TextView textView = (TextView) convertView
				.findViewById(R.id.item_text);
		textView.setText(LanguageController.parseLanJson(sites.get(groupPosition).name));
	
		// Until a building has been picked, no background is set here, and the view keeps whatever
		// background it was inflated or recycled with.
		if(selectedSite != null) {
			if(sites.get(groupPosition).key.equals(selectedSite.key)) {
				textView.setBackgroundResource(R.drawable.trans80_theme);
			}
			else {
				textView.setBackgroundResource(R.drawable.bg_trantheme_tranwhite);
			}
		}
		
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					// Expansion is not toggled here; the listener receives isExpanded as it stood
					// when this view was bound and decides what to do with it.
					onItemClickListener.onSiteItemClickListener(
							sites.get(groupPosition), groupPosition,
							isExpanded);
				}
			}
		});

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	/**
	 * Returns true only when both a site and a building have been recorded and the given pair
	 * matches them by site key and building id; if either is unset, nothing is highlighted.
	 */
	private boolean isSelected(SiteConfig site, Building building) {
		if(selectedBuilding != null && selectedSite != null) {
			if(site.key.equals(selectedSite.key) && building.getId().equals(selectedBuilding.getId())) return true;
		}
		return false;
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must. The recorded selection is kept and
	 * is still matched by key and id against the new list.
	 */
	public void setSites(List<SiteConfig> sites) {
		this.sites = sites;
	}
}
