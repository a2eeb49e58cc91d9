/*
 * SearchActivity builds the search screen: a keyword box with history suggestions, a category
 * list, a look-around button and a scan button. Each way of searching (typed keyword, history
 * item, category, or the user's current area) sends a request through RequestFacade and passes the
 * facility list to onSearchResultGet. That method either shows a toast, opens MainActivity on a
 * single facility, or stores the list in the application's tempFacilityList for
 * SearchResultActivity. handleIntent supplies site and types, which the view-building runnable
 * reads when it builds the category list. Leaving the screen restarts MainActivity with "close"
 * and "from" extras and finishes this activity.
 */
package brabenia.wherami.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.request.RequestListener;
import brabenia.wherami.common.request.RequestListenerOnUIThread;
import brabenia.wherami.common.ui.activity.LinearBaseActivity;
import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.common.ui.widget.QueryHistoryView;
import brabenia.wherami.common.ui.widget.TypeListView;
import brabenia.wherami.common.utils.ListViewSizeHelper;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.model.SiteConfig;
import brabenia.wherami.utils.ConstantValue;

import wherami.oceanterminal.R;

/**
 * 搜索页面：搜索框、类别列表和搜索记录
 */
public class SearchActivity extends LinearBaseActivity implements View.OnClickListener {
    //搜索框，搜索类别和搜索记录
    private EditText inputEt;
    /**
     * Built from the site and types fields when both are set; the position of a clicked row is
     * used directly as an index into types.
     */
    private TypeListView categoryListView;
    private QueryHistoryView queryHistoryView;

    private View lookAroundBt;
    private TextView lookAroundTv;

    /**
     * Both are set by handleIntent from the intent extras. types starts as an empty list but
     * becomes null if the "types" extra is absent.
     */
    private String site;
    private List<Type> types = new ArrayList<>();

    private ImageView backBt;
    private ImageView deleteBt;
    private ImageView scanBt;

    private ScrollView scrollView;
    private boolean isShow = false;

    @Override
    protected void initViews() {
        // All view lookup and listener wiring runs inside this runnable. The view is inflated here
        // but added to the screen only near the end, through addView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = inflateView(R.layout.search_activity, getContentView());
                scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
                backBt = (ImageView) view.findViewById(R.id.back_bt);
                backBt.setOnClickListener(SearchActivity.this);

                // This id comes from the brabenia.mapviewapi resources, while the other ids come
                // from the app's own R.
                deleteBt = (ImageView) view.findViewById(brabenia.mapviewapi.R.id.delete_bt);
                deleteBt.setOnClickListener(SearchActivity.this);

                //看与我相关的look around
                lookAroundBt = view.findViewById(R.id.look_around_bt);
                lookAroundBt.setOnClickListener(SearchActivity.this);
                lookAroundTv = (TextView) view.findViewById(R.id.look_around_tv);
                lookAroundTv.setText(getString("look_around"));

                //二维码扫描
                scanBt = (ImageView) view.findViewById(R.id.scan_bt);
                scanBt.setOnClickListener(SearchActivity.this);
                //只有已知用户位置时才显示look around按钮
                if(WheramiApplication.userLocations != null && WheramiApplication.userLocations.size() > 0){
                    lookAroundBt.setVisibility(View.VISIBLE);
                }else{
                    lookAroundBt.setVisibility(View.GONE);
                }

                inputEt = (EditText) view.findViewById(R.id.search_input_et);
                inputEt.setHint(getString("search"));
                inputEt.setHintTextColor(Color.parseColor("#DCDCDC"));
                //候选栏
                queryHistoryView = (QueryHistoryView) view.findViewById(R.id.history_view);

                // A normal history row searches with its keyword. The "more" row opens
                // SearchHistoryActivity with the whole history instead.
                queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, String keyword, boolean isMoreItem) {
                        //根据关键字查询
                        if (!isMoreItem) {
                            showProgress(getString("searching"));
                            // The fourth argument is the list of type ids; null is also what the
                            // "all" category passes. The progress dialog is dismissed on every
                            // outcome, but a failed request shows nothing else.
                            RequestFacade.searchFacilities(WheramiApplication.getCurrentSite(), keyword, null, null, new RequestListenerOnUIThread<List<Facility>>() {
                                @Override
                                public void onResultInUI(List<Facility> result, Exception e) {
                                    dismissProgress();
                                    if (e == null) {
                                        onSearchResultGet(result);
                                    }
                                }
                            });

                        } else {

                            Intent intent = new Intent(SearchActivity.this, SearchHistoryActivity.class);
                            // The cast to ArrayList selects the Serializable putExtra overload,
                            // which SearchHistoryActivity reads back with getSerializableExtra. It
                            // throws ClassCastException if getHistory returns another List type.
                            intent.putExtra("history", (ArrayList<String>) SearchActivity.this.queryHistoryView.getHistory());
                            SearchActivity.this.startActivity(intent);
                            overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_right, brabenia.mapviewapi.R.anim.slide_out_left);
                        }
                    }
                });
                // On every edit the delete button tracks whether the box is empty, and the
                // suggestions are filtered by the full current text.
                inputEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.v("SearchActivity","onTextChanged:" + s);
                        if(inputEt.getText().toString().equals("")){
                            deleteBt.setVisibility(View.GONE);
                        }else{
                            deleteBt.setVisibility(View.VISIBLE);
                        }
                        queryHistoryView.updateList(inputEt.getText().toString());
                        // Scrolls back to the top so the refreshed suggestion list is in view.
                        scrollView.scrollTo(0, 0);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        Log.v("SearchActivity","beforeTextChnaged:" + s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.v("SearchActivity","afterTextChanged:" + s.toString());
                    }
                });

                inputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the IME search action is handled; returning false for other actions
                        // leaves them to the default handling. An empty box consumes the action
                        // and shows a toast without sending a request.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if (inputEt.getText().toString().equals("")) {
                                showToastInUIThread(getString("enter_facility"));
                                return true;
                            } else {
                                showProgress(getString("searching"));
                                // The keyword is saved before the request goes out, so searches
                                // that fail or match nothing still enter the history.
                                queryHistoryView.saveHistory(inputEt.getText().toString());
                                //根据关键字查询
                                RequestFacade.searchFacilities(WheramiApplication.getCurrentSite(), inputEt.getText().toString(), null, null, new RequestListenerOnUIThread<List<Facility>>() {
                                    @Override
                                    public void onResultInUI(List<Facility> result, Exception e) {
                                        dismissProgress();
                                        if (e == null) {
                                            onSearchResultGet(result);
                                        }
                                    }
                                });

                                return true;
                            }
                        } else {
                            return false;
                        }
                    }
                });

                //类别列表
                categoryListView = (TypeListView) view.findViewById(R.id.category_lv);

                // Without both values the category list is never initialised, yet it still gets a
                // click listener below.
                if(site != null && types != null){
                    categoryListView.init(types, site);
                }

                ListViewSizeHelper.getListViewSize(categoryListView);
                categoryListView.setOnTypeItemClickListener(new TypeListView.OnTypeItemClickListener() {
                    @Override
                    public void onItemClick(int position, boolean isAll) {
                        showProgress(getString("searching"));
                        ArrayList<Integer> typeIds = null;
                        if (isAll) {
                            typeIds = null;
                        } else {
                            typeIds = new ArrayList<>();
                            typeIds.add(types.get(position).getId());
                        }
                        RequestFacade.searchFacilities(WheramiApplication.getCurrentSite(), "", null, typeIds, new RequestListenerOnUIThread<List<Facility>>() {
                            @Override
                            public void onResultInUI(List<Facility> result, Exception e) {
                                dismissProgress();
                                if (e == null) {
                                    onSearchResultGet(result);
                                }
                            }
                        });
                    }
                });

                addView(view);
                //根据站点功能决定是否显示扫描按钮
                scanBt.setVisibility(View.GONE);
                if(WheramiApplication.getCurrentSite() != null){
                    HashMap<String, Boolean> sitefuncs = WheramiApplication.getCurrentSite().funcs;
                    if(sitefuncs.containsKey(SiteConfig.FUNC_QRCODE) && sitefuncs.get(SiteConfig.FUNC_QRCODE)){
                        scanBt.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void handleIntent(Intent intent) {
        site = intent.getStringExtra("site");
        types = (List<Type>) intent.getSerializableExtra("types");
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by comparing view identity with the stored fields.
        if (v == backBt) {
            backToMainActivity();
        } else if (v == deleteBt) {
            // Setting empty text fires the TextWatcher, which hides the delete button and
            // refreshes the suggestions for an empty query.
            inputEt.setText("");
        } else if (v == lookAroundBt) {
            // The search uses the area id of the first entry in userLocations. This path also
            // drops a null result before routing it, and its listener is a plain RequestListener
            // rather than the UI-thread variant.
            if (WheramiApplication.userLocations.size() > 0) {
                showProgress(getString("searching"));
                int areaId = WheramiApplication.userLocations.get(0).getAreaId();
                RequestFacade.getFacilitiesByAreaId(WheramiApplication.getCurrentSite(), areaId, new RequestListener<List<Facility>>() {
                    @Override
                    public void onResult(List<Facility> result, Exception e) {
                        dismissProgress();
                        if (e == null && result != null) {
                            onSearchResultGet(result);
                        }
                    }
                });
            } else {
                showToastInUIThread(getString("off_site"));
            }

        } else if(v == scanBt){
            Intent scanIntent = new Intent(this,ScannerActivity.class);
            startActivity(scanIntent);
        }
    }

    /**
     * Routes by result size. With 0 it shows a toast. With 1 it opens MainActivity with from =
     * FROM_SEARCH and the facility. With 2 or more it hands the list over through the application
     * object rather than the intent.
     */
    private void onSearchResultGet(List<Facility> result) {
        if (result.size() == 0) {
            showToastInUIThread(getString("no_matched_results"));
        } else if (result.size() == 1) {
            Intent intent = new Intent(SearchActivity.this, MainActivity.class);
            intent.putExtra("from", ConstantValue.FROM_SEARCH);
            intent.putExtra("facility", result.get(0));
            startActivity(intent);
            overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_left, brabenia.mapviewapi.R.anim.slide_out_right);
        } else {
            WheramiApplication ap = (WheramiApplication) getApplication();
            // SearchResultActivity reads this same list object and clears it when it closes, so
            // this result list is emptied at that point.
            ap.tempFacilityList = result;
            Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
            startActivity(intent);

            overridePendingTransition(brabenia.mapviewapi.R.anim.normal, brabenia.mapviewapi.R.anim.normal);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not simply finish; it goes through backToMainActivity so that MainActivity is
        // restarted with the search extras.
        backToMainActivity();
    }

    private void backToMainActivity() {
        Intent intent = new Intent(SearchActivity.this, MainActivity.class);
        // "close" and "from" = FROM_SEARCH tell MainActivity how it was reached.
        intent.putExtra("close",true);
        //MainActivity入口标记
        intent.putExtra("from", ConstantValue.FROM_SEARCH);
        startActivity(intent);
        // Finishing here removes this screen from the back stack. The transition is set after
        // finish, which applies it to the closing animation.
        finish();
        overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_left, brabenia.mapviewapi.R.anim.slide_out_right);
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When "ownScan" is true, the same intent is retargeted to MainActivity with all its
        // extras kept, and this screen closes. Otherwise this override adds nothing beyond the
        // superclass call.
        boolean scan = intent.getBooleanExtra("ownScan",false);
        if(scan){
            intent.setClass(this,MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
