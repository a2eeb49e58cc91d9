/*
 * Holds a facility's name, numeric type and optional logo id, plus a clicked flag that starts
 * false. Both constructors mark types 4, 11, 12 and 16 as keyword-searched and give each a
 * matching hint text. Every other type keeps mIsSearchKeyWord false and an empty hint. Equality
 * compares only name and type.
 */
package brabenia.wherami.dataapi.model;

public class FacilityInfo {
	public String mName;
	public int mType;
	public int mLogoID;
	public boolean mIsClicked;
	public boolean mIsSearchKeyWord = false;
	public String mHint = "";

	public FacilityInfo(String mName, int mType) {
		this.mName = mName;
		this.mType = mType;
		this.mIsClicked = false;
		// some types are searched by keyword and get a hint
		if (mType == 4) {
			mIsSearchKeyWord = true;
			mHint = "lift number";
		} else if (mType == 11) {
			mIsSearchKeyWord = true;
			mHint = "room number";
		} else if (mType == 12) {
			mIsSearchKeyWord = true;
			mHint = "room number";
		} else if (mType == 16) {
			mIsSearchKeyWord = true;
			mHint = "airline name";
		}
	}

	/**
	 * Works like the two-argument constructor but also records the logo id; the other constructor
	 * leaves mLogoID at 0.
	 */
	public FacilityInfo(String mName, int mType, int mLogoID) {
		this.mName = mName;
		this.mType = mType;
		this.mLogoID = mLogoID;
		this.mIsClicked = false;
		// some types are searched by keyword and get a hint
		if (mType == 4) {
			mIsSearchKeyWord = true;
			mHint = "lift number";
		} else if (mType == 11) {
			mIsSearchKeyWord = true;
			mHint = "room number";
		} else if (mType == 12) {
			mIsSearchKeyWord = true;
			mHint = "room number";
		} else if (mType == 16) {
			mIsSearchKeyWord = true;
			mHint = "airline name";
		}

	}

	@Override
	public boolean equals(Object o) {
		// The cast throws ClassCastException for an argument of another class, and a null argument
		// or null mName throws NullPointerException.
		FacilityInfo temp = (FacilityInfo) o;
		if (temp.mName.equals(mName) && temp.mType == mType) {
			return true;
		}
		return false;
	}
}
