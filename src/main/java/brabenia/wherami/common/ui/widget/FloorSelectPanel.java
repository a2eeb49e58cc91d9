/*
 * Shows a scrollable list of floor areas and highlights two separate states: the selected floor,
 * set by a tap or by select, and the current floor, set by setCurrentFloor. The panel's state is
 * the areas list plus those two Area fields, and each method that changes them calls
 * notifyDataSetChanged. The anonymous adapter's getView then recolours every row by comparing ids.
 * A tap updates selectedFloor and then tells the registered listener, but select does not. Up and
 * down arrows fade in while the user drags the list and fade out once it settles.
 */
package brabenia.wherami.common.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.Area;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.language.NewLanchangeObserver;

public class FloorSelectPanel extends LinearLayout implements
        NewLanchangeObserver {

    private ListView floorListView;
    /**
     * Internal copy filled by setFloors. Adapter positions index straight into it, so it must only
     * change together with notifyDataSetChanged.
     */
    private List<Area> areas = new ArrayList<Area>();
    /**
     * Null means no row gets the current-floor colours.
     */
    private Area currentFloor = null;
    private Area selectedFloor = null;
    private OnFloorSelectedListener floorSelectedListener;
    /**
     * Index 0 is the row background and index 1 the text colour. Index 1 is also used as the text
     * colour of the selected row.
     */
    private static final int[] CURRENT_FLOOR_COLOR = { Color.parseColor("#009fe3"), Color.parseColor("#ffffff") };
	/**
	 * Background and text colours, in that order, for rows that are neither selected nor current.
	 */
	private static final int[] UNSELECTED_COLOR = { -2000633664, -12566464 };
	private ImageView upImageView;
	private ImageView downImageView;
	
    public FloorSelectPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FloorSelectPanel(Context context) {
        this(context, null);
    }

    private void initViews() {
        // Inflated with a null root, so the XML root's layout params are not applied. addView at
        // the end supplies full width and wrapped height instead.
        View view = LayoutInflater.from(this.getContext()).inflate(
                R.layout.floor_select_panel, null);
        upImageView = (ImageView) view.findViewById(R.id.up_arrow);
        downImageView = (ImageView) view.findViewById(R.id.down_arrow);
		floorListView = (ListView) view.findViewById(R.id.listview);
		floorListView.setAdapter(floorAdapter);
		floorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// A position maps directly onto areas because getCount returns areas.size().
				selectedFloor = areas.get(position);
                floorAdapter.notifyDataSetChanged();
                if (floorSelectedListener != null) {
                    floorSelectedListener.onFloorSelected(selectedFloor);
                }
			}
		});
		floorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only finger drags show the arrows. A fling changes neither branch, so arrows
				// shown by a drag stay up until the list is idle.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					showArrows();
				} else if (scrollState == SCROLL_STATE_IDLE){
					hideArrows();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

        this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    
    private void showArrows() {
    	// A single Animation instance is shared by both arrows so they fade together.
    	Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		upImageView.startAnimation(animation);
		upImageView.setVisibility(View.VISIBLE);
		downImageView.startAnimation(animation);
		downImageView.setVisibility(View.VISIBLE);
    }
    
    private void hideArrows() {
    	Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		upImageView.startAnimation(animation);
		upImageView.setVisibility(View.GONE);
		downImageView.startAnimation(animation);
		downImageView.setVisibility(View.GONE);
    }

    /**
     * Finds the floor whose id equals areaId. If none matches, the current floor is cleared to
     * null.
     */
    public void setCurrentFloor(int areaId) {
    	// Linear search by id where the first match wins. index stays 0 when nothing matches.
    	boolean haveFloor = false;
    	int index = 0;
    	for (int j = 0; j < areas.size(); j++) {
			if (areas.get(j).getId().equals(areaId)) {
				haveFloor = true;
				index = j;
				break;
			}
		}
		if (haveFloor) {
			this.currentFloor = areas.get(index);
		} else {
			this.currentFloor = null;
		}
		Log.i("floorid", "current floor: "+areaId);
    	
        Log.i("floorid", "setting index to: "+index);
        
        // Makes getView repaint every row against the new currentFloor.
        floorAdapter.notifyDataSetChanged();
        textView = (TextView) floorListView.getItemAtPosition(index);
        if (textView != null) {
        	Log.i("floorid", "so, textview says: "+textView.getText());
        	floorAdapter.notifyDataSetChanged();
        	textView.setBackgroundColor(CURRENT_FLOOR_COLOR[0]);
    		textView.setTextColor(CURRENT_FLOOR_COLOR[1]);
        }
    }

    /**
     * Shared with the adapter: getView leaves it pointing at the last row it bound, and
     * setCurrentFloor overwrites it.
     */
    TextView textView = null;
    private BaseAdapter floorAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return areas.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows expose no item object or id. Floors are looked up by position in areas instead,
            // as the click listener does.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The floor_list_item root is cast straight to TextView, so it must be one.
                textView = (TextView) LayoutInflater.from(FloorSelectPanel.this.getContext()).inflate(
                        R.layout.floor_list_item, null);
            } else {
                textView = (TextView) convertView;
            }

            // text background
            if (selectedFloor != null && areas.get(position).getId().equals(selectedFloor.getId())) {
                textView.setBackgroundColor(FloorSelectPanel.this.getResources().getColor(R.color.theme_blue));
                textView.setTextColor(CURRENT_FLOOR_COLOR[1]);
            } else {
            	textView.setBackgroundColor(UNSELECTED_COLOR[0]);
                textView.setTextColor(UNSELECTED_COLOR[1]);
            }
            // Checked after the selection colours, so it overrides them. A row that is both
            // selected and current shows the current-floor colours.
            if (currentFloor != null && areas.get(position).getId().equals(currentFloor.getId())) {
                textView.setBackgroundColor(CURRENT_FLOOR_COLOR[0]);
                textView.setTextColor(CURRENT_FLOOR_COLOR[1]);
            }
            // The name is parsed on each bind, so refreshing the adapter after a language change
            // shows the new text.
            textView.setText(LanguageController.parseLanJson(areas.get(position).getName()));
            return textView;
        }

    };

    /**
     * selectedFloor and currentFloor are kept. Because rows are matched by id, a floor with the
     * same id in the new list stays highlighted.
     */
    public void setFloors(List<Area> areas) {
        this.areas.clear();
        this.areas.addAll(areas);
        floorAdapter.notifyDataSetChanged();
    }
    
    /**
     * Returns the live internal list. Changes made through it only show after
     * getAdapter().notifyDataSetChanged().
     */
    public List<Area> getFloors() {
    	return this.areas;
    }

    public void setOnFloorSelectedListener(OnFloorSelectedListener selectedListener) {
        this.floorSelectedListener = selectedListener;
    }

    /**
     * Same id search as a tap, but the listener is not called. When no id matches, selectedFloor
     * keeps its old value and the list is not scrolled.
     */
    public void select(int areaId) {
        int index = -1;
        for (int j = 0; j < areas.size(); j++) {
			if (areas.get(j).getId().equals(areaId)) {
				index = j;
				selectedFloor = areas.get(j);
				break;
			}
		}
        floorAdapter.notifyDataSetChanged();
        if (index!=-1) {
        	// Scrolls the list so the matched row is shown.
        	floorListView.setSelection(index);
		}
    }

    public Area getSelectedFloor() {
        return selectedFloor;
    }

    public interface OnFloorSelectedListener {
        void onFloorSelected(Area areaModel);
    }

	@Override
	public void onLanChanged(String language) {
		// Rebinds all rows so names are parsed again for the new language.
		floorAdapter.notifyDataSetChanged();
	}

    public BaseAdapter getAdapter() {
        return floorAdapter;
    }
}
