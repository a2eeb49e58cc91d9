/*
 * The result list slides in when the screen opens. Leaving it, by the banner button or by Back,
 * plays two slide-out animations. Each animation's end listener hides its own view, and only the
 * one that finds both views gone clears the shared facility list and finishes. The out animations
 * are created in initAndStartAnimation, so any back action relies on initViews having run first.
 */
package brabenia.wherami.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import java.util.List;

import brabenia.mapviewapi.R;
import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.ui.activity.LinearBaseActivity;
import brabenia.wherami.common.ui.adapter.SearchResultAdapter;
import brabenia.wherami.common.ui.widget.base.ButtonBanner;
import brabenia.wherami.dataapi.db.table.server.Facility;
import brabenia.wherami.dataapi.model.UserLocation;
import brabenia.wherami.utils.ConstantValue;

/**
 * Lists the facilities held in the application's tempFacilityList. A chosen facility is returned
 * to the caller when from is FROM_SELECT_LOCATION, and otherwise opened in MainActivity.
 */
public class SearchResultActivity extends LinearBaseActivity {
    private ListView resultLv;
    private List<Facility> facilities;
    private SearchResultAdapter adapter;
    private ButtonBanner banner;
    private Animation bannerInAnimation;
    private Animation bannerOutAnimation;
    private Animation listInAnimation;
    private Animation listOutanimation;

    private View mainView;

    /**
     * Stays -1 when the intent has no "from" extra. Only FROM_SELECT_LOCATION changes what an item
     * click does.
     */
    private int from = -1;

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void initViews() {
        this.setBackgroundResource(R.drawable.transparent);

        mainView = inflateView(wherami.oceanterminal.R.layout.search_result_activity, getContentView());
        banner = (ButtonBanner) mainView.findViewById(R.id.banner);
        //设置返回响应动画，关闭结果列表
        banner.setLeftBt(R.drawable.back_ic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banner.startAnimation(bannerOutAnimation);
                resultLv.startAnimation(listOutanimation);
            }
        });

        banner.setTitleText(getString("search_result"));
        banner.hideRightBt();

        resultLv = (ListView) mainView.findViewById(wherami.oceanterminal.R.id.result_lv);
        UserLocation userLocation = null;
        // userLocation stays null when no location is known, and the adapter receives null.
        if (WheramiApplication.userLocations.size() > 0) {
            userLocation = WheramiApplication.userLocations.get(0);
        }
        // This is the same list object that SearchActivity stored, not a copy, so clearing it here
        // also empties the application's field.
        facilities = ((WheramiApplication) getApplication()).tempFacilityList;
        adapter = new SearchResultAdapter(facilities, getContext(), userLocation, WheramiApplication.getCurrentSite());

        adapter.setOnItemClickListener(new SearchResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Facility facility) {
                // The check reads from when the row is clicked, not when the adapter is built.
                if (from == ConstantValue.FROM_SELECT_LOCATION) {
                    finishWithFacility(facility);
                } else {
                    moveToFacilityInMain(facility);
                }
            }
        });
        resultLv.setAdapter(adapter);

        addView(mainView);

        initAndStartAnimation();
    }

    /**
     * This activity is not finished here, so it stays on the back stack beneath MainActivity.
     */
    private void moveToFacilityInMain(Facility facility) {
        Intent intent = new Intent(SearchResultActivity.this, MainActivity.class);
        // "from" = FROM_SEARCH_RESULT tells MainActivity the facility came from this result list.
        intent.putExtra("from", ConstantValue.FROM_SEARCH_RESULT);
        intent.putExtra("facility", facility);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    /**
     * The facility is returned with RESULT_OK, which only reaches a caller that started this
     * screen for a result.
     */
    private void finishWithFacility(Facility facility) {
        Intent intent = new Intent();
        intent.putExtra("facility", facility);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void initData() {

    }

    @Override
    public void handleIntent(Intent intent) {
        from = intent.getIntExtra("from", -1);
    }

    @Override
    public void onBackPressed() {
        // Back only starts the two out animations; finish happens later in their end listeners.
        banner.startAnimation(bannerOutAnimation);
        resultLv.startAnimation(listOutanimation);

    }

    //简单的动画完成输出和关闭
    private void initAndStartAnimation() {
        bannerInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_to_down);
        listInAnimation = AnimationUtils.loadAnimation(getContext(),R.anim.slide_in_to_up);

        bannerOutAnimation = AnimationUtils.loadAnimation(getContext(),R.anim.slide_out_to_up);
        bannerOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Whichever animation ends second sees both views gone and finishes. For example,
                // if the banner ends first, the list is still VISIBLE, so nothing happens until
                // the list's own animation ends.
                banner.setVisibility(View.GONE);
                if(banner.getVisibility() == View.GONE && resultLv.getVisibility() == View.GONE) {
                    facilities.clear();
                    finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        listOutanimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_down);
        listOutanimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resultLv.setVisibility(View.GONE);
                if(banner.getVisibility() == View.GONE && resultLv.getVisibility() == View.GONE) {
                    facilities.clear();
                    finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The in animations start as soon as the views are added.
        banner.startAnimation(bannerInAnimation);
        resultLv.startAnimation(listInAnimation);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared list again on destroy, which also covers exits that skip the
        // animations. A null list is skipped; clearing an already empty list has no effect.
        if(facilities != null) {
            facilities.clear();
        }
        super.onDestroy();
    }
}
