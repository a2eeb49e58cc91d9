/*
 * Shows a grid of named tabs above a WebView that loads the URL of the chosen tab. onCreate
 * inflates the grid into the area below the toolbar and reads a serialized array of WebInfo
 * entries from the WEB_INFOS_KEY extra. It pads that array to an even length and loads the first
 * entry's URL at once. Each load shows the progress bar and hides the WebView until the
 * WebViewClient's onPageFinished reverses both. WebInfosAdapter draws each tab as a two-line
 * TextView tinted with the theme_dark color, which it stores in the activity's textBackGroundColor
 * field.
 */
package brabenia.wherami.uncategorized;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import wherami.oceanterminal.R;

public class InfoActivity extends ActivityWithToolBar {
    public static final String TITLE = "title";
    public static final String WEB_INFOS_KEY = "webInfos";

    private WebView webView;
    private ProgressBar loading;
    private GridView gridView;
    /**
     * Written by WebInfosAdapter's constructor and read in its getView, so the adapter must be
     * built before any cell is drawn.
     */
    private int textBackGroundColor;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Intent intent = getIntent();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(intent.getStringExtra(TITLE));
        actionBar.setDisplayHomeAsUpEnabled(true);

        FrameLayout fl = getBelowToolBarViewGroup();

        // Inflated with the frame as parent for its layout params but not attached (attachToRoot
        // is false), so the next line adds it explicitly.
        gridView = (GridView) LayoutInflater.from(this).inflate(R.layout.activity_info_chooser, fl, false);

        fl.addView(gridView);

        // Looked up from the activity's content view, so the activity_info layout must contain the
        // website and loading views.
        webView = (WebView)findViewById(R.id.website);
        loading = (ProgressBar)findViewById(R.id.loading);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished page, including the first one loaded from onCreate, and
                // is the only place that shows the WebView again.
                loading.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        // The extra arrives as Object[], and copying it into a WebInfo[] gives the adapter typed
        // entries; System.arraycopy checks each element's type as it stores it. For 3 entries the
        // new array has length 4 and index 3 holds the padding entry; for 4 entries the length
        // stays 4 with no padding.
        Object[] objectInfos = (Object[])intent.getSerializableExtra(WEB_INFOS_KEY);
        WebInfo[] webInfos;
        // Pad with an empty entry so the item count is even
        if (objectInfos.length % 2 == 0) {
            webInfos = new WebInfo[objectInfos.length];
        } else {
            webInfos = new WebInfo[objectInfos.length + 1];
            webInfos[objectInfos.length] = new WebInfo("", null);
        }
        System.arraycopy(objectInfos, 0, webInfos, 0, objectInfos.length);

        WebInfosAdapter webInfosAdapter = new WebInfosAdapter(this, webInfos);
        gridView.setAdapter(webInfosAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = ((WebInfo)parent.getAdapter().getItem(position)).getUrl();
                // The padding entry has a null URL, so tapping it does nothing.
                if (url != null) {
                    loading.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the WebView's space in the layout while the
                    // bar shows. stopLoading abandons any page still loading before the new URL
                    // starts.
                    webView.setVisibility(View.INVISIBLE);
                    webView.stopLoading();
                    webView.loadUrl(url);
                }
            }
        });

        WebInfo firstWebInfo = webInfosAdapter.getItem(0);

        loading.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(firstWebInfo.getUrl());
    }

    /**
     * A non-static inner class, so it can write the enclosing activity's textBackGroundColor.
     */
    private class WebInfosAdapter extends BaseAdapter {
        private Context mContext;
        private WebInfo[] webInfos;
        public WebInfosAdapter(Context context, WebInfo[] webInfos) {
            this.webInfos = webInfos;
            this.mContext = context;
            // Resources.getColor with a Theme argument exists from API 23; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT>=23){
                textBackGroundColor = context.getResources().getColor(R.color.theme_dark, null);

            }else{
                textBackGroundColor = context.getResources().getColor(R.color.theme_dark);
            }
        }

        @Override
        public int getCount() {
            return webInfos.length;
        }

        @Override
        public WebInfo getItem(int position) {
            return webInfos[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                textView = new TextView(mContext);
                textView.setGravity(Gravity.CENTER);
                // Fixed at two lines with an end ellipsis, so every cell has the same height
                // however long its tab name is.
                textView.setLines(2);
                textView.setMaxLines(2);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
                textView.setBackgroundColor(textBackGroundColor);
            } else {
                textView = (TextView)convertView;
            }
            textView.setText(getItem(position).getTabName());
            return textView;
        }
    }
}
