/*
 * Binds a list of Datum rows to a layout with an icon, a title and a subtitle. Each Datum wraps a
 * Facility, and the caller fills in the title, subtitle and optional icon path before building the
 * adapter. getView reuses row views through a ViewHolder kept in the view's tag. When a row has an
 * icon path, it loads the image with Glide in a task posted to the main looper.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import evrelio.ConstantValue;

import brabenia.mapviewapi.R;
import brabenia.wherami.dataapi.db.table.server.Facility;

public class NewNewSearchResultAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<Datum> data;
    private final Context context;

    public NewNewSearchResultAdapter(Context context, ArrayList<Datum> data) {
        layoutInflater = LayoutInflater.from(context);

        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Datum getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        final ViewHolder viewHolder;

        View rowView = convertView;

        // A new row is inflated only when no recycled view is offered. Its child views are looked
        // up once and cached in the tag.
        if (convertView==null)
        {
            rowView =layoutInflater.inflate(R.layout.icon_text_item2,parent,false);
            viewHolder=new ViewHolder();

            viewHolder.icon=(ImageView)rowView.findViewById(R.id.icon);
            viewHolder.title=(TextView)rowView.findViewById(R.id.title);
            viewHolder.subtitle=(TextView)rowView.findViewById(R.id.subtitle);

            rowView.setTag(viewHolder);
        }
        else
            viewHolder=(ViewHolder)rowView.getTag();

        final Datum datum = getItem(position);

        // Text resizing is applied on every bind when large text is enabled, including for
        // recycled rows.
        if(ConstantValue.isLargeTextEnabled(context)) {
            ConstantValue.resizeTextView(context, viewHolder.title);
            ConstantValue.resizeTextView(context, viewHolder.subtitle);
        }

        viewHolder.title.setText(datum.title);
        viewHolder.subtitle.setText(datum.subTitle);

        ConstantValue.fixWordWrapping(viewHolder.title);

        // The previous bitmap is cleared first, so a recycled row does not keep another facility's
        // icon while the new one loads, or when there is none.
        viewHolder.icon.setImageBitmap(null);

        if(datum.iconPath != null) {
            // The load is posted to the main looper rather than run during getView. viewHolder and
            // datum are final, so the task uses the row that was bound when it was posted.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Icons are bundled in the assets, so remote paths are mapped to the local copy
                        String newIconPath = datum.iconPath.replace("https://s3-ap-southeast-1.amazonaws.com/example-bucket", "file:///android_asset/icons2018");
                        // A thumbnail at 0.01 of full size is shown while the full image loads
                        // into the icon view.
                        Glide.with(context).load(Uri.parse(newIconPath)).thumbnail(0.01f)
                                .into(viewHolder.icon);
                        Log.wtf("Glide-tag-detail", newIconPath);
                    }
                    catch(IllegalArgumentException e)
                    {
                        Log.wtf("Glide-tag-detail", String.valueOf(viewHolder.icon.getTag()));
                    }
                }
            });
        }

        return rowView;
    }

    private static class ViewHolder
    {
        private ImageView icon;
        private TextView title;
        private TextView subtitle;

    }

    /**
     * facility is fixed at construction. The display fields are plain public strings that the
     * caller sets after creating the Datum.
     */
    public static class Datum
    {
        public final Facility facility;
        public String title;
        public String subTitle;
        public String iconPath;

        public Datum(Facility fac)
        {
            this.facility = fac;
        }
    }
}
