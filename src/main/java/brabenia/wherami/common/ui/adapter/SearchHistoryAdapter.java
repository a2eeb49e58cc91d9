/*
 * Shows search history as a capped list of clock-icon rows, with the typed text in bold,
 * optionally followed by a "more history" row. The caller's list is kept as the full history, and
 * rows read a filtered copy of it. updateList refilters that copy and redraws, while addHistory
 * writes only to the full list. Taps reach OnItemClickListener with the item text, or with null
 * and isMoreItem true for the extra row.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brabenia.wherami.common.R;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.language.LanguageController;

public class SearchHistoryAdapter extends BaseAdapter {

    private Context context;
    private List<String> history;
    /**
     * This is the caller's list itself, assigned without copying, so the caller also sees inserts
     * made by addHistory.
     */
    private List<String> allHisotry;
    private int maxDisplayCount = 5;
    private String currentInput = "";
    /**
     * When true, getCount adds one row after the capped items.
     */
    private boolean hasMore = true;
    private OnItemClickListener onItemClickListener = null;

    private final static StyleSpan BSS = new StyleSpan(
            android.graphics.Typeface.BOLD);

    public SearchHistoryAdapter(List<String> history, Context context,
                                int maxDisplayCount) {
        super();
        this.allHisotry = history;
        this.history = new ArrayList<String>();
        this.history.addAll(history);
        this.context = context;
        this.maxDisplayCount = maxDisplayCount;
    }

    @Override
    public int getCount() {
        // Example: with 8 matches, maxDisplayCount 5 and hasMore true, this gives 6 rows, and
        // position 5 is the more row, for which getItem returns null.
        int actualMax = getItemCount();
        return hasMore ? actualMax + 1 : actualMax;
    }

    @Override
    public Object getItem(int position) {
        if (position < getItemCount())
            return history.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.icon_text_item, null);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        // Remember the layout's own text colors so history rows can restore them.
        if (text.getTag() == null)
            text.setTag(text.getTextColors());
        // INVISIBLE rather than GONE keeps the more row's text aligned with history rows; history
        // rows make the icon visible again.
        icon.setVisibility(View.INVISIBLE);
        final boolean isMoreItem;
        if (position < getItemCount()) {
            icon.setImageResource(R.drawable.ic_clock_gray);
            isMoreItem = false;
            text.setText(getSpanString(history.get(position), currentInput));
            // Restores the stored colors and size because a recycled view may last have been the
            // gray, smaller more row.
            text.setTextColor((ColorStateList) text.getTag());
            icon.setVisibility(View.VISIBLE);
            text.setTextSize(Global.getDimen(context, R.dimen.common_text_size));
        } else {
            isMoreItem = true;
            text.setText(LanguageController.getString("more_history"));
            text.setTextColor((context.getResources()
                    .getColor(R.color.gray_light)));
            text.setTextSize(Global.getDimen(context, R.dimen.small_text));
        }

        if (onItemClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position and isMoreItem are captured when the row is bound, so the callback
                    // describes the row as it was drawn.
                    if (!isMoreItem) {
                        onItemClickListener.onItemClick(position,
                                history.get(position), isMoreItem);

                    } else {
                        onItemClickListener.onItemClick(position, null,
                                isMoreItem);

                    }

                }
            });
        }
        return convertView;
    }

    /**
     * Returns the number of history rows shown, which is the filtered size capped at
     * maxDisplayCount.
     */
    private int getItemCount() {
        return (history.size() < maxDisplayCount) ? history.size()
                : maxDisplayCount;
    }

    public void updateList(String filterText) {
        // A null or empty filter restores the full history and clears the bold key.
        if (filterText == null || filterText.equals("")) {
            history.clear();
            history.addAll(allHisotry);
            currentInput = "";
        } else {
            this.currentInput = filterText;
            List<String> newList = new ArrayList<String>();
            for (int i = 0; i < allHisotry.size(); i++) {
                String s = allHisotry.get(i);
                // Matches a case-insensitive substring and keeps the full history's order.
                if (s.toLowerCase().indexOf(filterText.toLowerCase()) != -1) {
                    newList.add(s);
                }
            }
            history.clear();
            history.addAll(newList);
        }
        notifyDataSetChanged();
    }

    /**
     * Prepends the trimmed text unless an entry already equals it ignoring case; the filtered list
     * and the view change only when updateList runs next.
     */
    public void addHistory(String s) {
        boolean isRepeat = false;
        for (String h : allHisotry) {
            if (h.toLowerCase().equals(s.trim().toLowerCase()))
                isRepeat = true;
        }
        if (!isRepeat) {
            allHisotry.add(0, s.trim());
        }
    }

    private SpannableStringBuilder getSpanString(String s, String key) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(s);
        if (key.equals(""))
            return builder;
        // Only the first case-insensitive match is bolded; e.g. "Coffee Shop" with key "shop"
        // bolds characters 7 to 10.
        int start = s.toLowerCase().indexOf(key.toLowerCase());
        if (start == -1)
            return builder;
        builder.setSpan(BSS, start, start + key.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position, String item, boolean isMoreItem);
    }
}
