/*
 * Search bar widget that inflates a text field and a favourites icon into itself and gives them
 * localized hints and accessibility descriptions. It can also run in a "fake" mode. In fake mode
 * editing is off, and a transparent overlay above the bar takes clicks and passes them to the
 * caller's listener, so the bar behaves like a button. disableFakeMode removes the overlay and
 * makes the field editable again. Editing starts switched off, so the user can't type until
 * disableFakeMode or allowEdit(true) is called.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import evrelio.ConstantValue;

import brabenia.wherami.dataapi.language.LanguageController;

import wherami.oceanterminal.R;

public class OCSearchView extends FrameLayout{
    private EditText editText;
    private ImageView favouriteIV;
    /**
     * Overlay child added after the inflated bar, so FrameLayout draws it on top and it gets
     * touches first while visible; GONE otherwise.
     */
    private View fake;

    @RequiresApi(api = 16) private void init(Context context){
        // Inflated with this as parent but not attached, so the view gets FrameLayout layout
        // params, which the overlay later copies, before addView attaches it.
        View v = LayoutInflater.from(context).inflate(R.layout.search_view, this, false);
        v.setContentDescription(LanguageController.getString("search"));
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        editText = (EditText) v.findViewById(R.id.search_input_et);
        favouriteIV = (ImageView) v.findViewById(R.id.favorite_btn);
        editText.setHint(LanguageController.getString("search"));
        editText.setContentDescription(LanguageController.getString("search"));
        favouriteIV.setContentDescription(LanguageController.getString("favorites_menu_item_label"));
        addView(v);
        // Text is resized only when the large-text setting is on; otherwise the layout's own size
        // stands.
        if(ConstantValue.isLargeTextEnabled(context)) ConstantValue.resizeTextView(context,editText);
        // Invisible overlay that catches clicks while the search bar is in fake mode
        fake = new View(getContext());
        fake.setVisibility(GONE);
        // The overlay copies just the bar's width and height, so it covers the same area as the
        // bar.
        ViewGroup.LayoutParams paramsOld = v.getLayoutParams();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(paramsOld.width, paramsOld.height);
        addView(fake, params);

        // Move this container's background onto the inflated search bar
        Drawable bg = getBackground();
        // A background set on this container, e.g. from XML, moves to the bar and is cleared here
        // so it is not drawn twice; setBackground needs API 16, and older releases use the
        // deprecated setter.
        if(bg != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(bg);
                setBackground(null);
            } else {
                v.setBackgroundDrawable(bg);
                setBackgroundDrawable(null);
            }
        }

        // The field starts non-focusable, so a new search view can't be typed into until editing
        // is allowed.
        allowEdit(false);
    }

    @RequiresApi(api = 16) public OCSearchView(Context context) {
        super(context);
        init(context);
    }

    @RequiresApi(api = 16) public OCSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @RequiresApi(api = 16) public OCSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void addTextChangedListener(TextWatcher watcher){
        editText.addTextChangedListener(watcher);
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    /**
     * Editing is turned off in both branches; a null listener just hides the overlay, leaving a
     * bar that neither edits nor reacts through the overlay.
     */
    @RequiresApi(api = 16) public void enableFakeModel(OnClickListener listener) {

        allowEdit(false);
        if(listener == null) {
            fake.setOnClickListener(null);
            fake.setVisibility(GONE);
        } else {
            fake.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            fake.setContentDescription(LanguageController.getString("search"));
            fake.setOnClickListener(listener);
            fake.setVisibility(VISIBLE);
        }
    }

    public void disableFakeMode() {
        allowEdit(true);
        fake.setOnClickListener(null);
        fake.setVisibility(GONE);
    }

    public void setFavouriteClickEvent(OnClickListener onClickListener){
        favouriteIV.setOnClickListener(onClickListener);
    }

    /**
     * Both focus flags change together: the field takes focus from a touch only when it is also
     * focusable in touch mode, and false clears both.
     */
    public void allowEdit(boolean allow) {
        if(allow) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
        } else {
            editText.setFocusableInTouchMode(false);
            editText.setFocusable(false);
        }
    }
}
