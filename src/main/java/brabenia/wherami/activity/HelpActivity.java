/*
 * Builds a swipeable help guide for the current site and shows it full screen. onCreate assembles
 * an ordered list of page views and a matching row of indicator dots. The pages are a start page,
 * then either seven site-specific picture pages or one no-guide page, then a closing page with a
 * start button. NavigationPageAdapter serves pages straight from that shared list, and
 * NavigationPageChangeListener keeps the dots in step with the visible page; both need pageViews
 * and imageViews filled before the adapter is set. Leaving by the button or the back key goes
 * through exitActivity.
 */
package brabenia.wherami.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import brabenia.mapviewapi.R;
import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.dataapi.model.SiteConfig;

public class HelpActivity extends Activity {
	
	private ViewPager viewPager;                    
	/**
	 * Ordered pages shown by the pager; the adapter indexes into this list directly, so its order
	 * is the page order.
	 */
	private ArrayList<View> pageViews;              
	/**
	 * One indicator dot per page, at the same index as its page in pageViews.
	 */
	private ImageView[] imageViews;                 
	private ImageView imageView;                     
	private ViewGroup viewPictures;                 
	/**
	 * Container for the indicator dots, found inside the inflated help_activity layout.
	 */
	private ViewGroup viewPoints;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);	
		if(getIntent().getData()!=null)
			Log.v("jump",getIntent().getDataString());
		// Must run before setContentView near the end of this method, because Android rejects
		// window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		LinearLayout view0 = (LinearLayout) inflater.inflate(R.layout.help_fisrt_item, null);
		TextView tv = (TextView) view0.findViewById(R.id.help_start);
		tv.setText(LanguageController.getString("help_start"));
		pageViews.add(view0);
		// Drawable ids for the seven guide pictures; they stay 0 when there is no site or no key,
		// and the check below treats 0 as missing.
		int img1 = 0;
		int img2 = 0;
		int img3 = 0;
		int img4 = 0;
		int img5 = 0;
		int img6 = 0;
		int img7 = 0;
		boolean hasGuide = false;
		SiteConfig sc = WheramiApplication.getCurrentSite();
		if(sc!=null)	{
			String key = sc.key;
			if( key != null){
				// Resource names are built from the lowercased key, e.g. key "ABC" looks up
				// "help1_abc" through "help7_abc".
				key = key.toLowerCase();
 
				img1 = LanguageController.getIdWithLanguageAdaptation("drawable", "help1_" + key );
				img2 = LanguageController.getIdWithLanguageAdaptation("drawable", "help2_" + key );
				img3 = LanguageController.getIdWithLanguageAdaptation("drawable", "help3_" + key );
				img4 = LanguageController.getIdWithLanguageAdaptation("drawable", "help4_" + key );
				img5 = LanguageController.getIdWithLanguageAdaptation("drawable", "help5_" + key );
				img6 = LanguageController.getIdWithLanguageAdaptation("drawable", "help6_" + key );
				img7 = LanguageController.getIdWithLanguageAdaptation("drawable", "help7_" + key );
				
				// The guide is only shown when all seven pictures exist for this site
					if(img1 != 0 && img2 !=0 && img3 != 0 && img4 !=0  && img5 != 0 && img6 !=0 && img7 !=0){
						hasGuide = true;
						
					}
			}
			
		}
		
		// With the guide the list becomes start page, seven pictures and closing page, nine pages
		// in all; without it, start, no-guide and closing pages make three.
		if(hasGuide){
			LinearLayout view1 = (LinearLayout) inflater.inflate(R.layout.help_pager_item, null);
			LinearLayout view2 = (LinearLayout) inflater.inflate(R.layout.help_pager_item, null);
			LinearLayout view3 = (LinearLayout) inflater.inflate(R.layout.help_pager_item, null);
			LinearLayout view4 = (LinearLayout) inflater.inflate(R.layout.help_pager_item, null);
			LinearLayout view5 = (LinearLayout) inflater.inflate(R.layout.help_pager_item, null);
			LinearLayout view6 = (LinearLayout) inflater.inflate(R.layout.help_pager_item, null);
			LinearLayout view7 = (LinearLayout) inflater.inflate(R.layout.help_pager_item, null);
			
			((ImageView)view1.findViewById(R.id.help_picture)).setImageResource(img1);
			((ImageView)view2.findViewById(R.id.help_picture)).setImageResource(img2);
			((ImageView)view3.findViewById(R.id.help_picture)).setImageResource(img3);
			((ImageView)view4.findViewById(R.id.help_picture)).setImageResource(img4);
			((ImageView)view5.findViewById(R.id.help_picture)).setImageResource(img5);
			((ImageView)view6.findViewById(R.id.help_picture)).setImageResource(img6);
			((ImageView)view7.findViewById(R.id.help_picture)).setImageResource(img7);
			
			pageViews.add(view1);
			pageViews.add(view2);
			pageViews.add(view3);
			pageViews.add(view4);
			pageViews.add(view5);
			pageViews.add(view6);
			pageViews.add(view7);
		}	
		
		if(!hasGuide){
			LinearLayout view8 = (LinearLayout) inflater.inflate(R.layout.no_help, null);
			TextView noGuideTV = (TextView) view8.findViewById(R.id.text);
			noGuideTV.setText(LanguageController.getString("no_guideline"));
			pageViews.add(view8);
		}
		// The closing page is always added last; its button leaves the same way as the back key.
		LinearLayout view9 =  (LinearLayout)inflater.inflate(R.layout.help_last_item, null);
		ImageButton bt = (ImageButton)view9.findViewById(R.id.start_bt);
		bt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				exitActivity();
			}
			
		});
		pageViews.add(view9);
		
		// Sized only after every page is added, so each page gets exactly one dot.
		imageViews = new ImageView[pageViews.size()];
		viewPictures = (ViewGroup)inflater.inflate(R.layout.help_activity, null);
		viewPager = (ViewPager)viewPictures.findViewById(R.id.view_pager);
		viewPoints = (ViewGroup)viewPictures.findViewById(R.id.point_layout);
		
		for (int i=0; i<pageViews.size(); i++) {
			imageView = new ImageView(this);
			// Each dot is 20 by 20 pixels with 5 pixels of horizontal padding on each side.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
			imageView.setPadding(5, 0, 5, 0);
			imageViews[i] = imageView;

			// The pager opens on the first page, so only its dot starts focused.
			if (i==0) {
				imageViews[i].setImageDrawable(this.getResources().getDrawable(R.drawable.page_indicator_focused));
			} else {
				imageViews[i].setImageDrawable(this.getResources().getDrawable(R.drawable.page_indicator_unfocused));
			}
			viewPoints.addView(imageViews[i]);
		}
		
		setContentView(viewPictures);
		
		viewPager.setAdapter(new NavigationPageAdapter());     
		viewPager.setOnPageChangeListener(new NavigationPageChangeListener());
		
	}
	
	/**
	 * Serves pages directly from pageViews: a position's view is added to the pager when needed
	 * and removed when released, and the view itself serves as the page key.
	 */
	class NavigationPageAdapter extends PagerAdapter{

		// 返回View的个数
		@Override
		public int getCount() {
			return pageViews.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object){
			((ViewPager) container).removeView(pageViews.get(position));
		}
		
	}
	
	class NavigationPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {	
 
			// Every dot is first set focused, then each one other than position is reset, so only
			// the selected page's dot stays focused; e.g. position 2 of 3 leaves dots 0 and 1
			// unfocused.
			for (int i=0; i<imageViews.length; i++) {
				
				imageViews[i].setImageDrawable(getResources().getDrawable(
                            R.drawable.page_indicator_focused));
				if(position!=i){
					imageViews[i].setImageDrawable(getResources().getDrawable(
								R.drawable.page_indicator_unfocused));
				}
			}
			
		}
		
	}
	/**
	 * Closes with a fade; overridePendingTransition is called right after finish so these
	 * animations replace the default transition.
	 */
	private void exitActivity(){
		super.finish();
		overridePendingTransition(R.anim.alpha_normal, R.anim.alpha_exit);
	}
	/**
	 * Stores false under "first_launch" in the private preferences file of the same name; commit
	 * writes synchronously.
	 */
	private void saveHaveLaunched(){
		SharedPreferences sharedPreferences= getSharedPreferences("first_launch", MODE_PRIVATE); 
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("first_launch", false);
		editor.commit(); 
	}
	/**
	 * The back key closes with the same fade as the start button instead of the default finish.
	 */
	@Override
	public void onBackPressed(){
		exitActivity();
	}

}
