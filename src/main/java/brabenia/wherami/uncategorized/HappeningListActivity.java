/*
 * Shows the current site's advertisements in a list whose toolbar title comes from the launching
 * intent's TITLE extra. onCreate asks RequestFacade for the ads of SiteManager's current site.
 * When the listener receives a non-null list on the UI thread, it wraps the list in EventsAdapter.
 * The adapter reuses row views through a ViewHolder kept in each row's tag and passes each ad's
 * image URL to the shared ImageLoader, which fills the logo asynchronously. The toolbar's up arrow
 * closes the screen.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.imageloader.loader.ImageLoader;
import com.gallatia.imageloader.loader.data.BitmapInfo;
import com.gallatia.imageloader.loader.data.GetURL;
import com.gallatia.imageloader.loader.data.ViewObserver;

import java.util.List;

import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.request.RequestListenerOnUIThread;
import brabenia.wherami.dataapi.db.table.server.dynamic.Advertisement;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class HappeningListActivity extends ActivityWithToolBar {
    /**
     * Intent extra key for the toolbar title; callers put a String under it, and a missing extra
     * gives a null title.
     */
    public static final String TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_happening_list);

        Intent intent = getIntent();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(intent.getStringExtra(TITLE));
        actionBar.setDisplayHomeAsUpEnabled(true);

        final ListView listView = (ListView)findViewById(R.id.happening_list);
        // The site's current advertisements fill the list.
        RequestFacade.getAds(SiteManager.getInstance().getCurrentSiteInfo(), new RequestListenerOnUIThread<List<Advertisement>>() {
            @Override
            public void onResultInUI(List<Advertisement> ads, Exception e) {
                // A null list leaves the ListView with no adapter, so the screen stays empty; the
                // exception argument is not inspected.
                if (ads != null) {
                    listView.setAdapter(new EventsAdapter(HappeningListActivity.this, ads));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity, returning to whatever started it rather than to a
        // declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it keeps no implicit reference to the activity beyond the context used for its
     * inflater. It holds the given list by reference and reads its size on each getCount call.
     */
    private static class EventsAdapter extends BaseAdapter {
        private List<Advertisement> ads;
        private LayoutInflater layoutInflater;

        public EventsAdapter(Context context, List<Advertisement> ads) {
            this.ads = ads;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public Advertisement getItem(int position) {
            return ads.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id only identifies an ad while the list order is
            // unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A null convertView means there is no row to recycle, so a new row is inflated and
            // its three child views are looked up once and cached in the tag; recycled rows then
            // skip findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.happening_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.logo = (ImageView)convertView.findViewById(R.id.logo);
                viewHolder.title = (TextView)convertView.findViewById(R.id.title);
                viewHolder.description = (TextView)convertView.findViewById(R.id.description);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Advertisement ad = getItem(position);
            viewHolder.title.setText(ad.getTitle());
            viewHolder.description.setText(ad.getDescription());

            String image = ad.getImage();
            // Clears the logo before loading so a recycled row does not show the previous ad's
            // image while the new one loads, or when the ad has no image.
            viewHolder.logo.setImageBitmap(null);
            // An empty or null URL starts no load and leaves the cleared logo blank; otherwise the
            // observer wrapping this row's ImageView receives the bitmap.
            if (!TextUtils.isEmpty(image)) {
                GetURL getURL = new GetURL(image, null);
                BitmapInfo bitmapInfo = new BitmapInfo(getURL, null, null);
                ImageLoader.getInstance().loadImage(new ViewObserver(viewHolder.logo), bitmapInfo);
            }

            return convertView;
        }

        private static class ViewHolder {
            private ImageView logo;
            private TextView title;
            private TextView description;

        }


    }
}
