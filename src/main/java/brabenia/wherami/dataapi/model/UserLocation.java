/*
 * Parcelable location holding a tag, an optional area id, a point and an optional radius, so it
 * can be passed between Android components. writeToParcel and the private Parcel constructor must
 * keep the same field order: tag, area id, point, radius. CREATOR calls that constructor to
 * rebuild instances. The copy constructor shares the same PointF object with the source rather
 * than copying it.
 */
package brabenia.wherami.dataapi.model;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class UserLocation implements Parcelable {
	public static String TAG_MY_LOCATION = "my_location";
	private String mTag = "";
	private Integer mAreaId = null;
	private PointF mPoint = null;
	private Float mRadius = null;

	public UserLocation(String tag, Integer areaId, PointF point, Float radius) {
		this.mTag = tag;
		this.mAreaId = areaId;
		this.mPoint = point;
		this.mRadius = radius;
	}
	public UserLocation(UserLocation userLocation){
		this.mTag = userLocation.getTag();
		this.mAreaId = userLocation.getAreaId();
		this.mPoint = userLocation.getPoint();
		this.mRadius = userLocation.getRadius();
	}

	/**
	 * @return the radius
	 */
	public Float getRadius() {
		return mRadius;
	}

	/**
	 * @param radius
	 *            the radius to set
	 */
	public void setRadius(Float radius) {
		this.mRadius = radius;
	}

	/**
	 * @return the tag
	 */
	public String getTag() {
		return mTag;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(String tag) {
		this.mTag = tag;
	}

	/**
	 * @return the areaId
	 */
	public Integer getAreaId() {
		return mAreaId;
	}

	/**
	 * @param areaId
	 *            the areaId to set
	 */
	public void setAreaId(Integer areaId) {
		this.mAreaId = areaId;
	}

	/**
	 * @return the point
	 */
	public PointF getPoint() {
		return mPoint;
	}

	/**
	 * @param point
	 *            the point to set
	 */
	public void setPoint(PointF point) {
		this.mPoint = point;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTag);
		// writeValue stores a type marker with the value, so a null area id or radius reads back
		// as null.
		dest.writeValue(mAreaId);
		// A null point is written as null and readParcelable returns it as null.
		dest.writeParcelable(mPoint, flags);
		dest.writeValue(mRadius);
	}

	public static final Parcelable.Creator<UserLocation> CREATOR = new Parcelable.Creator<UserLocation>() {
		public UserLocation createFromParcel(Parcel in) {
			return new UserLocation(in);
		}

		public UserLocation[] newArray(int size) {
			return new UserLocation[size];
		}
	};

	private UserLocation(Parcel in) {
		mTag = in.readString();
		// Reads must follow the write order exactly; reading in another order would misinterpret
		// every later field.
		mAreaId = (Integer) in.readValue(Integer.class.getClassLoader());
		mPoint = in.readParcelable(PointF.class.getClassLoader());
		mRadius = (Float) in.readValue(Float.class.getClassLoader());
	}
}
