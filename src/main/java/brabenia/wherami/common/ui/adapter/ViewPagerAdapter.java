/*
 * Serves a fixed list of views as pager pages, each view being its own page object.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages that are ready-made views, one page per view. A view stays in the pager once added.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private ArrayList<View> views;

	public ViewPagerAdapter(Context context, ArrayList<View> views) {
		this.views = views;
	}

	public ArrayList<View> getViews() {
		return views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, since instantiateItem returns it.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// destroyItem never removes a view, so one that is already in the container is reused
		// rather than added a second time.
		if (view.getParent() == null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}
}
