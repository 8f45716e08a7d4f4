/*
 * Holds the author details of a post and fills them from JSON text through parseJson. Each key is
 * copied only when it is present, so an absent key leaves its field at the default. A present key
 * of the wrong type throws JSONException, which is logged; fields set before it are kept and the
 * rest are skipped.
 */
package cn.dradaria.neoshare.discovery.model;

import cn.dradaria.neoshare.LogUtil2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 贴子用户详情
 * 
 */
public class SimpleUser {
	private int id;
	private String nickname;
	private String avatar;
	private String signature;
	private int titleType;
	private String title;
	private int level;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getTitleType() {
		return titleType;
	}

	public void setTitleType(int title_type) {
		this.titleType = title_type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void parseJson(String jsonText) {
		try {
			// Text that is not a JSON object throws here, and then no field is changed.
			JSONObject json = new JSONObject(jsonText);
			if (json.has("id")) {
				setId(json.getInt("id"));
			}
			if (json.has("nickname")) {
				setNickname(json.getString("nickname"));
			}
			if (json.has("avatar")) {
				setAvatar(json.getString("avatar"));
			}
			if (json.has("signature")) {
				setSignature(json.getString("signature"));
			}
			if (json.has("title_type")) {
				setTitleType(json.getInt("title_type"));
			}
			if (json.has("title")) {
				setTitle(json.getString("title"));
			}
			if (json.has("title_type")) {
				// level reads the same "title_type" key as titleType above, so after parsing both
				// fields hold that one value; a "level" key is never read.
				setLevel(json.getInt("title_type"));
			}
		} catch (JSONException e) {
			LogUtil2.logErrorTag("ct",
					"ct-->SimpleUser exception :" + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "SimpleUser{" + "id=" + id + ", nickName='" + nickname + '\''
				+ ", avatar='" + avatar + '\'' + ", signature='" + signature
				+ '\'' + ", title_type=" + titleType + ", title='" + title
				+ '\'' + ", level=" + level + '}';
	}
}
