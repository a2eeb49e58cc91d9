/*
 * Shows two swipeable tabs: a keyword search of courses on the current site's server, and the
 * user's own course list kept as a JSON array in SharedPreferences. Search results are paged: a
 * new search asks from index 0, and a "show more" footer asks again from the current result count
 * and appends. Adding or removing a course writes the list back to preferences and recomputes each
 * search result's added flag by matching sections. The saved list is refreshed from the server by
 * section the first time the second tab opens. A course with a position is handed to MainActivity
 * for navigation.
 */
package brabenia.wherami.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import brabenia.wherami.application.WheramiApplication;
import brabenia.wherami.common.request.RequestFacade;
import brabenia.wherami.common.request.RequestListenerOnUIThread;
import brabenia.wherami.common.ui.activity.LinearBaseActivity;
import brabenia.wherami.common.ui.adapter.CourseListAdapter;
import brabenia.wherami.common.ui.adapter.ViewPagerAdapter;
import brabenia.wherami.common.ui.widget.base.ButtonBanner;
import brabenia.wherami.common.ui.widget.base.SlideTabView;
import brabenia.wherami.common.utils.FileUtil;
import brabenia.wherami.common.utils.Global;
import brabenia.wherami.dataapi.db.table.server.dynamic.Course;
import brabenia.wherami.dataapi.json.JsonParser;
import brabenia.wherami.dataapi.language.LanguageController;
import brabenia.wherami.utils.ConstantValue;

import org.json.JSONArray;

import wherami.oceanterminal.R;

/**
 *         Course schedule activity.
 */
public class CourseScheduleActivity extends LinearBaseActivity implements
		View.OnClickListener {

	/**
	 * Root layout; the banner is looked up inside it and the slide tab view is appended to it.
	 */
	private LinearLayout mainView;
	private ButtonBanner banner;
	private SlideTabView mSlideTabView;
	/* Views in search course view. */
	private ListView mSearchCourseListView;
	private ImageView mSearchBt;
	private AutoCompleteTextView mSearchEv;
	private ImageView mSearchDeleteBt;
	/* Views in my course view. */
	private ListView mMyCourseListView;
	
	private CourseListAdapter mSearchCourseAdapter;
	private CourseListAdapter mMyCourseAdapter;
	private ArrayAdapter<String> mAutoComAdapter;
	private TextView showAllView;
	/**
	 * Backs the search adapter; it is cleared and appended in place so the adapter always sees the
	 * same list.
	 */
	private ArrayList<Course> mSearchCourse = new ArrayList<Course>();
	/**
	 * Shared with mMyCourseAdapter through the cast in init, so after that it is only changed in
	 * place, never reassigned.
	 */
	private List<Course> mMyCourses = new ArrayList<Course>();
	/**
	 * Query history from file plus the constant course codes; saveHistory checks new entries
	 * against it for duplicates.
	 */
	private ArrayList<String> mAutoComStrings;
	private Dialog mDeleteDialog;
	/**
	 * Preferences file and key under which the user's courses are stored as one JSON array string.
	 */
	private static final String SHARED_PRE_NAME = "myCourses";
	private static final String KEY_MY_COURSES = "keyMyCourses";
	/**
	 * Guards the one-time server refresh of the saved courses when the second tab is first shown.
	 */
	private boolean mHasLoadMyCourses = false;

	@Override
	protected void initViews() {
		init();
	}

	private void init() {
		// Must be inflated before initBanner, which finds the banner inside this layout.
		mainView = (LinearLayout) inflateView(R.layout.course_schedule_activity);
		initBanner();
		// Add search course view.
		LinearLayout searchCourseView = (LinearLayout) LayoutInflater.from(
				this).inflate(brabenia.mapviewapi.R.layout.search_course_view, null);
		// Add my course view.
		mMyCourseListView = (ListView) LayoutInflater.from(this).inflate(
				brabenia.mapviewapi.R.layout.my_course_view, null);
		// Index 0 is the search page and 1 is my courses, the same order given to the pager
		// adapter below and tested in onPageChanged.
		ArrayList<View> subViews = new ArrayList<View>();
		subViews.add(searchCourseView);
		subViews.add(mMyCourseListView);
		ArrayList<String> subTitles = new ArrayList<String>();
		subTitles.add(getString("search_course"));
		subTitles.add(getString("my_course"));
		
		mSlideTabView = new SlideTabView(getContext(), subViews,
				subTitles, getColor(brabenia.mapviewapi.R.color.theme),
				getColor(brabenia.mapviewapi.R.color.black2));

		// Search course view related.
		mSearchCourseListView = (ListView) searchCourseView
				.findViewById(brabenia.mapviewapi.R.id.search_list);
		mSearchBt = (ImageView) searchCourseView
				.findViewById(brabenia.mapviewapi.R.id.search_logo);
		mSearchDeleteBt = (ImageView) searchCourseView
				.findViewById(brabenia.mapviewapi.R.id.delete_bt);
		mSearchEv = (AutoCompleteTextView) searchCourseView
				.findViewById(brabenia.mapviewapi.R.id.search_edittext);
		mSearchEv.setHint(LanguageController.getString("search"));
		mSearchEv.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// An empty field hides the delete button and makes search unclickable, so the
				// button never sends an empty keyword.
				if (mSearchEv.getText().toString().length() == 0) {
					// Disable search button.
					mSearchDeleteBt.setVisibility(View.GONE);
					mSearchBt
							.setImageResource(brabenia.mapviewapi.R.drawable.ic_search_disable);
					mSearchBt.setBackgroundResource(0);
					mSearchBt.setClickable(false);
				} else {
					// Able to delete.
					mSearchDeleteBt.setVisibility(View.VISIBLE);
					// Able to search.
					mSearchBt.setImageResource(brabenia.mapviewapi.R.drawable.ic_search_black);
					mSearchBt
							.setBackgroundResource(brabenia.mapviewapi.R.drawable.bg_rec_light_bt);
					mSearchBt.setClickable(true);
				}
			}
		});
		// My course view related.
		mMyCourses = getCourses();
		// My-course rows report their position, which removeCourse uses as the index into
		// mMyCourses.
		mMyCourseAdapter = new CourseListAdapter(this,
				(ArrayList<Course>) mMyCourses,
				new CourseListAdapter.CourseOperationListener<Integer>() {

					@Override
					public void onBtClick(Integer position) {
						removeCourse(position);
					}

					@Override
					public void onNaviBtClick(Course course) {
						navigate(course);
					}
				}, false);
		mMyCourseListView.setAdapter(mMyCourseAdapter);
		/* Add Listener to search list view. */
		mSearchCourseAdapter = new CourseListAdapter(this, mSearchCourse,
				new CourseListAdapter.CourseOperationListener<Course>() {
					@Override
					public void onBtClick(Course course) {
						addCourse(course);
					}

					@Override
					public void onNaviBtClick(Course course) {
						navigate(course);
					}
				}, true);
		mSearchCourseListView.setAdapter(mSearchCourseAdapter);
		// Search button listener.
		mSearchBt.setOnClickListener(this);
		// Starts unclickable because the field is empty and the watcher only runs after a change.
		mSearchBt.setClickable(false);
		mSearchDeleteBt.setOnClickListener(this);
		mSlideTabView
				.setOnPageChangedListener(new SlideTabView.OnPageChangedListener() {
					@Override
					public void onPageChanged(int position) {
						if (position == 1 && !mHasLoadMyCourses) {
							getMyCourses();
							mHasLoadMyCourses = true;
						}
					}
				});

		ArrayList<View> mPagerViews = new ArrayList<View>();
		mPagerViews.add(searchCourseView);
		mPagerViews.add(mMyCourseListView);
		ViewPagerAdapter adapter = new ViewPagerAdapter(this, mPagerViews);
		mSlideTabView.setAdapter(adapter);

		// Set auto-complete code adapter to mSearchEv.
		mAutoComStrings = FileUtil.getQueryCourseHistoryList(getContext());
		for (String code : ConstantValue.COURSE_CODES) {
			mAutoComStrings.add(code);
		}
		mAutoComAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, mAutoComStrings);
		mSearchEv.setAdapter(mAutoComAdapter);
		mainView.addView(mSlideTabView);
		addView(mainView);
	}

	/**
	 * Trims the query and stops at the first exact match already offered, so, for example, "  ABC1
	 * " is stored once as "ABC1"; otherwise it appends to the file and rebuilds the suggestion
	 * adapter.
	 */
	private void saveHistory(String code) {
		code = code.trim();
		for (String history : mAutoComStrings) {
			if (history.equals(code))
				return;
		}
		// Save history to file.
		FileUtil.saveQueryCourseHistory(getContext(), code);
		mAutoComStrings.add(code);
		mAutoComAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, mAutoComStrings);
		mSearchEv.setAdapter(mAutoComAdapter);
	}

	@Override
	public void handleIntent(Intent intent) {
	}

	@Override
	protected void handleMessage(Message msg) {
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
		if (v == mSearchBt) {
			// The untrimmed text is searched, while saveHistory stores the trimmed form.
			searchCourses(mSearchEv.getText().toString());
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(mSearchEv.getWindowToken(), 0);
			saveHistory(mSearchEv.getText().toString());
		} else if (v == mSearchDeleteBt) {
			mSearchEv.setText("");
		}
	}

	private void searchCourses(String key) {
		searchCourses(key, true);
	}
	
	/**
	 * A new search starts at 0; a "show more" request starts at the current size, so with 20
	 * results loaded it asks from 20 and later scrolls row 20 to the top.
	 */
	private void searchCourses(String key, boolean newSearch) {
		showProgress(getString("requesting"));
		final int startIndex = newSearch ? 0 : mSearchCourse.size(); 
		RequestFacade.getCoursesByKeywords(WheramiApplication.getCurrentSite(),
				key, startIndex, new RequestListenerOnUIThread<Pair<List<Course>, Boolean>>() {
					@Override
					public void onResultInUI(Pair<List<Course>, Boolean> result, Exception e) {
						// A null result means the request failed; the Pair holds the page of
						// courses and whether more pages exist.
						if (result != null) {
							List<Course> courses = result.first;
							// Only an empty new search clears the list and footer; an empty later
							// page falls through and appends nothing.
							if (newSearch && courses.size() == 0) {
								mSearchCourse.clear();
								if (showAllView != null)
									mSearchCourseListView.removeFooterView(showAllView);
								mSearchCourseAdapter.notifyDataSetChanged();
								dismissProgress();
								showToastInUIThread(getString("no_matched_results"));
							} else {
								boolean hasMore = result.second;
								if (newSearch)
									mSearchCourse.clear();
								long now = new Date().getTime();
								for (int i = 0; i < courses.size(); i++) {
									courses.get(i).lastUpdateTime = now;
								}
								mSearchCourse.addAll(courses);
								// Flags are recomputed over the whole list, including rows from
								// earlier pages.
								setHasAddedState(mSearchCourse);
								
								// The footer view is created once and reused by later searches.
								if (showAllView == null) {
									showAllView = new TextView(CourseScheduleActivity.this);
									showAllView.setText(getString("show_more"));
									showAllView.setPadding(0, (int)Global.dip2px(10), 0, (int)Global.dip2px(10));
									showAllView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(brabenia.mapviewapi.R.dimen.small_text));
									showAllView.setGravity(Gravity.CENTER);
								}
								// Each new search or final page removes the footer; it is re-added
								// only on a new search with more pages, so after a later page with
								// more it stays attached and its click handler keeps the original
								// key.
								if (newSearch || !hasMore)
									mSearchCourseListView.removeFooterView(showAllView);
								if (hasMore && newSearch) {
									showAllView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											searchCourses(key, false);
										}
									});
									mSearchCourseListView.addFooterView(showAllView);
								}
								mSearchCourseAdapter.notifyDataSetChanged();
								mSearchCourseListView.smoothScrollToPositionFromTop(startIndex, 0, 500);
								dismissProgress();
							}
						} else {
							dismissProgress();
							showToastInUIThread(getString("no_server"));
						}
					}
		});
	}

	
	/**
	 * Resets each course's flag and sets it again if any saved course has the same section; cost
	 * grows with results times saved courses.
	 */
	private void setHasAddedState(ArrayList<Course> courses) {
		for (Course c : courses) {
			c.setmIsAdded(false);
			for (Course mc : mMyCourses) {
				if (mc.getmSection().equals(c.getmSection())) {
					c.setmIsAdded(true);
					break;
				}
			}
		}
	}
	
	/**
	 * Sends no request when nothing is saved. On success the contents are replaced in place so the
	 * adapter's list stays the same object; the refreshed list is not written back to preferences
	 * here, and on failure the stored list stays shown.
	 */
	private void getMyCourses() {
		List<String> sections = new ArrayList<String>();
		for (Course c : mMyCourses)
			sections.add(c.getmSection());
		if (sections.size() > 0) {
			showProgress(getString("requesting"));
			RequestFacade.getCoursesBySection(WheramiApplication.getCurrentSite(), sections, new RequestListenerOnUIThread<List<Course>>() {
				@Override
				public void onResultInUI(List<Course> result, Exception e) {
					if (result != null && e == null) {
						mMyCourses.clear();
						long now = new Date().getTime();
						for (int i = 0; i < result.size(); i++) {
							result.get(i).lastUpdateTime = now;
						}
						mMyCourses.addAll(result);
						mHasLoadMyCourses = true;
						mMyCourseAdapter.notifyDataSetChanged();
					} else {
						showToastInUIThread(getString("no_server"));
					}
					dismissProgress();
				}
			});
		}
	}
	
	private void showDeleteDialog(final int position) {
		mDeleteDialog = new Dialog(this);
		mDeleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout view = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(brabenia.mapviewapi.R.layout.delete_item_dialog, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCourse(position);
				mDeleteDialog.dismiss();
			}
		});
		mDeleteDialog.setContentView(view);
		mDeleteDialog.show();
	}

	/**
	 * Removes by index, persists the shortened list, refreshes both lists and recomputes the added
	 * flags of search results.
	 */
	public void removeCourse(int position) {
		mMyCourses.remove(position);
		saveCourses(mMyCourses);
		mMyCourseAdapter.notifyDataSetChanged();
		mSearchCourseAdapter.notifyDataSetChanged();
		// Change added state.
		setHasAddedState(mSearchCourse);
	}

	/**
	 * Duplicates are detected by section, not object identity; a duplicate only shows a toast and
	 * nothing is saved.
	 */
	public void addCourse(Course course) {
		boolean hasAdded = false;
		// If this course has added, then do not save.
		for (Course c : mMyCourses) {
			if (c.getmSection().equals(course.getmSection())) {
				hasAdded = true;
				showToastInUIThread(getString("you_have_added_this_course"));
				break;
			}
		}
		if (!hasAdded) {
			mMyCourses.add(course);
			saveCourses(mMyCourses);
			mSearchCourseAdapter.notifyDataSetChanged();
			mMyCourseAdapter.notifyDataSetChanged();
			showToastInUIThread(getString("add_successfully"));
			// Change added state.
			setHasAddedState(mSearchCourse);
		}
	}

	/**
	 * A missing key reads as "[]", and any parse failure leaves the empty ArrayList, so the screen
	 * opens with no courses rather than failing.
	 */
	private List<Course> getCourses() {
		SharedPreferences sp = getSharedPreferences(SHARED_PRE_NAME,
				Activity.MODE_PRIVATE);
		String jsonStr = sp.getString(KEY_MY_COURSES, "[]");
		JSONArray jsonArr;
		List<Course> courses = new ArrayList<Course>();
		try {
			jsonArr = new JSONArray(jsonStr);
			courses = JsonParser.fromJsonArray(jsonArr, ArrayList.class,
					Course.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return courses;
	}

	/**
	 * commit writes synchronously and its result is returned; the callers here do not check it.
	 */
	private boolean saveCourses(List<Course> courses) {
		boolean isSuc = false;
		SharedPreferences sp = getSharedPreferences(SHARED_PRE_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		try {
			String jsonStr = JsonParser.toJsonArray(courses, ArrayList.class,
					Course.class);
			isSuc = e.putString(KEY_MY_COURSES, jsonStr).commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return isSuc;
	}

	@Override
	public void finish() {
		super.finish();
		// Slide animation applied after finish for both the back button and the banner back arrow.
		overridePendingTransition(brabenia.mapviewapi.R.anim.slide_in_left, brabenia.mapviewapi.R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void initBanner() {
		banner = (ButtonBanner) mainView.findViewById(brabenia.mapviewapi.R.id.banner);
		banner.setLeftBt(brabenia.mapviewapi.R.drawable.back_ic, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		banner.setTitleText(getString("course"));
		banner.hideRightBt();
	}

	private void navigate(Course course) {
		// An x of -1 means the course has no map position, so only a toast is shown; otherwise
		// this screen finishes and MainActivity receives the course.
		if (course.getmX() != -1) {
			Intent intent = new Intent(getContext(), MainActivity.class);
			intent.putExtra("from", ConstantValue.FROM_COURSE);
			intent.putExtra("course", course);
			finish();
			startActivity(intent);
		} else {
			showToastInUIThread(getString("navigation_does_not_serve"));
		}
	}
}
