/*
 * Gives each subclass a Toolbar as the support action bar, placed above its content. Every
 * setContentView overload first builds a vertical frame once, then adds the given view into a
 * content group under the toolbar. Subclasses can place extra views above or below the toolbar
 * through the getters. The platform and support action bar setters throw, so the toolbar built
 * here is the only one.
 */
package brabenia.wherami.uncategorized;

import android.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ActivityWithToolBar extends AppCompatActivity {

    private FrameLayout aboveToolBarViewGroup;
    private Toolbar toolbar;
    private LinearLayout toolbarView;
    private FrameLayout belowToolBarViewGroup;
    private FrameLayout contentViewGroup;

    /**
     * Null until the first setContentView call builds the frame; the other getters behave the same
     * way.
     */
    protected Toolbar getToolbar(){
        return toolbar;
    }

    protected LinearLayout getWholeTooBarView(){
        return toolbarView;
    }

    protected FrameLayout getAboveToolBarViewGroup(){
        return aboveToolBarViewGroup;
    }

    protected FrameLayout getBelowToolBarViewGroup(){
        return belowToolBarViewGroup;
    }

    protected FrameLayout getContentViewGroup(){
        return contentViewGroup;
    }

    @Override
    public void setContentView(int layout_id) {
        setThemeWithToolBar();
        FrameLayout frameLayout = getContentViewGroup();
        // Inflating with the content group as parent but not attached gives the root view that
        // group's layout params before it is added.
        frameLayout.addView(LayoutInflater.from(this).inflate(layout_id, frameLayout, false));
    }

    /**
     * Throws, so callers must use getSupportActionBar, which is backed by the toolbar built here.
     */
    @Override
    public ActionBar getActionBar() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setActionBar(android.widget.Toolbar toolbar) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each call adds into the same content group, so views from earlier calls stay rather than
     * being replaced.
     */
    @Override
    public void setContentView(View v) {
        setThemeWithToolBar();
        getContentViewGroup().addView(v);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        setThemeWithToolBar();
        getContentViewGroup().addView(v, params);
    }

    /**
     * Builds the screen once: the toolbar (the support action bar) between its two groups, then
     * the content group filling the rest.
     */
    private void setThemeWithToolBar() {
        // A non-null content group marks the frame as built, so later calls only add content.
        if (contentViewGroup != null) {
            return;
        }
        toolbarView = new LinearLayout(this);
        toolbarView.setOrientation(LinearLayout.VERTICAL);
        toolbarView.setId(brabenia.mapviewapi.R.id.toolbar_wrapper);
        aboveToolBarViewGroup = new FrameLayout(this);
        toolbar = new Toolbar(this);
        belowToolBarViewGroup = new FrameLayout(this);
        contentViewGroup = new FrameLayout(this);
        toolbarView.addView(aboveToolBarViewGroup);
        toolbarView.addView(toolbar);
        toolbarView.addView(belowToolBarViewGroup);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbarView);
        // Height 0 with weight 1 makes the content group take all vertical space left below the
        // toolbar wrapper.
        root.addView(contentViewGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(root);
        // Goes through super because this class's own setSupportActionBar throws.
        super.setSupportActionBar(toolbar);
    }
}
