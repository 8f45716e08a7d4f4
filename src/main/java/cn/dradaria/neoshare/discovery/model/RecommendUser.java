/*
 * Carries a recommended user's profile and a list of that user's hot posts. parseUser builds it
 * from server JSON, and it moves between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, and CREATOR lets the framework
 * rebuild instances from a Parcel.
 */
package cn.dradaria.neoshare.discovery.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendUser implements Parcelable {

    private String id;
    private String nickname;
    private String avatar;
    private String signature;
    private String relation;
    private String title;
    private int titleType;
    private int isV;
    private int fansCount;
    private List<HotPost> hotPosts;

    /**
     * The opt getters turn missing string fields into "" and missing numbers into 0. hotPosts
     * stays null when hot_posts is absent, not an array, or empty. Otherwise each element goes
     * through HotPost.fromJson, and optJSONObject hands it null for any entry that is not an
     * object.
     */
    public static RecommendUser parseUser(JSONObject jsonObject) {
        RecommendUser recommendUser = new RecommendUser();
        recommendUser.setId(jsonObject.optString("id"));
        recommendUser.setNickname(jsonObject.optString("nickname"));
        recommendUser.setAvatar(jsonObject.optString("avatar"));
        recommendUser.setSignature(jsonObject.optString("signature"));
        recommendUser.setRelation(jsonObject.optString("relation"));
        recommendUser.setTitle(jsonObject.optString("title"));
        recommendUser.setTitleType(jsonObject.optInt("title_type"));
        recommendUser.setIsV(jsonObject.optInt("is_v"));
        recommendUser.setFansCount(jsonObject.optInt("fans_count"));
        JSONArray jsonArray = jsonObject.optJSONArray("hot_posts");
        if (jsonArray != null && jsonArray.length() > 0) {
            List<HotPost> posts = new ArrayList<>();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                HotPost hotPost = HotPost.fromJson(json);
                posts.add(hotPost);
            }
            recommendUser.setHotPosts(posts);
        }
        return recommendUser;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleType() {
        return titleType;
    }

    public void setTitleType(int titleType) {
        this.titleType = titleType;
    }

    public void setIsV(int isV) {
        this.isV = isV;
    }

    public int getFansCount() {
        return fansCount;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public List<HotPost> getHotPosts() {
        return hotPosts;
    }

    public void setHotPosts(List<HotPost> hotPosts) {
        this.hotPosts = hotPosts;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the parcel layout: nine scalar fields, then the hot post list. The Parcel
     * constructor reads them back in exactly this sequence, so adding a field means changing both
     * methods together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.nickname);
        dest.writeString(this.avatar);
        dest.writeString(this.signature);
        dest.writeString(this.relation);
        dest.writeString(this.title);
        dest.writeInt(this.titleType);
        dest.writeInt(this.isV);
        dest.writeInt(this.fansCount);
        dest.writeList(this.hotPosts);
    }

    public RecommendUser() {
    }

    /**
     * Reads in writeToParcel's order; reading one field out of place shifts every later field.
     */
    protected RecommendUser(Parcel in) {
        this.id = in.readString();
        this.nickname = in.readString();
        this.avatar = in.readString();
        this.signature = in.readString();
        this.relation = in.readString();
        this.title = in.readString();
        this.titleType = in.readInt();
        this.isV = in.readInt();
        this.fansCount = in.readInt();
        // A list is always allocated here, so a null hotPosts written by writeToParcel comes back
        // as an empty list, not null.
        this.hotPosts = new ArrayList<HotPost>();
        // The HotPost class loader is used for reading the HotPost items.
        in.readList(this.hotPosts, HotPost.class.getClassLoader());
    }

    /**
     * Parcelable requires this CREATOR; newArray only allocates a typed array of nulls.
     */
    public static final Parcelable.Creator<RecommendUser> CREATOR = new Parcelable.Creator<RecommendUser>() {
        @Override
        public RecommendUser createFromParcel(Parcel source) {
            return new RecommendUser(source);
        }

        @Override
        public RecommendUser[] newArray(int size) {
            return new RecommendUser[size];
        }
    };
}
