/*
 * Overlay panel that shows a list of buildings anchored at the bottom-left, over a transparent
 * full-size background. Tapping the background hides the panel. Tapping a row makes it the
 * selection, notifies OnBuildingSelectedListener only if that row differs from the current one,
 * and hides the panel. The selection is kept as a row index, with -1 meaning none, and the adapter
 * colours that row differently. setBuildings copies the list and clears the selection, select
 * finds a row by building id, and show redraws before making the panel visible; the panel starts
 * hidden.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.Building;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.language.NewLanchangeObserver;

public class BuildingSelectPanel extends RelativeLayout implements NewLanchangeObserver {

	private List<Building> buildings = new ArrayList<Building>();
	/**
	 * Row index into buildings, or -1 for none; reset by setBuildings, and also by select when no
	 * id matches.
	 */
	private int selected = -1;
	private View backgroundView;
	private ListView buildingListView;
	private OnBuildingSelectedListener buildingSelectedListener;
	private BaseAdapter buildingAdapter = new BaseAdapter() {
		private static final int SELECTED_COLOR = 0x8893D4C3;
		private static final int UNSELECTED_COLOR = 0x88FFFFFF;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView item;
			if (convertView == null) {
				item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.building_list_item, null);
			} else {
				item = (TextView) convertView;
			}

			// Recycled rows get a colour on both branches, so an old highlight never lingers.
			if (selected != -1 && position == selected) {
				item.setBackgroundColor(SELECTED_COLOR);
			} else {
				item.setBackgroundColor(UNSELECTED_COLOR);
			}

			item.setText(LanguageController.parseLanJson(buildings.get(position).getName()));

			return item;
		}

		@Override
		public long getItemId(int position) {
			// getItemId and getItem return placeholders; the item click handler reads buildings by
			// position directly.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return buildings.size();
		}
	};

	public BuildingSelectPanel(Context context) {
		this(context, null);
	}

	public BuildingSelectPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		backgroundView = new View(getContext());
		// Fully transparent layer that catches taps outside the list. The onClickListener field is
		// already set when it is attached below, because field initializers finish before the
		// constructor body calls initViews.
		backgroundView.setBackgroundColor(0x00000000);
		addView(backgroundView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		buildingListView = new ListView(getContext());
		buildingListView.setBackgroundResource(R.drawable.border);
		buildingListView.setCacheColorHint(0x00000000);
		// The value from Global.dip2px is rounded to the nearest int by adding 0.5 before the
		// cast, so 159.6 becomes 160; the same rounding applies to the margins and padding below.
		int listViewWidth = (int) (Global.dip2px(160) + 0.5);
		LayoutParams listViewLayoutParams = new LayoutParams(listViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		listViewLayoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		listViewLayoutParams.addRule(ALIGN_PARENT_LEFT, TRUE);
		listViewLayoutParams.leftMargin = (int) (Global.dip2px(10) + 0.5);
		listViewLayoutParams.bottomMargin = (int) (Global.dip2px(40) + 0.5);
		buildingListView.setLayoutParams(listViewLayoutParams);
		int listViewPadding = (int) (Global.dip2px(1) + 0.5);
		buildingListView.setPadding(listViewPadding, listViewPadding, listViewPadding, listViewPadding);
		backgroundView.setOnClickListener(onClickListener);

		buildingListView.setAdapter(buildingAdapter);

		buildingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the row that is already selected skips the notification and only hides
				// the panel.
				if (selected != position) {
					selected = position;
					buildingAdapter.notifyDataSetChanged();
					buildingListView.setSelection(selected);
					if (buildingSelectedListener != null) {
						buildingSelectedListener.onBuildingSelected(buildings.get(position));
					}
				}
				dismiss();
			}
		});

		addView(buildingListView, listViewLayoutParams);
		// The panel starts hidden, and callers reveal it with show.
		dismiss();
	}

	public interface OnBuildingSelectedListener {
		void onBuildingSelected(Building building);
	}

	public void setBuildings(List<Building> buildings) {
		// Copies the buildings into the panel's own list, so later changes to the caller's list do
		// not change the rows.
		this.buildings.clear();
		this.buildings.addAll(buildings);
		buildingAdapter.notifyDataSetChanged();
		dismiss();
		// Any previous index is cleared because it referred to the old list.
		this.selected = -1;
	}

	public void setOnBuildingSelectedListener(OnBuildingSelectedListener listener) {
		this.buildingSelectedListener = listener;
	}

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backgroundView) {
				dismiss();
			}
		}
	};

	public void show() {
		buildingAdapter.notifyDataSetChanged();
		setVisibility(View.VISIBLE);
	}

	public void dismiss() {
		setVisibility(View.GONE);
	}

	/**
	 * Linear search that takes the first building whose getId() equals the boxed id; with no
	 * match, selected stays -1. It neither notifies the listener nor changes visibility.
	 */
	public void select(int id) {
		this.selected = -1;
		for (int i = 0; i < buildings.size(); i++) {
			if (buildings.get(i).getId().equals(id)) {
				this.selected = i;
				break;
			}
		}
		Log.e("yyy", "selected: " + this.selected);
		buildingAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLanChanged(String language) {
		// Redraws the rows so their names are parsed again for the new language.
		buildingAdapter.notifyDataSetChanged();
	}

	public BaseAdapter getAdapter() {
		return buildingAdapter;
	}
}
