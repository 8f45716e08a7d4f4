/*
 * One comment on album content, parsed from JSON: its id, content with emoji decoded, creation
 * time, author, mentioned users and an optional photo. It also has a send state that starts at
 * IDLE and changes only through setState. The URL getters read from the photo and return null when
 * there is none.
 */
package cn.dradaria.neoshare.album.model;

import android.text.TextUtils;

import cn.dradaria.neoshare.discovery.model.SimpleUser;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.utils.EmojiUtils;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class NeoAlbumComment {

    public enum State {
        IDLE, // 待发送
        SENDING, // 回复中
        FAILED, // 回复失败
        DONE // 已回复过
    }

    private int id;
    private String content;
    private long createTime;
    private String requestId;
    private String replyId;
    /**
     * Filled in place by parseJson, which needs it non-null whenever "user" is present.
     */
    private SimpleUser user = new SimpleUser();
    /**
     * Stays null until atinfos is parsed or setAtUsers is called.
     */
    private List<AtUser> mAtUsers;
    private Photo photo;
    private State state = State.IDLE;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public void setUser(SimpleUser user) {
        this.user = user;
    }

    public SimpleUser getUser() {
        return user;
    }

    public List<AtUser> getAtUsers() {
        return mAtUsers;
    }

    public void setAtUsers(List<AtUser> list) {
        mAtUsers = list;
    }

    /**
     * Only keys that are present change fields, so reparsing a partial object keeps earlier
     * values. atinfos builds a fresh list that replaces any previous one, with a missing userId or
     * nickName read as an empty string.
     */
    public void parseJson(JSONObject jsonObj) throws JSONException {
        if (jsonObj.has("id")) {
            setId(jsonObj.getInt("id"));
        }
        if (jsonObj.has("content")) {
            setContent(EmojiUtils.decodeEmoji(jsonObj.getString("content")));
        }
        if (jsonObj.has("create_time")) {
            setCreateTime(jsonObj.getLong("create_time"));
        }
        if (jsonObj.has("user")) {
            user.parseJson(JSONObjectInstrumentation.toString(jsonObj.getJSONObject("user")));
        }
        if (jsonObj.has("atinfos")) {
            final JSONArray array = jsonObj.getJSONArray("atinfos");
            final ArrayList<AtUser> atUsers = new ArrayList<AtUser>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                final AtUser user = new AtUser(object.optString("userId"), object.optString("nickName"));
                atUsers.add(user);
            }
            setAtUsers(atUsers);
        }
        // A photo is made only when both URL keys exist; with just one of them, the existing photo
        // stays as it was.
        if (jsonObj.has("thumb_urls") && jsonObj.has("origin_urls")) {
            Photo photo = new Photo();
            photo.setThumbUrl(jsonObj.getString("thumb_urls"));
            photo.setOriginUrl(jsonObj.getString("origin_urls"));
            setPhoto(photo);
        }
    }
    
	public Photo getPhoto() {
		return photo;
	}

	/**
	 * Prefers the photo's thumb path when it is non-empty. Otherwise it uses the compressed local
	 * path if getCompress() is true, or else the photo's URL, and returns null when there is no
	 * photo.
	 */
	public String getImageUrl() {
        return photo != null && !TextUtils.isEmpty(photo.getThumbPath()) ? photo.getThumbPath() :
                photo != null ? (photo.getCompress()?photo.getCompressLocalPath():photo.getUrl()) : null;
    }

    /**
     * Returns the photo's origin path when it is non-empty, otherwise null, including when there
     * is no photo.
     */
    public String getThumbnailUrl() {
        return photo != null && !TextUtils.isEmpty(photo.getOriginPath()) ? photo.getOriginPath() : null;
    }

    public String getOriginUrl() {
        return photo != null ? photo.getUrl() : null;
    }

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	/**
	 * Lists every field, with the user and the at-user list in their own toString form.
	 */
	@Override
	public String toString() {
		return "NeoAlbumComment{state=" + state + ", id=" + id + ", content='" + content + "', createTime=" + createTime
				+ ", requestId='" + requestId + "', replyId='" + replyId + "', user=" + user + ", mAtUsers=" + mAtUsers
				+ ", photo=" + photo + "}";
	}
    
}
