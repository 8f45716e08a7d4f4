package cn.dradaria.neoshare.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.neoshare.profile.model.Address;

/**
 * 用户数据结构
 */
public class User implements Parcelable {

	private String userId = "-1";
	private String name;
	private String nickname;
	private String sign;
	private String avatar;
	private String avatarUrl;
	private String sex;
	private String relation;
	private int followers = -1;
	private int fans = -1;
	private int likes = -1;
	private int pictures = -1;
	private int stores = -1;
	private int followCount = -1;
	private boolean following = false;
	private String area = "";
	private String title;
	private String banner;
	private int level;
	private String attentionTime = "";
	private Address address;
	private String cover;
	private boolean specialFollow = false;
	private boolean inBlackList = false;
	private boolean vip = false; // 是否为VIP用户

	private String tag;
	private String source = "0";

	public User() {
	}

	public final String getAvatar() {
		return this.avatar;
	}

	/**
	 * A URL ending in the stock default image path is stored as null, so callers can treat null as
	 * "no avatar of its own".
	 */
	public final void setAvatar(String paramString) {
		if (paramString == null) {
			this.avatar = paramString;
			return;
		}
		if (paramString.endsWith("userimage/defaultimage/image_man.png")) {
			this.avatar = null;
			return;
		}
		this.avatar = paramString;
	}

	public final String getBanner() {
		return this.banner;
	}

	public final void setBanner(String paramString) {
		this.banner = paramString;
	}

	public final Address getAddress() {
		return this.address;
	}

	public final void setAddress(Address paramString) {
		this.address = paramString;
	}

	public final String getCover() {
		return this.cover;
	}

	public final void setCover(String paramString) {
		this.cover = paramString;
	}

	public final int getLevel() {
		return this.level;
	}

	public final void setLevel(int paramInt) {
		this.level = paramInt;
	}

	public final boolean isFollowing() {
		return this.following;
	}

	public final void setFollowing(boolean paramBoolean) {
		this.following = paramBoolean;
	}

	public final String getUserId() {
		return this.userId;
	}

	public final void setUserId(String paramString) {
		this.userId = paramString;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String paramString) {
		this.name = paramString;
	}

	/**
	 * Prefers the nickname when it is non-empty and falls back to name, which may itself be null.
	 */
	public final String getDisplayName() {
		if (!TextUtils.isEmpty(this.nickname))
			return this.nickname;
		return this.name;

	}

	public final void setNickname(String paramString) {
		this.nickname = paramString;
	}

	public final String getNickname() {
		return this.nickname;
	}

	public final String getSign() {
		return this.sign;
	}

	public final void setSign(String paramString) {
		this.sign = paramString;
	}

	public final String getAvatarUrl() {
		return this.avatarUrl;
	}

	public final void setAvatarUrl(String paramString) {
		if (paramString == null) {
			this.avatarUrl = paramString;
			return;
		}
		if (paramString.endsWith("userimage/defaultimage/image_man.png")) {
			this.avatarUrl = null;
			return;
		}
		this.avatarUrl = paramString;

	}

	public final String getSex() {
		return this.sex;
	}

	public final void setSex(String paramString) {
		this.sex = paramString;
	}

	public final String getRelation() {
		return this.relation;
	}

	public final void setRelation(String paramString) {
		this.relation = paramString;
		// A relation of "0" clears the special-follow flag; other values leave it unchanged.
		if ("0".equals(paramString))
			this.specialFollow = false;
	}

	public final int getFollowers() {
		return this.followers;
	}

	public final void setFollowers(int paramInt) {
		this.followers = paramInt;
	}

	public final int getFans() {
		return this.fans;
	}

	public final void setFans(int paramInt) {
		this.fans = paramInt;
	}

	public final int getLikes() {
		return this.likes;
	}

	public final void setLikes(int paramInt) {
		this.likes = paramInt;
	}

	public final int getPictures() {
		return this.pictures;
	}

	public final void setPictures(int paramInt) {
		this.pictures = paramInt;
	}

	public final int getStores() {
		return this.stores;
	}

	public final void setStores(int paramInt) {
		this.stores = paramInt;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setTitle(String paramString) {
		this.title = paramString;
	}

	public final String getAttentionTime() {
		return this.attentionTime;
	}

	public final void setAttentionTime(String paramString) {
		this.attentionTime = paramString;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in User(Parcel) exactly, one field at a time.
	 */
	public void writeToParcel(Parcel paramParcel, int paramInt) {
		paramParcel.writeString(this.userId);
		paramParcel.writeString(this.name);
		paramParcel.writeString(this.nickname);
		paramParcel.writeString(this.sign);
		paramParcel.writeString(this.avatarUrl);
		paramParcel.writeString(this.sex);
		paramParcel.writeString(this.relation);
		paramParcel.writeInt(this.followers);
		paramParcel.writeInt(this.fans);
		paramParcel.writeInt(this.likes);
		paramParcel.writeInt(this.pictures);
		paramParcel.writeInt(this.stores);
		paramParcel.writeString(this.title);
		paramParcel.writeString(this.area);
		paramParcel.writeInt(this.level);
	}

	public String toString() {
		return "User [userid=" + this.userId + ", name=" + this.name
				+ ", nickname=" + this.nickname + ", sign=" + this.sign
				+ ", avatarUrl=" + this.avatarUrl + ", sex=" + this.sex
				+ ", relation=" + this.relation + ", followers="
				+ this.followers + ", fans=" + this.fans + ", likes="
				+ this.likes + ", pictures=" + this.pictures + ", stores="
				+ this.stores + ", following=" + this.following + ", title="
				+ this.title + ", area=" + this.area + ", level=" + this.level
				+ ", attentionTime=" + this.attentionTime
				+ ", specialFollow=" + this.specialFollow
				+ ", inBlackList=" + this.inBlackList + "]";
	}

	/**
	 * Equality uses userId alone. It throws NullPointerException if the other user's userId is
	 * null.
	 */
	public boolean equals(Object paramObject) {
		boolean i;
		if (this == paramObject) {
			i = true;
		} else {
			if (paramObject == null) {
				i = false;
			} else if (!(paramObject instanceof User)) {
				i = false;
		} else if (!((User) paramObject).userId.equals(this.userId)) {
			i = false;
		} else {
			i = true;
		}
	}
	return i;
}

public int hashCode() {
		// Consistent with equals because it hashes userId, but it throws NumberFormatException
		// when the id is not an integer, for example an empty string from optString.
		return Integer.parseInt(this.userId);
}

	public final String getArea() {
		return this.area;
	}

	public final void setArea(String paramString) {
		this.area = paramString;
	}

	/**
	 * True when bit 0 or bit 1 of level is set. For example, level 2 gives true and level 4 gives
	 * false.
	 */
	public final boolean hasSpecialRole() {
		boolean i = false;
		if ((1L & this.level) == 0L) {
			if ((2L & this.level) != 0L)
				i = true;

		} else {
			i = true;
		}
		return i;
	}

	public static List<User> parseUserList(String paramString) {
		ArrayList<User> localArrayList = new ArrayList<User>();
		// Null or empty input gives an empty list, never null.
		if (TextUtils.isEmpty(paramString)) {
			return localArrayList;
		}
		try {
			JSONArray localJSONArray = new JSONArray(paramString);
			for (int i = 0;; i++) {
				if (i >= localJSONArray.length())
					return localArrayList;
				User localUser = new User();
				JSONObject localJSONObject = localJSONArray.getJSONObject(i);
				// optString returns an empty string for a missing id, and optInt returns 0 for a
				// missing level.
				localUser.userId = localJSONObject.optString("id");
				localUser.setAvatarUrl(localJSONObject.optString("avatar"));
				localUser.level = localJSONObject.optInt("level");
				localArrayList.add(localUser);
			}
		} catch (JSONException localJSONException) {
		}
		// malformed input: keep the users parsed so far
		return localArrayList;
	}

	/**
	 * Writes only id, avatar and level, the same fields parseUserList reads back. A null or empty
	 * list gives the empty string, which parseUserList turns back into an empty list.
	 */
	public static String toJsonList(List<User> paramList) {
		String str;
		if ((paramList == null) || (paramList.size() == 0)) {
			str = "";
			return str;
		}
		JSONArray localJSONArray = new JSONArray();
		for (int i = 0; i < paramList.size(); i++) {
			try {
				User localUser = paramList.get(i);
				JSONObject localJSONObject = new JSONObject();
				localJSONObject.put("id", localUser.userId);
				localJSONObject.put("avatar", localUser.avatarUrl);
				localJSONObject.put("level", localUser.level);
				localJSONArray.put(localJSONObject);
			} catch (JSONException localJSONException) {
				localJSONException.printStackTrace();
			}
		}
		str = localJSONArray.toString();
		return str;
	}

	public final void setFollowCount(int paramInt) {
		this.followCount = paramInt;
	}

	public final int getFollowCount() {
		return this.followCount;
	}

	public final String getTag() {
		return this.tag;
	}

	public final void setTag(String paramString) {
		this.tag = paramString;
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator() {

		public final User createFromParcel(Parcel paramParcel) {
			return new User(paramParcel);
		}

		public final User[] newArray(int paramInt) {
			return new User[paramInt];
		}
	};
	/**
	 * Must read the fields in the same order writeToParcel writes them.
	 */
	public User(Parcel paramParcel) {
		userId = paramParcel.readString();
		name = paramParcel.readString();
		nickname = paramParcel.readString();
		sign = paramParcel.readString();
		avatarUrl = paramParcel.readString();
		sex = paramParcel.readString();
		relation = paramParcel.readString();
		followers = paramParcel.readInt();
		fans = paramParcel.readInt();
		likes = paramParcel.readInt();
		pictures = paramParcel.readInt();
		stores = paramParcel.readInt();
		title = paramParcel.readString();
		area = paramParcel.readString();
		level = paramParcel.readInt();
	}

	/**
	 * Relation "1" or "3" counts as mutual. This gives the same result as isMutualFollowing.
	 */
	public final boolean isMutualFollow() {
		boolean i;
		if ("1".equals(this.relation))
			i = true;
		else
			i = "3".equals(this.relation);
			return i;
	}

	public final void setSource(String paramString) {
		this.source = paramString;
	}

	public final boolean isFrom2011() {
		boolean i;
		if("2011".equals(this.source))
			i = true;
		else
			i = false;
		return i;
	}

	public final boolean isFrom2012() {
		boolean i;
		if("2012".equals(this.source))
			i = true;
		else
			i = false;
		return i;
	}

	public final boolean isSpecialFollow() {
		return this.specialFollow;
	}

	public final void setSpecialFollowFlag(boolean paramBoolean) {
		this.specialFollow = paramBoolean;
	}

	public final boolean isInBlackList() {
		return this.inBlackList;
	}

	public final void setInBlackListFlag(boolean paramBoolean) {
		this.inBlackList = paramBoolean;
	}

	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public final boolean isMutualFollowing() {
		boolean i;
		if ("1".equals(this.relation))
			i = true;
		else
			i = "3".equals(this.relation);
		return i;
	}
}
