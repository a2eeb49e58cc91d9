/*
 * Fills each new or reused tile with the item's name, then waits on the site's image-id map to set
 * the logo. Once the map is ready, the tile's observer looks up the item's icon id, rewrites the
 * image's download path to a path in the app's bundled assets, and has Glide load it on the main
 * thread. The map future is requested once, when the adapter is made.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.dataapi.utils.FutureObserver;

import garnenia.SiteManager;

import wherami.oceanterminal.R;

/**
 * Directory grid: one tile per item with its type's logo and name. Logos are the current site's
 * images, read from the bundled icons2018 assets.
 */
public class GridViewAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<DirectoryItem> items;
    private final Handler uiHandler;
    /**
     * Set once per adapter, so every tile of this grid waits on the same future.
     */
    private final FutureListenable<HashMap<Integer, Img>> imgIdToImgs =
            SiteManager.getInstance().getCurrentSiteData().requestImgIdToImgsFuture();

    public GridViewAdapter(Context context, LayoutInflater inflater, ArrayList<DirectoryItem> items) {
        this.context = context;
        this.inflater = inflater;
        this.items = items;
        // Bound to the main looper so the Glide load posted from an observer runs on the UI
        // thread, whatever thread sends the notification.
        uiHandler = new Handler(context.getMainLooper());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DirectoryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The type id serves as the row id.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.directory_grid_item, parent, false);
        }
        final DirectoryItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.text)).setText(item.typeName);
        final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // Cleared first, so a reused tile does not show the previous item's logo while the new one
        // loads.
        icon.setImageBitmap(null);
        imgIdToImgs.addObserver(new FutureObserver<HashMap<Integer, Img>>() {
            @Override
            public void update(FutureListenable listenable, HashMap<Integer, Img> imgs) {
                // Detaches after the first notification, so each tile's lookup runs once.
                listenable.removeObserver(this);
                final Img img = imgs.get(item.icon);
                // An icon id missing from the map leaves the tile blank.
                if (img == null) {
                    return;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String path = img.getImDlPath().replace("https://storage.example/lbs.resources", "file:///android_asset/icons2018");
                        Glide.with(context).load(Uri.parse(path)).into(icon);
                    }
                });
            }
        });
        return convertView;
    }
}
