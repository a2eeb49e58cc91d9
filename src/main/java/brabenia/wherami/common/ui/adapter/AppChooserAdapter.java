/*
 * List adapter for choosing an app from ActivityInfo entries: each row shows the label and icon of
 * the application that owns the activity's package, and a single selected position is tracked.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;

import brabenia.wherami.common.ui.widget.base.ChoiceAdapter;

public class AppChooserAdapter extends ChoiceAdapter {
    private List<ActivityInfo> activityInfos;
    /**
     * -1 means nothing is selected; onItemClick overwrites it, so at most one row is selected.
     */
    private int selected = -1;

    public AppChooserAdapter(Context context, List<ActivityInfo> activities) {
        super(context, true, STYLE_COLOR_CHANGE);
        activityInfos = activities;
    }

    @Override
    public String getText(int position) {
        String packagename = activityInfos.get(position).packageName;
        activityInfos.get(position).loadLabel(context.getPackageManager());
        try {
            // The label comes from the package's application info, not the activity; a package
            // unknown to PackageManager yields an empty string.
            return context.getPackageManager().getPackageInfo(packagename, 0).applicationInfo
                    .loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public Bitmap getIcon(int position) {
        String packagename = activityInfos.get(position).packageName;
        activityInfos.get(position).loadLabel(context.getPackageManager());
        try {
            return toBitmap(context.getPackageManager().getPackageInfo(packagename, 0).applicationInfo
                    .loadIcon(context.getPackageManager()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A BitmapDrawable is returned directly; any other drawable is rendered onto a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic sizes are -1 for drawables with no size, and createBitmap rejects non-positive
        // dimensions, so each side is clamped to at least 1 pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public boolean isSelected(int position) {
        return position == selected;
    }

    @Override
    public void onItemClick(int position) {
        selected = position;
    }

    @Override
    public int getCount() {
        return activityInfos.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, boxed as an Integer.
        return position;
    }

    public int getSelected() {
        return selected;
    }
}
