/*
 * Builds each tab's page on demand: instantiateItem makes a three-column GridView over the item
 * list stored for that position, gives it a GridViewAdapter and adds it to the pager, and
 * destroyItem takes it out again. The grid itself is returned as the page key, which
 * isViewFromObject checks by identity. Taps and long taps go to whatever listener is set when the
 * tap happens.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One page per tab (template.DirectoryActivity): a grid of the tab's directory items, whose taps
 * and long taps go to the listener.
 */
public class CategoryPagerAdapter extends PagerAdapter {
    public interface OnItemClickListener {
        void onItemClick(DirectoryItem item);

        void onItemLongClick(DirectoryItem item);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<String> tabNames;
    /**
     * Must hold a list for every position from 0 to one less than the number of tab names, since
     * instantiateItem hands that list straight to the grid.
     */
    private final HashMap<Integer, ArrayList<DirectoryItem>> positionToItems;
    /**
     * Read on each tap, so a listener set after pages exist still gets their taps; while it is
     * null, taps do nothing.
     */
    private OnItemClickListener listener;

    public CategoryPagerAdapter(Context context, LayoutInflater inflater, ArrayList<String> tabNames,
                                HashMap<Integer, ArrayList<DirectoryItem>> positionToItems) {
        this.context = context;
        this.inflater = inflater;
        this.tabNames = tabNames;
        this.positionToItems = positionToItems;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return tabNames.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabNames.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Final so the listeners below can look up the tapped item by the grid position they are
        // given.
        final ArrayList<DirectoryItem> items = positionToItems.get(position);
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setAdapter(new GridViewAdapter(context, inflater, items));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                if (listener != null) {
                    listener.onItemClick(items.get(i));
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {
                if (listener != null) {
                    listener.onItemLongClick(items.get(i));
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
