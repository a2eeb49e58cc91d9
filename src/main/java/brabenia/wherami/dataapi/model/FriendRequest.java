/*
 * Serializable friend request with the sender's id and display name, a message, an optional id, a
 * type code and a time. Both constructors set the type to TYPE_ADD_FRIEND_REQUEST and use the
 * sender id as the name when none is given. setmType can later change the type to the accepted or
 * rejected code. The time stays -1 until setmTime is called.
 */
package brabenia.wherami.dataapi.model;

import java.io.Serializable;

public class FriendRequest implements Serializable
{

	/**
	 * Deserialization requires this value to match the one in the serialized data, so changing it
	 * makes previously stored instances unreadable.
	 */
	private static final long serialVersionUID = -403978324532365610L;
	public final static int TYPE_ADD_FRIEND_REQUEST = 0;
	public final static int TYPE_ADD_FRIEND_REQUEST_ACCEPTED = 5;
	public final static int TYPE_ADD_FRIEND_REQUEST_REJECTED = 6;
	private String mId;
	private int mType;
	private String mFromId;
	private String mFromName;
	private String mMessage;
	private long mTime = -1;
	
	/**
	 * Used before an id exists, so mId stays null until setmId is called.
	 */
	public FriendRequest(String fromId, String fromName, String message) {
		this.mFromId = fromId;
		// For example, new FriendRequest("u1", null, "hi") stores "u1" as the display name.
		if (fromName == null)
		{
			this.mFromName = fromId;
		} else 
		{
			this.mFromName = fromName;
		}
		this.mMessage = message;
		this.mType = TYPE_ADD_FRIEND_REQUEST;
		
	}
	
	public FriendRequest(String id, String fromId, String fromName, String message) {
		this.mId = id;
		this.mFromId = fromId;

		if (fromName == null)
		{
			this.mFromName = fromId;
		} else
		{
			this.mFromName = fromName;
		}
		this.mMessage = message;
		this.mType = TYPE_ADD_FRIEND_REQUEST;
		
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public String getmFromId() {
		return mFromId;
	}

	

	public void setmFromId(String mFromId) {
		this.mFromId = mFromId;
	}

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getmFromName() {
		return mFromName;
	}

	public void setmFromName(String mFromName) {
		this.mFromName = mFromName;
	}

	public String getmMessage() {
		return mMessage;
	}

	public void setmMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public long getmTime() {
		return mTime;
	}

	public void setmTime(long mTime) {
		this.mTime = mTime;
	}
}
