/*
 * A deprecated message record for the "message" table, keyed by text, with sender id and name, a
 * numeric type, a read flag, start and end times, an area id and an x,y position. Unlike Poi it
 * carries no JSON annotations. The six-argument constructor fills content, sender, type and start
 * time. The ten-argument one also sets end time, area and position. Accessors keep the m prefix in
 * their names, as in getmType and ismHaveRead.
 */
package brabenia.wherami.dataapi.db.table.deprecated;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Column.DataType;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.db.util.Table;

@Deprecated
@Table(name = "message")
public class SocialMessage extends ServerModel<String> implements Serializable {
	private static final long serialVersionUID = -8398923336770859368L;

	/**
	 * These are the four values mType is meant to hold; the constructors and setmType store
	 * whatever int they are given without checking it against them.
	 */
	public static final int TYPE_ADD_FRIEND_RESPONSE_ACCEPT = 1;
	public static final int TYPE_ADD_FRIEND_RESPONSE_REJECT = 2;
	public static final int TYPE_LEAVE_POSITION_BASED_MESSAGE = 3;
	public static final int TYPE_LEAVE_NORMAL_MESSAGE = 4;
	
	@Column(name = "_id",pk=true,type=DataType.TEXT)
	private String id;
	@Column(name = "content",type=DataType.TEXT)
	private String mContent;
	@Column(name = "fromId", type = DataType.TEXT)
	private String mFromId;
	@Column(name = "fromName", type = DataType.TEXT)
	private String mFromName;
	@Column(name = "type", type = DataType.INTEGER)
	private int mType;
	/**
	 * Starts false and no constructor sets it, so only setmHaveRead changes it.
	 */
	@Column(name = "have_read", type = DataType.BOOLEAN)
	private boolean mHaveRead = false;
	/**
	 * These five fields default to -1 and keep it unless the ten-argument constructor or their own
	 * setter supplies a value; the six-argument constructor sets only the start time.
	 */
	@Column(name = "start_time", type = DataType.BIGINT)
	private long mStartTime = -1;
	@Column(name = "end_time", type = DataType.BIGINT)
	private long mEndTime = -1;
	@Column(name = "areaId", type = DataType.INTEGER)
	private int mAreaId = -1;
	@Column(name = "x", type = DataType.FLOAT)
	private float mX = -1;
	@Column(name = "y", type = DataType.FLOAT)
	private float mY = -1;
	
	
	
	public SocialMessage() {
		super();
	}

	/**
	 * For example, new SocialMessage("m1", "hi", "u1", "n1", TYPE_LEAVE_NORMAL_MESSAGE, 1000L)
	 * gives type 4, start 1000, and end, area, x and y all -1.
	 */
	public SocialMessage(String id,String content, String fromId, String fromName, int type,long startTime) {
		super();
		mContent = content;
		mFromId = fromId;
		mFromName = fromName;
		mType = type;
		this.id = id;
		mStartTime = startTime;
	}
	public SocialMessage(String id,String content, String fromId, String fromName, int type,long startTime,long endTime, int areaId, float x, float y) {
		super();
		mContent = content;
		mFromId = fromId;
		mFromName = fromName;
		mType = type;
		this.id = id;
		mStartTime = startTime;
		mEndTime = endTime;
		mAreaId = areaId;
		mX = x;
		mY = y;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public String getmFromId() {
		return mFromId;
	}

	public void setmFromId(String mFromId) {
		this.mFromId = mFromId;
	}

	public String getmFromName() {
		return mFromName;
	}

	public void setmFromName(String mFromName) {
		this.mFromName = mFromName;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public boolean ismHaveRead() {
		return mHaveRead;
	}

	public void setmHaveRead(boolean mHaveRead) {
		this.mHaveRead = mHaveRead;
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

	public int getmAreaId() {
		return mAreaId;
	}

	public void setmAreaId(int mAreaId) {
		this.mAreaId = mAreaId;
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

}
