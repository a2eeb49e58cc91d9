/*
 * Adapter for a course list whose rows show code and name, weekday and time, room and building,
 * section and an optional last-update stamp. A per-adapter mode picks the action button: with
 * hasAddBt it adds a course and hides once the course is marked added. Without it, it deletes by
 * position. The navigation button appears only for courses with a map location, and both buttons
 * report through CourseOperationListener.
 */
package brabenia.wherami.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import brabenia.wherami.common.R;
import brabenia.wherami.dataapi.db.table.server.dynamic.Course;

public class CourseListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Course> mCourses;
    public CourseOperationListener courseOperationListener=null;
    /**
     * Set only in the constructor: true selects add mode and false selects delete mode, for every
     * row.
     */
    private boolean hasAddBt = true;

    public CourseListAdapter(Context context, ArrayList<Course> courses,
                             CourseOperationListener courseOperationListener, boolean hasAddBt) {
        mContext = context;
        mCourses = courses;
        this.courseOperationListener = courseOperationListener;
        this.hasAddBt = hasAddBt;
    }

    @Override
    public int getCount() {
        return mCourses.size();
    }

    @Override
    public Object getItem(int position) {
        return mCourses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder{
        TextView titleTv;
        TextView timeTv;
        TextView locationTv;
        ImageButton naviBt;
        ImageButton operateBt;
        TextView sectionTv;
        TextView lastUpdateTimeTv;
    }

    /**
     * Used raw, so onBtClick receives an Integer position in delete mode and the Course itself in
     * add mode; implementations must check which one they got.
     */
    public interface CourseOperationListener<T>{
        void onBtClick(T t);
        void onNaviBtClick(Course course);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        final LinearLayout layout;
        // A recycled row already carries the ViewHolder that was set as its tag when it was first
        // inflated.
        if (convertView !=null){
            layout = (LinearLayout) convertView;
            holder = (ViewHolder) layout.getTag();
        } else {
            layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.course_list_item, null);
            holder = new ViewHolder();
            holder.titleTv = (TextView) layout.findViewById(R.id.course_title_tv);
            holder.timeTv = (TextView) layout.findViewById(R.id.course_time);
            holder.locationTv = (TextView) layout.findViewById(R.id.course_location);
            holder.naviBt = (ImageButton) layout.findViewById(R.id.naviBt);
            holder.operateBt = (ImageButton) layout.findViewById(R.id.operateBt);
            holder.sectionTv = (TextView) layout.findViewById(R.id.course_section);
            holder.lastUpdateTimeTv = (TextView) layout.findViewById(R.id.last_update_time);
            layout.setTag(holder);
        }
        TextView titleTv = holder.titleTv;
        TextView timeTv = holder.timeTv;
        TextView locationTv = holder.locationTv;
        ImageButton naviBt = holder.naviBt;
        ImageButton operateBt = holder.operateBt;
        final TextView sectionTv = holder.sectionTv;
        final TextView lastUpdateTimeTv = holder.lastUpdateTimeTv;

        final Course course = mCourses.get(position);
        titleTv.setText(course.getmCourseCode()+" "+course.getmCourseName());
        timeTv.setText(course.getWeekDayStr()+course.getTimeStr());
        locationTv.setText(course.getmRoomDesc()+" "+course.getmBuildingDesc());
        sectionTv.setText(course.getmSection());

        // Navigation needs a map point, so the button shows only when x, y and area id are all
        // positive; zero or a negative value in any of them hides it.
        if (course.getmX()>0&&course.getmY()>0&&course.getmAreaId()>0){
            naviBt.setVisibility(View.VISIBLE);
        }else {
            naviBt.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so a recycled row never navigates to the course
        // it showed earlier.
        naviBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (courseOperationListener!=null){
                    courseOperationListener.onNaviBtClick(course);
                }
            }
        });

        if (!hasAddBt){
            operateBt.setImageResource(R.drawable.ic_delete_theme);
            operateBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    courseOperationListener.onBtClick(position);
                }
            });
        }else {
            operateBt.setImageResource(R.drawable.ic_add_theme);
            operateBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    courseOperationListener.onBtClick(course);
                }
            });
        }

        // Visibility is adjusted only in add mode: an already-added course hides the button but
        // keeps its space with INVISIBLE. In delete mode the button is left as inflated.
        if (hasAddBt){
            if (course.ismIsAdded()){
                operateBt.setVisibility(View.INVISIBLE);
            }else {
                operateBt.setVisibility(View.VISIBLE);
            }
        }

        // Even positions get ivory and odd ones white, which stripes the rows; this is set on
        // every bind because rows are recycled.
        if (position % 2 == 0) {
            layout.setBackgroundResource(R.drawable.bg_theme_ivory);
        } else {
            layout.setBackgroundResource(R.drawable.bg_theme_white);
        }

        // -1 marks a course with no update time, and that hides the line.
        if (course.lastUpdateTime != -1){
            lastUpdateTimeTv.setVisibility(View.VISIBLE);
            lastUpdateTimeTv.setText("LAST UPDATE TIME: " + getTimeStr(course.lastUpdateTime));
        }else {
            lastUpdateTimeTv.setVisibility(View.GONE);
        }

        return layout;
    }

    /**
     * Formats as year-month-day hour:minute using the Date getters in the default time zone;
     * getYear counts from 1900, hence the added offset.
     */
    private String getTimeStr(long time) {
        Date date= new Date(time);
        String str = date.getYear()+1900+"";
        // Date.getMonth() is zero-based
        str += "-"+addZero((date.getMonth()+1)+"");
        str += "-"+addZero(date.getDate()+"");
        str += " "+addZero(date.getHours()+"");
        str += ":"+addZero(date.getMinutes()+"");
        return str;
    }

    /**
     * Left-pads single-digit numbers to two characters: "7" becomes "07", and "12" is returned
     * unchanged.
     */
    private String addZero(String str) {
        String str2;
        if (str.length()==1){
            str2 = "0"+str;
        }else {
            str2 = str;
        }
        return str2;
    }
}
