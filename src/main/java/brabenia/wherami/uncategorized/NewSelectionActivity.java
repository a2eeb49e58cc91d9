/*
 * Search and selection screen for picking a destination, either by a typed keyword, a saved query,
 * a facility category, a nearby look-around search or the user's own position. The intent that
 * launched the activity is kept in request and re-targeted at SelectionNewSearchResultActivity for
 * every search, so its original extras travel with each search. Categories are built on a
 * background thread that waits on three site-data futures, sorts the leaf types by their rank
 * path, and hands the list to the UI thread. Text changes refresh the query history view as the
 * user types.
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
import java.util.List;
import java.util.Stack;

import brabenia.wherami.activity.ScannerActivity;
import brabenia.wherami.common.ui.adapter.SearchHistoryAdapter;
import brabenia.wherami.common.ui.widget.QueryHistoryView;
import brabenia.wherami.common.utils.ListViewSizeHelper;
import brabenia.wherami.dataapi.db.table.server.Img;
import brabenia.wherami.dataapi.db.table.server.Type;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.utils.Future;

import garnenia.NavigationLocationType;
import garnenia.SiteData;
import garnenia.SiteManager;

import wherami.oceanterminal.R;

public class NewSelectionActivity extends Activity implements View.OnClickListener
{
  private ImageView backBt;
  private ImageView deleteBt;
  private ImageView scanBt;
  private View selectionLayout;
  private View lookAroundBt;
  private TextView lookAroundTv;
  private View myLocationBt;
  private TextView myLocationTv;
  private View selectOnMapBt;
  private TextView selectOnMapTv;
  private EditText inputEt;
  private ListView categoryListView;
  private QueryHistoryView queryHistoryView;
  private ScrollView scrollView;
  /**
   * The intent that started this activity; search launches change its target class and add extras
   * to it rather than building a new intent.
   */
  private Intent request;
  private String mCurrentLanguage;

  @Override
  protected void onResume()
  {
    super.onResume();
    // Refreshed on each resume; the category names built in onCreate keep using the language
    // captured there in startLan.
    mCurrentLanguage = LanguageController.getLanguage();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_selection_activity);
    request = getIntent();

    scrollView = (ScrollView)this.findViewById(R.id.scroll_view);

    backBt = (ImageView)this.findViewById(R.id.back_bt);
    backBt.setOnClickListener(this);
    // The delete button's id comes from the map view library's resources, not this app's R.
    deleteBt = (ImageView)this.findViewById(brabenia.mapviewapi.R.id.delete_bt);
    deleteBt.setOnClickListener(this);

    lookAroundBt = this.findViewById(R.id.look_around_bt);
    lookAroundBt.setOnClickListener(this);
    lookAroundTv = (TextView)(this.findViewById(R.id.look_around_tv));
    lookAroundTv.setText(LanguageController.getString("look_around"));
    scanBt = (ImageView)findViewById(R.id.scan_bt);
    scanBt.setOnClickListener(this);

    selectionLayout = this.findViewById(R.id.selection_layout);
    myLocationBt = this.findViewById(R.id.myloc_bt);
    myLocationBt.setOnClickListener(this);
    myLocationTv = (TextView)(this.findViewById(R.id.myloc_tv));
    myLocationTv.setText(LanguageController.getString("button_my_location"));
    selectOnMapBt = this.findViewById(R.id.select_on_map_bt);
    selectOnMapBt.setOnClickListener(this);
    selectOnMapTv = (TextView)(this.findViewById(R.id.select_on_map_tv));
    selectOnMapTv.setText(LanguageController.getString("select_on_map"));

    inputEt = (EditText)this.findViewById(R.id.search_input_et);
    inputEt.setHint(LanguageController.getString("search"));
    inputEt.setHintTextColor(Color.parseColor("#DCDCDC"));
    queryHistoryView = (QueryHistoryView)this.findViewById(R.id.history_view);
    queryHistoryView.setOnHistoryItemClickListener(new SearchHistoryAdapter.OnItemClickListener()
    {
      @Override
      public void onItemClick(int position, String query, boolean isMore)
      {
        // A regular history row runs a keyword search directly, without adding the query to the
        // history again. The "more" row opens the full history screen instead.
        if (!isMore)
        {
          request.setClassName(NewSelectionActivity.this, SelectionNewSearchResultActivity.class.getName());
          request.putExtra("searchType", "keyword");
          request.putExtra("keyword", query);
          startActivity(request);
        }
        else
        {
          Intent mIntent = new Intent(NewSelectionActivity.this, NewNewSearchHistoryActivity.class);
          // The cast to ArrayList lets the history list go into the intent as an extra; it assumes
          // getHistory returns an ArrayList.
          mIntent.putExtra("history", (ArrayList)queryHistoryView.getHistory());
          startActivity(mIntent);
          overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_right, brabenia.mapviewapi.R.anim.slide_out_left);
        }
      }
    });
    inputEt.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        Log.v("SearchActivity", "onTextChanged:" + s);
        // The delete button is shown only while there is text. The history list is filtered by the
        // current input on every change, and the page scrolls back to the top so the filtered list
        // is visible.
        if (inputEt.getText().toString().equals(""))
        {
          deleteBt.setVisibility(View.GONE);
        }
        else
        {
          deleteBt.setVisibility(View.VISIBLE);
        }
        queryHistoryView.updateList(inputEt.getText().toString());
        scrollView.scrollTo(0, 0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        Log.v("SearchActivity", "beforeTextChnaged:" + s);
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        Log.v("SearchActivity", "afterTextChanged:" + s.toString());
      }
    });
    inputEt.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        // Only the keyboard's search action is handled here; returning false for other actions
        // leaves them to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
          String key = inputEt.getText().toString();
          // An empty query shows a prompt and consumes the action, so nothing is saved or
          // launched.
          if (key.length() == 0)
          {
            Toast.makeText(NewSelectionActivity.this,
                LanguageController.getString("enter_facility"), Toast.LENGTH_SHORT).show();
            return true;
          }
          // The query is saved to history before the result screen starts, so it appears in the
          // list when the user comes back.
          queryHistoryView.saveHistory(inputEt.getText().toString());
          request.setClassName(NewSelectionActivity.this, SelectionNewSearchResultActivity.class.getName());
          request.putExtra("searchType", "keyword");
          request.putExtra("keyword", key);
          startActivity(request);
          return true;
        }
        return false;
      }
    });


    categoryListView = (ListView)this.findViewById(R.id.category_lv);
    mCurrentLanguage = LanguageController.getLanguage();
    // Captured as a final copy so the background thread resolves type names in the language active
    // at creation.
    final String startLan = mCurrentLanguage;

    final SiteData siteData = SiteManager.getInstance().getCurrentSiteData();
    SiteManager.getInstance().getCurrentSiteInfo();

    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // All three requests are issued before any getData call, so they can load concurrently;
        // each getData then blocks this worker thread, not the UI thread.
        Future typeIdToTypesFuture = siteData.requestTypeIdToTypes();
        Future typeIdToChildrenTypesFuture = siteData.requestTypeIdToChildrenTypes();
        Future imgIdToImgsFuture = siteData.requestImgIdToImgsFuture();

        final ArrayList<TypeListAdapter.Datum> data = new ArrayList<TypeListAdapter.Datum>();
        HashMap<Integer, List<Type>> typeIdToChildrenTypes;
        try
        {
          typeIdToChildrenTypes = (HashMap<Integer, List<Type>>)typeIdToChildrenTypesFuture.getData();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          // If the wait is interrupted the thread ends here and the category list is left empty.
          return;
        }
        final HashMap<Integer, Type> typeIdToTypes;
        try
        {
          typeIdToTypes = (HashMap<Integer, Type>)typeIdToTypesFuture.getData();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          return;
        }
        HashMap<Integer, Img> imgIdToImgss;
        try
        {
          imgIdToImgss = (HashMap<Integer, Img>)imgIdToImgsFuture.getData();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          return;
        }
        for (Type type : typeIdToTypes.values())
        {
          // Types whose id is a key in the children map are skipped, so only types with no
          // children entry become list rows.
          if (typeIdToChildrenTypes.containsKey(type.getId())) continue;
          TypeListAdapter.Datum datum = new TypeListAdapter.Datum(type.getId());
          data.add(datum);
          datum.typeName = LanguageController.parseLanJson(type.getDescription(), startLan);
          Img logoImg = imgIdToImgss.get(type.getLogoID());
          // The icon path stays unset when the type's logo id has no matching image.
          if (logoImg != null)
          {
            datum.iconPath = logoImg.getImDlPath();
          }
        }
        // Orders rows by their rank path from the root down. Each side pushes ranks while walking
        // parent ids up to the root (parent id -1), so popping yields the root's rank first. Every
        // id on a parent chain must be present in typeIdToTypes.
        Collections.sort(data, new Comparator<TypeListAdapter.Datum>()
        {
          @Override
          public int compare(TypeListAdapter.Datum lhs, TypeListAdapter.Datum  rhs)
          {
            Stack<Integer> lhsStack = new Stack<Integer>();
            Stack<Integer> rhsStack = new Stack<Integer>();

            int typeId = lhs.typeId;
            while (true)
            {
              Type curType = typeIdToTypes.get(typeId);
              lhsStack.push(curType.getRank());

              if (curType.getParentId() == -1) break;
              typeId = curType.getParentId();
            }

            typeId = rhs.typeId;
            while (true)
            {
              Type curType = typeIdToTypes.get(typeId);
              rhsStack.push(curType.getRank());
              if (curType.getParentId() == -1) break;
              typeId = curType.getParentId();
            }

            while (true)
            {
              int lhsRank = lhsStack.pop();
              int rhsRank = rhsStack.pop();

              // Example: lhs ranks root 1 then 3, rhs root 1 then 2 then 5. The roots tie at 1,
              // then 3 > 2, so the result is 1 and rhs sorts first.
              if (lhsRank < rhsRank) return -1;
              else if (lhsRank > rhsRank) return 1;
              else
              {
                if (lhsStack.size() == 0 && rhsStack.size() == 0) return 0;
                // When one path is a prefix of the other, the shorter path sorts first; for
                // example, ranks [1] against [1, 2] returns -1.
                if (lhsStack.size() == 0) return -1;
                if (rhsStack.size() == 0) return 1;
              }
            }
          }

        });

        // Views may only be touched on the UI thread, so the adapter and click handling are set up
        // there once the sorted data is ready.
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            final TypeListAdapter adapter = new TypeListAdapter(NewSelectionActivity.this, data);
            categoryListView.setAdapter(adapter);
            // Called after the adapter is set, because it works from the list's current items.
            ListViewSizeHelper.getListViewSize(categoryListView);
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
              @Override
              public void onItemClick(AdapterView<?> parent, View view, int position, long id)
              {
                request.setClassName(NewSelectionActivity.this, SelectionNewSearchResultActivity.class.getName());
                // The last position in the adapter launches a search of type "all" with no typeId;
                // every other position is read as a Datum and passes its typeId.
                if (position == categoryListView.getAdapter().getCount() - 1)
                {
                  request.putExtra("searchType", "all");
                }
                else
                {
                  request.putExtra("searchType", "typeId");
                  TypeListAdapter.Datum datum = (TypeListAdapter.Datum) categoryListView.getAdapter().getItem(position);
                  request.putExtra("typeId", datum.typeId);
                }
                startActivity(request);
              }
            });
          }
        });
      }
    }).start();

    //hide scan button
    scanBt.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v)
  {
    // Clicks are told apart by comparing the view with the stored button fields.
    if (v == backBt)
    {
      this.finish();
    }
    else if (v == deleteBt)
    {
      // Clearing the text fires onTextChanged, which hides this button and resets the history
      // filter.
      inputEt.setText("");
    }
    else if (v == lookAroundBt)
    {
      request.setClassName(this,
          SelectionNewSearchResultActivity.class.getName());
      request.putExtra("searchType", "lookAround");
      startActivity(request);
    }
    else if (v == scanBt)
    {
      Intent intent = new Intent(this, ScannerActivity.class);
      this.startActivity(intent);
    }
    else if (v == myLocationBt)
    {
      // The launching intent supplies the extra key under which MY_POS is sent back. CLEAR_TOP
      // with SINGLE_TOP brings an existing NewNavigationActivity in the task to the front, closing
      // the screens above it, instead of stacking a new instance.
      String typeFlag = request.getStringExtra(NewNavigationActivity.INTENT_TYPE);
      Intent intent = new Intent(this, NewNavigationActivity.class);
      intent.putExtra(typeFlag, NavigationLocationType.MY_POS);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      this.startActivity(intent);
    }

  }

}
