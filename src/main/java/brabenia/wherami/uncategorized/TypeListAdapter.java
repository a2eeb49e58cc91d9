/*
 * List adapter for facility types: each row shows a type name and an icon, and one extra row after
 * the data reads "show all". Rows are recycled through a ViewHolder. Icons load through Glide in a
 * task posted to the main thread. The holder records which Datum its row shows, so a task for a
 * row that has since been rebound does nothing. getItem returns null for the extra row.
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
import brabenia.wherami.dataapi.language.LanguageController;

/**
 * Adapter listing facility types with their icons, followed by a "show all" cell.
 */

public class TypeListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The source list; with n items the adapter reports n+1 rows.
     */
    private ArrayList<Datum> data;

    public TypeListAdapter(Context context, ArrayList<Datum> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.icon_text_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Applied on every bind, including recycled rows, whenever the large-text setting is on.
        if(ConstantValue.isLargeTextEnabled(context)) ConstantValue.resizeTextView(context,holder.name);

        // The position one past the data is the "show all" cell: its text is set, and its icon
        // and datum are cleared.
        if (position == data.size()) {
            // E.g. with 3 types, positions 0 to 2 bind data and position 3 becomes this row.
            holder.name.setText(LanguageController.getString("show_all"));
            holder.datum = null;
            holder.icon.setImageBitmap(null);
            return convertView;
        }

        // Only positions below data.size() reach this line, so getItem does not return null here.
        final Datum datum = getItem(position);
        holder.datum = datum;
        holder.name.setText(datum.typeName);

        // Cleared first so a recycled row does not keep the previous type's icon while the new one
        // loads, or when this type has none.
        holder.icon.setImageBitmap(null);

        if(datum.iconPath!= null){
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    // If the row was rebound to another Datum before this ran, the load is stale
                    // and is dropped.
                    if (holder.datum != datum) return;
                    try {
                        // Load the icon from the bundled assets instead of the remote server
                        String path = datum.iconPath.replace("https://cdn.example/resources","file:///android_asset/icons2018");
                        Glide.with(context)
                                .load(Uri.parse(path))
                                .thumbnail(0.01f)
                                .into(holder.icon);
                        Log.wtf("Glide-tag-detail", path);
                    } catch (IllegalArgumentException e) {
                        Log.wtf("Glide-tag-detail", String.valueOf(holder.icon.getTag()));
                    }
                }
            });


        }
        return convertView;
    }

    @Override
    public Datum getItem(int position) {
        if (position < data.size()) return data.get(position);
        else return null;
    }

    @Override
    public int getCount() {
        // One extra cell for the "show all" entry
        return data.size()+1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView name;
        /**
         * The Datum this row is bound to; null for the show-all row, and compared by posted loads
         * to detect recycling.
         */
        public Datum datum;
    }

    /**
     * One facility type; only typeId is fixed, name and icon path are set after construction, and
     * a null iconPath leaves the row without an icon.
     */
    public static class Datum {
        public final int typeId;
        public String typeName;
        public String iconPath;
        public Datum(int typeId) {
            this.typeId = typeId;
        }
    }
}
