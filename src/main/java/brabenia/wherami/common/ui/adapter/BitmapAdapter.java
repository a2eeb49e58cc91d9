/*
 * Adapter that shows one ImageView per image id. Each getView clears the view, then registers a
 * one-shot observer on the current site's id-to-Img future. When the map arrives, the matching
 * Img's download path is rewritten to a bundled asset path and loaded with Glide on the main
 * thread. Ids absent from the map leave the view empty.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.HashMap;

import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.dataapi.utils.FutureListenable;
import brabenia.wherami.dataapi.utils.FutureObserver;

import garnenia.SiteManager;

public class BitmapAdapter extends BaseAdapter{
    private Context mContext;
    private Integer[] mIconIds;
    private SiteConfig mSiteConfig;
    private Handler uiHandler;
    /**
     * Obtained once when the adapter is constructed, from whichever site is current at that
     * moment.
     */
    private FutureListenable<HashMap<Integer, Img>> imgIdToImgsFuture =
            SiteManager.getInstance().getCurrentSiteData().requestImgIdToImgsFuture();

    public BitmapAdapter(Context context, SiteConfig mSiteConfig, Integer[] iconIds){
        super();
        mContext = context;
        mIconIds = iconIds;
        this.mSiteConfig = mSiteConfig;
        uiHandler = new Handler(context.getMainLooper());
    }

    @Override
    public int getCount() {
        return mIconIds.length;
    }

    @Override
    public Object getItem(int position) {
        return mIconIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null){
            convertView = new ImageView(mContext);
            ((ImageView)convertView).setScaleType(ImageView.ScaleType.CENTER_INSIDE );
        }
        final ImageView imageView = (ImageView) convertView;

        final Integer imgId = (Integer) getItem(position);
        // Without this, a recycled view would keep the previous row's image until the new one
        // loads.
        imageView.setImageBitmap(null);
        if (imgId != null) {
            imgIdToImgsFuture.addObserver(new FutureObserver<HashMap<Integer,Img>>() {
                @Override
                public void update(FutureListenable listenable, final HashMap<Integer,Img> imgIdToImgs) {
                    // Unregistering first makes each observer run at most once, so observers do
                    // not pile up on the shared future across repeated getView calls.
                    listenable.removeObserver(this);
                    final Img img = imgIdToImgs.get(imgId);
                    if (img == null) {
                        return;
                    }
                    final Handler viewHandler = new Handler(mContext.getMainLooper());

                    // Posting to the main looper keeps the Glide call, which must run on the main
                    // thread, off whatever thread delivers update.
                    viewHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // icons are bundled in the assets, so map the remote path to the local copy
                                String url = img.getImDlPath()
                                        .replace(
                                                "https://s3-ap-southeast-1.amazonaws.com/brabenia.lbs.resources",
                                                "file:///android_asset/icons2018");
                                Glide
                                        .with(mContext)
                                        .load(Uri.parse(url))
                                        .thumbnail(0.01f)
                                        .into(imageView);
                                Log.wtf("Glide-tag-detail", url);
                            } catch (IllegalArgumentException e){
                                Log.wtf("Glide-tag-detail", ""+imageView.getTag());
                            }
                        }
                    });
                }
            });
        }

        return convertView;
    }
}
