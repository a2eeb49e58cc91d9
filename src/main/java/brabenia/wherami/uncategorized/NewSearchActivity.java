/*
 * Shows the search entry screen: a keyword box with live-filtered query history, a look-around
 * button, and a list of leaf facility categories loaded off the main thread. onCreate wires all
 * the views, then starts a background thread. That thread waits on the current site's type,
 * child-type and image futures, builds one row per type with no children, sorts the rows by their
 * rank path from root to leaf, and posts the adapter back to the UI thread. Each way out of the
 * screen except back and scan opens the search result screen with a searchType extra, adds the
 * location when one was passed in, and skips the transition animation.
 */
package brabenia.wherami.uncategorized;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Stack;

import brabenia.wherami.activity.ScannerActivity;
import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.common.ui.widget.QueryHistoryView;
import brabenia.wherami.common.utils.ListViewSizeHelper;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.dataapi.utils.Future;

import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewSearchActivity extends Activity implements View.OnClickListener {

    private ImageView backBt;
    private ScrollView scrollView;
    private ImageView deleteBt;
    private EditText inputEt;
    private ListView categoryListView;
    private UserLocation userLocation;
    private ImageView scanBt;
    private View lookAroundBt;
    private TextView lookAroundTv;
    private QueryHistoryView queryHistoryView;
    private String mCurrentLanguage;

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the language code each time the screen returns to the front; onCreate also
        // reads it before starting the category load.
        mCurrentLanguage = LanguageController.getLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        backBt = (ImageView) findViewById(R.id.back_bt);
        backBt.setOnClickListener(this);
        deleteBt = (ImageView) findViewById(brabenia.mapviewapi.R.id.delete_bt);
        deleteBt.setOnClickListener(this);
        lookAroundBt = findViewById(R.id.look_around_bt);
        lookAroundBt.setOnClickListener(this);
        // 这里我们设置文字
        lookAroundTv = (TextView) findViewById(R.id.look_around_tv);
        lookAroundTv.setText(LanguageController.getString("look_around"));
        scanBt = (ImageView) findViewById(R.id.scan_bt);
        scanBt.setOnClickListener(this);

        // The caller's location arrives under the key userLocation. When it is absent, the
        // look-around button is hidden and the launched intents leave out the location extra.
        userLocation = getIntent().getParcelableExtra("userLocation");
        if (userLocation == null) {
            lookAroundBt.setVisibility(View.GONE);
        } else {
            lookAroundBt.setVisibility(View.VISIBLE);
        }

        inputEt = (EditText) findViewById(R.id.search_input_et);
        inputEt.setHint(LanguageController.getString("search"));
        inputEt.setHintTextColor(Color.parseColor("#DCDCDC"));
        queryHistoryView = (QueryHistoryView) findViewById(R.id.history_view);
        queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String text, boolean isMore) {
                // The adapter reports isMore for the row that opens the full history; any other
                // row reruns its text as a keyword search.
                if (!isMore) {
                    Intent intent = new Intent(NewSearchActivity.this, NormalNewSearchResultActivity.class);
                    intent.putExtra("searchType", "keyword");
                    intent.putExtra("keyword", text);
                    intent.putExtra("animateToolbar", true);
                    if (userLocation != null) {
                        intent.putExtra("location", userLocation);
                    }

                    startActivityWithoutTransition(intent);

                } else {
                    Intent intent = new Intent(NewSearchActivity.this, NewNewSearchHistoryActivity.class);
                    // The cast to ArrayList makes the history a Serializable extra, which the
                    // history screen reads back with getSerializableExtra.
                    intent.putExtra("history", (ArrayList) queryHistoryView.getHistory());
                    if (userLocation != null) {
                        intent.putExtra("location", userLocation);
                    }
                    startActivityWithoutTransition(intent);
                }
            }
        });

        inputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("SearchActivity", "onTextChanged:" + s);
                // Shows the clear button only when there is text, filters the history against the
                // current text, and scrolls back to the top so the filtered list is seen from its
                // first row.
                if (inputEt.getText().toString().equals("")) {
                    deleteBt.setVisibility(View.GONE);
                } else {
                    deleteBt.setVisibility(View.VISIBLE);
                }
                queryHistoryView.updateList(inputEt.getText().toString());
                scrollView.scrollTo(0, 0);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("SearchActivity", "beforeTextChnaged:" + s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.v("SearchActivity", "afterTextChanged:" + s.toString());
            }
        });

        inputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed by returning true; other actions
                // return false so default handling continues. An empty keyword shows a prompt
                // toast and starts nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = inputEt.getText().toString();
                    if (keyword.length() == 0) {
                        Toast.makeText(NewSearchActivity.this, LanguageController.getString("enter_facility"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The keyword is stored in the history before the result screen opens, so
                        // it appears in the list when the user comes back.
                        queryHistoryView.saveHistory(inputEt.getText().toString());
                        Intent intent = new Intent(NewSearchActivity.this, NormalNewSearchResultActivity.class);
                        intent.putExtra("searchType", "keyword");
                        intent.putExtra("keyword", keyword);
                        intent.putExtra("animateToolbar", true);

                        if (NewSearchActivity.this.userLocation != null) {
                            intent.putExtra("location", NewSearchActivity.this.userLocation);
                        }
                        startActivityWithoutTransition(intent);
                    }

                    return true;
                }
                return false;
            }
        });

        categoryListView = (ListView) findViewById(R.id.category_lv);

        String key = SiteManager.getInstance().getCurrentSiteInfo().key;
        mCurrentLanguage = LanguageController.getLanguage();
        // Captured as final locals so the worker thread uses the site data and language fixed at
        // creation time, even if the field changes later.
        final String language = mCurrentLanguage;
        final SiteData siteData = SiteManager.getInstance().getCurrentSiteData();
        SiteManager.getInstance().getCurrentSiteInfo();

        // Each getData call blocks until its data is ready, so the loading runs on its own thread.
        // If any wait is interrupted, the thread returns and the category list stays empty.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Future typesFuture = siteData.requestTypeIdToTypes();
                final Future typeIdToChildrenTypesFuture = siteData.requestTypeIdToChildrenTypes();
                Future imgFuture = siteData.requestImgIdToImgsFuture();

                final ArrayList<TypeListAdapter.Datum> items = new ArrayList<TypeListAdapter.Datum>();

                try {
                    HashMap<Integer, ArrayList<Type>> typeToChildren = (HashMap<Integer, ArrayList<Type>>) typeIdToChildrenTypesFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                HashMap<Integer, Type> typeIdToType;
                try {
                    typeIdToType = (HashMap<Integer, Type>) typesFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                HashMap<Integer, Img> imgIdToImg;
                try {
                    imgIdToImg = (HashMap<Integer, Img>) imgFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                HashMap<Integer, ArrayList<Type>> typeIdToChildrenTypes;
                try {
                    typeIdToChildrenTypes = (HashMap<Integer, ArrayList<Type>>) typeIdToChildrenTypesFuture.getData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                // 只保留没有子类型的type
                for (Type type : typeIdToType.values()) {
                    if (!typeIdToChildrenTypes.containsKey(type.getId())) {
                        TypeListAdapter.Datum item = new TypeListAdapter.Datum(type.getId());
                        items.add(item);

                        item.typeName = LanguageController.parseLanJson(type.getDescription(), language);

                        Img img = imgIdToImg.get(type.getLogoID());
                        if (img != null) {
                            item.iconPath = img.getImDlPath();
                        }
                    }
                }

                // 按从根到叶的rank路径排序
                Collections.sort(items, new Comparator<TypeListAdapter.Datum>() {
                    @Override
                    public int compare(TypeListAdapter.Datum lhs, TypeListAdapter.Datum rhs) {
                        // Walking from a row's type up through parent ids until -1 pushes each
                        // rank in turn, so the top of the stack holds the root's rank. Every id on
                        // the way must be present in typeIdToType.
                        Stack<Integer> stack1 = new Stack<Integer>();
                        Stack<Integer> stack2 = new Stack<Integer>();
                        Type type;

                        int typeId = lhs.typeId;
                        do {
                            type = typeIdToType.get(typeId);
                            stack1.push(type.getRank());
                            typeId = type.getParentId();
                        } while (typeId != -1);

                        typeId = rhs.typeId;
                        do {
                            type = typeIdToType.get(typeId);
                            stack2.push(type.getRank());
                            typeId = type.getParentId();
                        } while (typeId != -1);

                        int value1, value2;
                        // Ranks are popped from the root downward, and the first level that
                        // differs decides the order. Example: a path of root rank 1 then leaf rank
                        // 3, against root rank 1 then leaf rank 2, compares 1 with 1 and then 3
                        // with 2, so the second row sorts first. When one path runs out with all
                        // levels equal, the shorter path sorts first.
                        do {
                            value1 = stack1.pop();
                            value2 = stack2.pop();
                            if (value1 < value2) {
                                return -1;
                            } else if (value1 > value2) {
                                return 1;
                            } else {
                                if (stack1.size() == 0 && stack2.size() == 0) {
                                    return 0;
                                } else if (stack1.size() == 0) {
                                    return -1;
                                } else if (stack2.size() == 0) {
                                    return 1;
                                }
                            }
                        } while (true);
                    }
                });

                // Views can only be touched on the UI thread, so the sorted rows are handed back
                // there to build the adapter and its click handler.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TypeListAdapter adapter = new TypeListAdapter(NewSearchActivity.this, items);
                        categoryListView.setAdapter(adapter);
                        ListViewSizeHelper.getListViewSize(categoryListView);
                        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(NewSearchActivity.this, NormalNewSearchResultActivity.class);

                                // The adapter's last position is treated as the search-everything
                                // entry; any other position passes that row's typeId.
                                if (position == categoryListView.getAdapter().getCount() - 1) {
                                    intent.putExtra("searchType", "all");
                                } else {
                                    intent.putExtra("searchType", "typeId");
                                    intent.putExtra("typeId", ((TypeListAdapter.Datum) categoryListView.getAdapter().getItem(position)).typeId);
                                }
                                intent.putExtra("animateToolbar", true);
                                if (NewSearchActivity.this.userLocation != null) {
                                    intent.putExtra("location", NewSearchActivity.this.userLocation);
                                }
                                startActivityWithoutTransition(intent);
                            }
                        });
                    }
                });
            }
        }).start();

        // The scan button is hidden, so the scan branch of onClick is not reached while it stays
        // gone.
        scanBt.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == backBt) {
            finish();
        } else if (v == deleteBt) {
            inputEt.setText("");
        } else if (v == lookAroundBt) {
            // The look-around button is visible only when a location was supplied, so the location
            // extra here is set whenever this branch runs.
            Intent intent = new Intent(NewSearchActivity.this, NormalNewSearchResultActivity.class);
            intent.putExtra("searchType", "lookAround");
            intent.putExtra("location", userLocation);
            intent.putExtra("animateToolbar", true);
            startActivityWithoutTransition(intent);
        } else if (v == scanBt) {
            startActivity(new Intent(this, ScannerActivity.class));
        }
    }

    /**
     * Passing 0 for both animations right after startActivity turns off the window transition, so
     * the next screen replaces this one at once.
     */
    private void startActivityWithoutTransition(Intent intent) {
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);
    }
}
