/*
 * Holds one course row as plain fields: @Column annotations map the stored ones to columns of the
 * "courses" table, and matching @Json annotations give their keys. Fields with neither annotation
 * (the description, the weekday list, the coordinates, the added flag and the update time) are
 * reached only through the constructor, setters or direct access. Apart from getters and setters,
 * a few methods turn stored values into display text. getWeekDayStr reads the weekArr flags, and
 * getStartTimeStr and getEndTimeStr format the start and end times as epoch seconds through
 * getTimeString and addZero.
 */
package brabenia.wherami.dataapi.db.table.server.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.db.util.Table;
import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

/**
 * A course works like a row in course table
 */
@Table(createBySelf = true, name = "courses", requireUpToDate = true)
@JsonParsable
public class Course extends ServerModel<Integer> implements Serializable {
    /**
     * Fixed stream version for Serializable; changing it makes earlier serialized courses fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Two-letter day codes indexed Monday first; getWeekDayStr picks entries by character position
     * in mWeekArr, so index 0 is Monday and index 6 is Sunday.
     */
    public static String[] WEEK_DAY_NAMES = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};


    @Column(name = "roomId", type = Column.DataType.TEXT)
    @Json(key = "roomId")
    private String mRoomId;

    /**
     * Coordinates named by the sign list of the location column and key; they have no column of
     * their own.
     */
    private float mX;
    private float mY;

    public boolean ismIsAdded() {
        return mIsAdded;
    }

    public void setmIsAdded(boolean mIsAdded) {
        this.mIsAdded = mIsAdded;
    }

    /**
     * Flag kept only in memory, with no column or key; it starts false for every new instance.
     */
    private boolean mIsAdded = false;

    /**
     * Public in-memory value with no column or key; -1 is its starting value until a caller sets
     * it.
     */
    public long lastUpdateTime = -1;

    /**
     * Empty constructor leaves every field at its default, so id stays null and the time fields
     * stay 0.
     */
    public Course() {
    }

    /**
     * Full constructor
     *
     * @param id         : id(in the database)
     * @param courseName : name of the course
     * @param courseCode : code of the course(e.g. COMP1130)
     * @param areaId
     * @param description
     * @param startDate
     * @param endDate
     * @param startTime
     * @param endTime
     * @param weekdays
     * @param location
     * @param section
     * @param buildingCode
     * @param buildingDesc
     * @param roomDesc
     * @param roomNo
     * @param weekArr
     * @param term
     */
    public Course(Integer id, String courseName, String courseCode, int areaId, String description,
                  String startDate, String endDate, long startTime, long endTime, ArrayList<Integer> weekdays,
                  String location, String section, String buildingCode, String buildingDesc, String roomDesc,
                  String roomNo, String weekArr, String term) {
        // Copies each argument into the matching field; description and weekdays are kept even
        // though they carry no column annotation.
        this.id = id;
        this.mCourseName = courseName;
        this.mCourseCode = courseCode;
        this.mAreaId = areaId;
        this.mDescription = description;
        this.mStartDate = startDate;
        this.mEndDate = endDate;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
        this.mWeekdays = weekdays;
        this.mLocation = location;
        this.mSection = section;
        this.mBuildingCode = buildingCode;
        this.mBuildingDesc = buildingDesc;
        this.mRoomDesc = roomDesc;
        this.mRoomNo = roomNo;
        this.mWeekArr = weekArr;
        this.mTerm = term;
    }

    /**
     * getId and getmId both return the same id field.
     */
    @Override
    public java.lang.Integer getId() {
        return id;
    }

    @Override
    public void setId(java.lang.Integer id) {
        this.id = id;
    }

    /**
     * Primary key of the courses table, stored under "_id"; boxed, so it is null until assigned.
     */
    @Column(name = "_id", pk = true, type = Column.DataType.INTEGER)
    @Json(key = "_id")
    private Integer id;
    @Column(name = "classTitle", type = Column.DataType.TEXT)
    @Json(key = "classTitle")
    private String mCourseName;
    @Column(name = "classCode", type = Column.DataType.TEXT)
    @Json(key = "classCode")
    private String mCourseCode;
    @Column(name = "areaId", type = Column.DataType.INTEGER)
    @Json(key = "areaId")
    private int mAreaId;
    private String mDescription;

    @Column(name = "startDate", type = Column.DataType.TEXT)
    @Json(key = "startDate")
    private String mStartDate;
    @Column(name = "endDate", type = Column.DataType.TEXT)
    @Json(key = "endDate")
    private String mEndDate;
    @Column(name = "startTime", type = Column.DataType.BIGINT)
    @Json(key = "startTime")
    private long mStartTime;
    @Column(name = "endTime", type = Column.DataType.BIGINT)
    @Json(key = "endTime")
    private long mEndTime;
    /**
     * Weekday list with no annotation; the day text shown to users comes from mWeekArr instead.
     */
    private ArrayList<Integer> mWeekdays;
    /**
     * The sign list ties this text to mX and mY, which hold values parsed from it.
     */
    @Column(name = "location", sign = {"mX", "mY"}, type = Column.DataType.TEXT)
    @Json(key = "location", sign = {"mX", "mY"})
    private String mLocation;
    @Column(name = "section", type = Column.DataType.TEXT)
    @Json(key = "section")
    private String mSection;
    @Column(name = "buildingCode", type = Column.DataType.TEXT)
    @Json(key = "buildingCode")
    private String mBuildingCode;
    @Column(name = "buildingDesc", type = Column.DataType.TEXT)
    @Json(key = "buildingDesc")
    private String mBuildingDesc;
    @Column(name = "roomDesc", type = Column.DataType.TEXT)
    @Json(key = "roomDesc")
    private String mRoomDesc;
    @Column(name = "roomNo", type = Column.DataType.TEXT)
    @Json(key = "roomNo")
    private String mRoomNo;
    /**
     * Per-day flags read by getWeekDayStr, where 'Y' at position i means weekday i.
     */
    @Column(name = "weekArr", type = Column.DataType.TEXT)
    @Json(key = "weekArr")
    private String mWeekArr;
    @Column(name = "term", type = Column.DataType.TEXT)
    @Json(key = "term")
    private String mTerm;

    public String getmRoomId() {
        return mRoomId;
    }

    public void setmRoomId(String mRoomId) {
        this.mRoomId = mRoomId;
    }

    /**
     * Same value as getId, under the m-prefixed naming used by the other getters.
     */
    public java.lang.Integer getmId() {
        return id;
    }

    /**
     * Overload taking a primitive; the value is autoboxed into the Integer field, so calls with an
     * int literal pick this one.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getmCourseName() {
        return mCourseName;
    }

    public void setmCourseName(String mCourseName) {
        this.mCourseName = mCourseName;
    }

    public String getmCourseCode() {
        return mCourseCode;
    }

    public void setmCourseCode(String mCourseCode) {
        this.mCourseCode = mCourseCode;
    }

    public int getmAreaId() {
        return mAreaId;
    }

    public void setmAreaId(int mAreaId) {
        this.mAreaId = mAreaId;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getmStartDate() {
        return mStartDate;
    }

    public void setmStartDate(String mStartDate) {
        this.mStartDate = mStartDate;
    }

    public String getmEndDate() {
        return mEndDate;
    }

    public void setmEndDate(String mEndDate) {
        this.mEndDate = mEndDate;
    }

    public long getmStartTime() {
        return mStartTime;
    }

    public void setmStartTime(long mStartTime) {
        this.mStartTime = mStartTime;
    }

    public long getmEndTime() {
        return mEndTime;
    }

    public void setmEndTime(long mEndTime) {
        this.mEndTime = mEndTime;
    }

    public ArrayList<Integer> getmWeekdays() {
        return mWeekdays;
    }

    public void setmWeekdays(ArrayList<Integer> mWeekdays) {
        this.mWeekdays = mWeekdays;
    }

    public String getmLocation() {
        return mLocation;
    }

    public void setmLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public String getmSection() {
        return mSection;
    }

    public void setmSection(String mSection) {
        this.mSection = mSection;
    }

    public String getmBuildingCode() {
        return mBuildingCode;
    }

    public void setmBuildingCode(String mBuildingCode) {
        this.mBuildingCode = mBuildingCode;
    }

    public String getmBuildingDesc() {
        return mBuildingDesc;
    }

    public void setmBuildingDesc(String mBuildingDesc) {
        this.mBuildingDesc = mBuildingDesc;
    }

    public String getmRoomDesc() {
        return mRoomDesc;
    }

    public void setmRoomDesc(String mRoomDesc) {
        this.mRoomDesc = mRoomDesc;
    }

    public String getmRoomNo() {
        return mRoomNo;
    }

    public void setmRoomNo(String mRoomNo) {
        this.mRoomNo = mRoomNo;
    }

    public String getmWeekArr() {
        return mWeekArr;
    }

    public void setmWeekArr(String mWeekArr) {
        this.mWeekArr = mWeekArr;
    }

    public String getmTerm() {
        return mTerm;
    }

    public void setmTerm(String mTerm) {
        this.mTerm = mTerm;
    }

    public float getmX() {
        return mX;
    }

    public void setmX(float mX) {
        this.mX = mX;
    }

    public float getmY() {
        return mY;
    }

    public void setmY(float mY) {
        this.mY = mY;
    }

    /**
     * Builds a compact day string, for example "YNYNYNN" gives "MOWEFR"; mWeekArr must be
     * non-null, and a 'Y' past position 6 has no day name to use.
     */
    public String getWeekDayStr() {
        String dayStr = "";
        for (int i = 0; i < mWeekArr.length(); i++) {
            if (mWeekArr.charAt(i) == 'Y') {
                dayStr += WEEK_DAY_NAMES[i];
            }
        }
        return dayStr;
    }

    /**
     * Treats mStartTime as seconds since the epoch, not as an hour.
     */
    public String getStartTimeStr() {
        return getTimeString(mStartTime);
    }

    public String getEndTimeStr() {
        return getTimeString(mEndTime);
    }

    /**
     * Uses the raw start and end numbers as hours: start 9, end 11 and dates A and B give "9:00 -
     * 11:00(A-B)".
     */
    public String getTimeStr() {
        return mStartTime + ":00 - " + mEndTime + ":00(" + mStartDate + "-" + mEndDate + ")";
    }


    // time is in seconds; formatted as yyyy-MM-dd HH:mm
    private String getTimeString(long time) {
        String result = "";
        // Seconds are scaled by 1000 because Date takes milliseconds; the deprecated getters below
        // read fields in the default time zone.
        Date date = new Date(time * 1000);
        // getYear counts from 1900, so 1900 is added back; 124 becomes 2024.
        result += (date.getYear() + 1900) + "";
        // Months are zero-based, so January (0) becomes "01".
        result += "-" + addZero((date.getMonth() + 1) + "") + "";
        result += "-" + addZero(date.getDate() + "") + "";
        result += " " + addZero(date.getHours() + "") + "";
        result += ":" + addZero(date.getMinutes() + "") + "";
        return result;
    }

    /**
     * Left-pads one-digit text with a zero, "5" to "05"; longer text such as "12" is returned
     * unchanged.
     */
    private String addZero(String value) {
        if (value.length() == 1)
            return "0" + value;
        else
            return value;
    }
}
