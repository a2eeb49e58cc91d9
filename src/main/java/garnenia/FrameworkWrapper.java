/*
 * A FrameLayout base class that inflates a subclass-supplied background into itself, then routes
 * later children into named FrameLayout slots inside that background. A free slot is tagged
 * "container_<name>"; once it is used, its tag becomes "~container_<name>", so findViewWithTag
 * skips it until clearContainer restores it. A child picks its slot with its own tag, "<name>" or
 * "<name>|<rest>", and the matched name is removed from that tag. The XML renames attribute retags
 * free slots right after the background is inflated.
 */
package garnenia;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.regex.Pattern;

import brabenia.wherami.common.R;

public abstract class FrameworkWrapper extends FrameLayout {
    private static String XML_ID_PREFIX = "container_";
    private static String XML_USED_ID_PREFIX = "~" + XML_ID_PREFIX;

    public FrameworkWrapper(Context context) {
        super(context);
        initBG(context);
    }

    public FrameworkWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBG(context);
        handleCustomAttributeAfterInflateBG(context, attrs);
    }

    public FrameworkWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBG(context);
        handleCustomAttributeAfterInflateBG(context, attrs);
    }

    public FrameworkWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBG(context);
        handleCustomAttributeAfterInflateBG(context, attrs);
    }

    /**
     * True only while getBackground runs, so any addView that reaches this wrapper during
     * inflation goes straight to FrameLayout instead of to a slot.
     */
    private boolean useNormalAdd;

    private void initBG(Context context) {
        useNormalAdd = true;
        View background = getBackground(LayoutInflater.from(context), this);
        // The background must be a separate root view, because it is added below as a child of
        // this wrapper.
        if (background == this) {
            throw new IllegalStateException();
        }
        useNormalAdd = false;
        addBackground(background);
    }

    private static Pattern validIdPattern = Pattern.compile("\\w+");

    /**
     * For example, a child tagged "list|row" ends up tagged "row", and the slot tagged
     * "container_list" becomes "~container_list" and receives it. A child with no tag, or a name
     * with no free slot, makes this throw.
     */
    private FrameLayout getContainer(View view) {
        String containerId = (String) view.getTag();
        Log.e("kelvin_v", containerId + " " + view.getClass().getName());
        //notice the container could not contain xml_id
        //which is include "|"
        int barPos = containerId.indexOf('|');
        String captureName = (barPos == -1) ? containerId : containerId.substring(0, barPos);
        if (validIdPattern.matcher(captureName).matches()) {
            if (barPos == -1) {
                view.setTag(null);
            } else {
                view.setTag(containerId.substring(barPos + 1));
            }
            FrameLayout parent = (FrameLayout) findViewWithTag(XML_ID_PREFIX + captureName);
            Log.e("kelvin_v", "parent: " + parent.getClass().getName());
            parent.setTag(XML_USED_ID_PREFIX + captureName);
            return parent;
        } else {
            try {
                return (FrameLayout) view;
            } catch (Exception e) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Empties a used slot and gives it back its free tag, so a later child naming it can be placed
     * again.
     */
    public static void clearContainer(ViewGroup parent, String containerId) {
        FrameLayout container = (FrameLayout) parent.findViewWithTag(XML_USED_ID_PREFIX + containerId);
        container.removeAllViews();
        container.setTag(XML_ID_PREFIX + containerId);
    }

    /**
     * Only free slots can be renamed; a used or unknown name leaves findViewWithTag returning
     * null, and the call throws.
     */
    public void rename(String containerId, String newId) {
        String oldTag = XML_ID_PREFIX + containerId;
        String newTag = XML_ID_PREFIX + newId;
        findViewWithTag(oldTag).setTag(newTag);
    }

    public void rename(String[] oldIds, String[] newIds) {
        if (oldIds.length != newIds.length) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < oldIds.length; i++) {
            rename(oldIds[i], newIds[i]);
        }
    }


    /**
     * Parses renames as comma-separated "old>new" pairs, for example "main>left,side>right". A
     * pair with no '>' or with an empty side raises InflateException. This runs after initBG so
     * the slots already exist.
     */
    private void handleCustomAttributeAfterInflateBG(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameworkWrapper, 0, 0);
        try {
            String renamesStr = a.getString(R.styleable.FrameworkWrapper_renames);
            if (renamesStr != null) {
                String[] renames = renamesStr.split(",");
                for (String rename : renames) {
                    int middlePos = rename.indexOf('>');
                    if (0 < middlePos && middlePos < rename.length() - 1) {
                        String oldName = rename.substring(0, middlePos);
                        String newName = rename.substring(middlePos + 1);
                        rename(oldName, newName);
                    } else {
                        throw new InflateException();
                    }
                }
            }

        } finally {
            // Recycled even when a bad pair throws.
            a.recycle();
        }
    }

    /**
     * Called once from each constructor with this wrapper as parent.
     */
    protected abstract View getBackground(LayoutInflater layoutInflater, ViewGroup parent);


    /**
     * Uses the wrapper's default params when the inflated view has none.
     */
    private void addBackground(@NonNull View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
            if (params == null) {
                throw new IllegalArgumentException("generateDefaultLayoutParams() cannot return null");
            }
        }
        //super.addView, not this.addView, otherwise it will be an dead loop
        super.addView(child, -1, params);
    }

    /**
     * Each addView overload follows the same rule: while useNormalAdd is set the child is added
     * directly; otherwise it goes to the slot its tag names, with the given index, size or params
     * applied inside that slot.
     */
    @Override
    public void addView(View child) {
        if (useNormalAdd) {
            super.addView(child);
        } else {
            getContainer(child).addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (useNormalAdd) {
            super.addView(child, index);
        } else {
            getContainer(child).addView(child, index);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (useNormalAdd) {
            super.addView(child, width, height);
        } else {
            getContainer(child).addView(child, width, height);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (useNormalAdd) {
            super.addView(child, params);
        } else {
            getContainer(child).addView(child, params);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (useNormalAdd) {
            super.addView(child, index, params);
        } else {
            getContainer(child).addView(child, index, params);
        }
    }
}
