/*
 * A deprecated person record stored in the "user" table under a text id, with a name and four
 * boolean flags, each mapped to a column. Two more fields, a selection flag and an avatar URL,
 * have no column, so they exist only on the object and in its Java-serialized form. The
 * six-argument constructor sets every column field. The no-argument one leaves the flags false and
 * the strings null.
 */
package brabenia.wherami.dataapi.db.table.deprecated;

import java.io.Serializable;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Column.DataType;
import brabenia.wherami.dataapi.db.util.ServerModel;
import brabenia.wherami.dataapi.db.util.Table;

@Deprecated
@Table(name = "user")
public class User extends ServerModel<String> implements Serializable {

	private static final long serialVersionUID = -5153299778455039032L;

	@Column(name = "user_id",pk=true,type=DataType.TEXT)
	private String id;
	@Column(name = "user_name",type=DataType.TEXT)
	private String mName;
	@Column(name = "is_friend",type=DataType.BOOLEAN)
	private boolean mIsFriend;
	@Column(name = "can_see",type=DataType.BOOLEAN)
	private boolean mCanSee;
	@Column(name = "can_saw_me",type=DataType.BOOLEAN)
	private boolean mCanSawMe;
	@Column(name = "is_app_user",type=DataType.BOOLEAN)
	private boolean mIsAppUser;
	
	/**
	 * Not in the table: these start false and null, neither constructor sets them, and only
	 * setmSelected and setmAvatarUrl change them.
	 */
	private boolean mSelected = false;
	private String mAvatarUrl = null;

	
	@Override
	public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	public boolean ismIsFriend() {
		return mIsFriend;
	}
	public void setmIsFriend(boolean mIsFriend) {
		this.mIsFriend = mIsFriend;
	}
	public boolean ismCanSee() {
		return mCanSee;
	}
	public void setmCanSee(boolean mCanSee) {
		this.mCanSee = mCanSee;
	}
	public boolean ismCanSawMe() {
		return mCanSawMe;
	}
	public void setmCanSawMe(boolean mCanSawMe) {
		this.mCanSawMe = mCanSawMe;
	}
	public boolean ismIsAppUser() {
		return mIsAppUser;
	}
	public void setmIsAppUser(boolean mIsAppUser) {
		this.mIsAppUser = mIsAppUser;
	}
	public User() {
		super();
	}
	/**
	 * Arguments follow the column order above: id, name, isFriend, canSee, canSawMe, isAppUser.
	 * Swapping two of the boolean arguments still compiles, so order matters at each call.
	 */
	public User(String id, String name, boolean isFriend, boolean canSee,
			boolean canSawMe, boolean isAppUser) {
		super();
		this.id = id;
		this.mName = name;
		this.mIsFriend = isFriend;
		this.mCanSee = canSee;
		this.mCanSawMe = canSawMe;
		this.mIsAppUser = isAppUser;
	}
	public boolean ismSelected() {
		return mSelected;
	}
	public void setmSelected(boolean mSelected) {
		this.mSelected = mSelected;
	}
	public void setmAvatarUrl(String mAvatarUrl) {
		this.mAvatarUrl = mAvatarUrl;
	}
	public String getmAvatarUrl() {
		return mAvatarUrl;
	}
}
