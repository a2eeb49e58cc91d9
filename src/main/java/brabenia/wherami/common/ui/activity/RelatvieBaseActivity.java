/*
 * Gives BaseActivity a RelativeLayout content root inflated from a shared layout, lets initViews
 * fill it, and routes addView and the background setters to that root.
 */
package brabenia.wherami.common.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import brabenia.wherami.common.R;

public abstract class RelatvieBaseActivity extends BaseActivity {


    /**
     * Null until initContentView runs inside onCreate; every helper below dereferences it.
     */
    protected RelativeLayout getContentView() {
        return mContentView;
    }

    private RelativeLayout mContentView;


    @Override
    protected View initContentView() {
        mContentView= (RelativeLayout) inflateView(R.layout.relative_base);
        // The root goes back to BaseActivity, which sets it as the content view only after this
        // returns, so the activity's findViewById cannot yet see views added in initViews.
        initViews();
        return mContentView;
    }

    /**
     * you can init your view in this method
     */
    protected abstract void initViews();

    public void addView(View child) {
        getContentView().addView(child);
    }
    public void addView(View child, int index) {
        getContentView().addView(child,index);
    }
    public void addView(View child, ViewGroup.LayoutParams params) {
        getContentView().addView(child,params);
    }
    public void addView(View child, int width, int height) {
        getContentView().addView(child,width,height);
    }
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        getContentView().addView(child,index,params);
    }
    public void setBackgroundColor(int color) {
        getContentView().setBackgroundColor(color);
    }
    public void setBackgroundResource(int resourceId) {
        getContentView().setBackgroundResource(resourceId);
    }
}
