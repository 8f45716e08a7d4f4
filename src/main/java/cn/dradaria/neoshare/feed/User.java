/*
 * Holds a user's profile, counts and relation, with setters that normalise a few values. It writes
 * a subset of its fields to a Parcel and reads them back in the same order. It converts lists of
 * users to and from JSON text holding only id, avatar and level. Equality and hashing depend only
 * on userId.
 */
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

	/**
	 * Starts as "-1". equals compares this field, and hashCode parses it.
	 */
	private String userId = "-1";
	private String name;
	private String nickname;
	private String sign;
	private String avatar;
	private String avatarUrl;
	private String sex;
	private String relation;
	/**
	 * These counts start at -1, not 0, and keep their values through a Parcel round trip.
	 */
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
	/**
	 * Starts as "0", so isFrom2011 and isFrom2012 return false until setSource is called.
	 */
	private String source = "0";

	public User() {
	}

	public final String getAvatar() {
		return this.avatar;
	}

	/**
	 * A null value is stored as is. A URL ending in the default man image path is stored as null,
	 * so the default picture counts as no avatar. setAvatarUrl applies the same rule.
	 */
	public final void setAvatar(String avatar) {
		if (avatar == null) {
			this.avatar = avatar;
			return;
		}
		if (avatar.endsWith("userimage/defaultimage/image_man.png")) {
			this.avatar = null;
			return;
		}
		this.avatar = avatar;
	}

	public final String getBanner() {
		return this.banner;
	}

	public final void setBanner(String banner) {
		this.banner = banner;
	}

	public final Address getAddress() {
		return this.address;
	}

	public final void setAddress(Address address) {
		this.address = address;
	}

	public final String getCover() {
		return this.cover;
	}

	public final void setCover(String cover) {
		this.cover = cover;
	}

	public final int getLevel() {
		return this.level;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final boolean isFollowing() {
		return this.following;
	}

	public final void setFollowing(boolean following) {
		this.following = following;
	}

	public final String getUserId() {
		return this.userId;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the nickname when it is non-empty, otherwise name, which may itself be null.
	 */
	public final String getDisplayName() {
		if (!TextUtils.isEmpty(this.nickname))
			return this.nickname;
		return this.name;

	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public final String getNickname() {
		return this.nickname;
	}

	public final String getSign() {
		return this.sign;
	}

	public final void setSign(String sign) {
		this.sign = sign;
	}

	public final String getAvatarUrl() {
		return this.avatarUrl;
	}

	public final void setAvatarUrl(String avatarUrl) {
		if (avatarUrl == null) {
			this.avatarUrl = avatarUrl;
			return;
		}
		if (avatarUrl.endsWith("userimage/defaultimage/image_man.png")) {
			this.avatarUrl = null;
			return;
		}
		this.avatarUrl = avatarUrl;

	}

	public final String getSex() {
		return this.sex;
	}

	public final void setSex(String sex) {
		this.sex = sex;
	}

	public final String getRelation() {
		return this.relation;
	}

	/**
	 * Setting relation "0" also clears specialFollow. Other values leave that flag unchanged.
	 */
	public final void setRelation(String relation) {
		this.relation = relation;
		if ("0".equals(relation))
			this.specialFollow = false;
	}

	public final int getFollowers() {
		return this.followers;
	}

	public final void setFollowers(int followers) {
		this.followers = followers;
	}

	public final int getFans() {
		return this.fans;
	}

	public final void setFans(int fans) {
		this.fans = fans;
	}

	public final int getLikes() {
		return this.likes;
	}

	public final void setLikes(int likes) {
		this.likes = likes;
	}

	public final int getPictures() {
		return this.pictures;
	}

	public final void setPictures(int pictures) {
		this.pictures = pictures;
	}

	public final int getStores() {
		return this.stores;
	}

	public final void setStores(int stores) {
		this.stores = stores;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getAttentionTime() {
		return this.attentionTime;
	}

	public final void setAttentionTime(String attentionTime) {
		this.attentionTime = attentionTime;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor exactly. Fields not written, such as
	 * avatar, following, vip, tag and source, come back with their initial values.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.userId);
		dest.writeString(this.name);
		dest.writeString(this.nickname);
		dest.writeString(this.sign);
		dest.writeString(this.avatarUrl);
		dest.writeString(this.sex);
		dest.writeString(this.relation);
		dest.writeInt(this.followers);
		dest.writeInt(this.fans);
		dest.writeInt(this.likes);
		dest.writeInt(this.pictures);
		dest.writeInt(this.stores);
		dest.writeString(this.title);
		dest.writeString(this.area);
		dest.writeInt(this.level);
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
	 * Two users are equal when their userId strings are equal; no other field is compared.
	 */
	public boolean equals(Object obj) {
		boolean equal;
		if (this == obj) {
			equal = true;
		} else {
			if (obj == null) {
				equal = false;
			} else if (!(obj instanceof User)) {
				equal = false;
		} else if (!((User) obj).userId.equals(this.userId)) {
			equal = false;
		} else {
			equal = true;
		}
	}
	return equal;
}

/**
 * Hashes the numeric value of userId, for example "123" gives 123 and the default "-1" gives -1.
 * Equal ids give equal hashes, which keeps this consistent with equals.
 */
public int hashCode() {
		return Integer.parseInt(this.userId);
}

	public final String getArea() {
		return this.area;
	}

	public final void setArea(String area) {
		this.area = area;
	}

	/**
	 * True when bit 0 or bit 1 of level is set. Examples: level 1, 2 or 3 gives true; level 4
	 * gives false.
	 */
	public final boolean hasSpecialRole() {
		boolean specialRole = false;
		if ((1L & this.level) == 0L) {
			if ((2L & this.level) != 0L)
				specialRole = true;

		} else {
			specialRole = true;
		}
		return specialRole;
	}

	/**
	 * Null or empty text gives an empty list. Each array element yields a user with id, avatar and
	 * level, the same keys toJsonList writes.
	 */
	public static List<User> parseUserList(String json) {
		ArrayList<User> users = new ArrayList<User>();
		if (TextUtils.isEmpty(json)) {
			return users;
		}
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0;; i++) {
				if (i >= jsonArray.length())
					return users;
				User user = new User();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// optString gives "" when "id" is absent, and optInt below gives 0 for a missing
				// level. The avatar goes through setAvatarUrl, so the default image becomes null.
				user.userId = jsonObject.optString("id");
				user.setAvatarUrl(jsonObject.optString("avatar"));
				user.level = jsonObject.optInt("level");
				users.add(user);
			}
		} catch (JSONException e) {
		}
		// malformed input: keep the users parsed so far
		return users;
	}

	/**
	 * A null or empty list gives "" rather than "[]". A user whose entry throws JSONException is
	 * skipped, and the rest are still written.
	 */
	public static String toJsonList(List<User> users) {
		String json;
		if ((users == null) || (users.size() == 0)) {
			json = "";
			return json;
		}
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < users.size(); i++) {
			try {
				User user = users.get(i);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", user.userId);
				jsonObject.put("avatar", user.avatarUrl);
				jsonObject.put("level", user.level);
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		json = jsonArray.toString();
		return json;
	}

	public final void setFollowCount(int followCount) {
		this.followCount = followCount;
	}

	public final int getFollowCount() {
		return this.followCount;
	}

	public final String getTag() {
		return this.tag;
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Rebuilds users through the Parcel constructor, so it depends on the order that writeToParcel
	 * uses.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator() {

		public final User createFromParcel(Parcel in) {
			return new User(in);
		}

		public final User[] newArray(int size) {
			return new User[size];
		}
	};
	/**
	 * Reads the fifteen values in the order writeToParcel wrote them. The field initializers have
	 * already run, so fields not read keep those defaults.
	 */
	public User(Parcel in) {
		userId = in.readString();
		name = in.readString();
		nickname = in.readString();
		sign = in.readString();
		avatarUrl = in.readString();
		sex = in.readString();
		relation = in.readString();
		followers = in.readInt();
		fans = in.readInt();
		likes = in.readInt();
		pictures = in.readInt();
		stores = in.readInt();
		title = in.readString();
		area = in.readString();
		level = in.readInt();
	}

	/**
	 * Relation "1" or "3" counts as mutual, and any other value, including null, does not.
	 * isMutualFollowing applies the same rule.
	 */
	public final boolean isMutualFollow() {
		boolean mutual;
		if ("1".equals(this.relation))
			mutual = true;
		else
			mutual = "3".equals(this.relation);
			return mutual;
	}

	public final void setSource(String source) {
		this.source = source;
	}

	public final boolean isFrom2011() {
		boolean from2011;
		if("2011".equals(this.source))
			from2011 = true;
		else
			from2011 = false;
		return from2011;
	}

	public final boolean isFrom2012() {
		boolean from2012;
		if("2012".equals(this.source))
			from2012 = true;
		else
			from2012 = false;
		return from2012;
	}

	public final boolean isSpecialFollow() {
		return this.specialFollow;
	}

	public final void setSpecialFollowFlag(boolean specialFollow) {
		this.specialFollow = specialFollow;
	}

	public final boolean isInBlackList() {
		return this.inBlackList;
	}

	public final void setInBlackListFlag(boolean inBlackList) {
		this.inBlackList = inBlackList;
	}

	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public final boolean isMutualFollowing() {
		boolean mutual;
		if ("1".equals(this.relation))
			mutual = true;
		else
			mutual = "3".equals(this.relation);
		return mutual;
	}
}
