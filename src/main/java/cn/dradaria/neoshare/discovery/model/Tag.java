/*
 * Extends NeoLabel with a hot tag's subscriber and post totals, a subscribing flag and a list of
 * its posts. parse first lets NeoLabel read its own fields from the response. It then reads the
 * same JSON again for the totals and builds one LabelPost per entry of "posts".
 */
package cn.dradaria.neoshare.discovery.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热门标签数据结构
 * 
 */
public class Tag extends NeoLabel {

    private int totalSubscribe;
    private int totalPost;

    /**
     * Starts empty and is only appended to by parse, so a second parse on the same instance adds
     * the posts again unless setPosts replaces the list first.
     */
    private List<LabelPost> posts = new ArrayList<LabelPost>();
    /**
     * Not read from JSON; only setSubscribing changes it.
     */
    private boolean isSubscribing;

    public Tag() {
        super();
    }

    public Tag(int mId, String mName) {
        super(mId, mName);
    }

    public boolean isSubscribing() {
        return isSubscribing;
    }

    public void setSubscribing(boolean isSubscribing) {
        this.isSubscribing = isSubscribing;
    }

    @Override
    public int getTotalSubscribe() {
        return totalSubscribe;
    }

    @Override
    public void setTotalSubscribe(int totalSubscribe) {
        this.totalSubscribe = totalSubscribe;
    }

    @Override
    public int getTotalPost() {
        return totalPost;
    }

    @Override
    public void setTotalPost(int totalPost) {
        this.totalPost = totalPost;
    }

    public List<LabelPost> getPosts() {
        return posts;
    }

    public void setPosts(List<LabelPost> posts) {
        this.posts = posts;
    }

    /**
     * Keys that are absent leave the totals unchanged. A malformed string or a wrong-typed value
     * raises JSONException, which is printed and swallowed. Posts added before the failure stay in
     * the list.
     */
    @Override
    public void parse(String res) {
        super.parse(res);

        try {
            JSONObject object = new JSONObject(res);
            if (object.has("totalSubscribe")) {
                setTotalSubscribe(object.getInt("totalSubscribe"));
            }

            if (object.has("totalPost")) {
                setTotalPost(object.getInt("totalPost"));
            }

            if (object.has("posts")) {
                JSONArray postsJson = object.getJSONArray("posts");
                int postSizes = postsJson.length();
                for (int i = 0; i < postSizes; i++) {
                    JSONObject postJson = postsJson.getJSONObject(i);
                    LabelPost post = new LabelPost();

                    if (postJson.has("postId")) {
                        post.setPostId(postJson.getString("postId"));
                    }

                    if (postJson.has("coverThumbnailUrl")) {
                        post.setConverThumbnailUrl(postJson.getString("coverThumbnailUrl"));
                    }

                    if (postJson.has("type")) {
                        post.setType(postJson.getInt("type"));
                    }

                    if (postJson.has("videoTime")) {
                        post.setVideoTime(postJson.getInt("videoTime"));
                    }

                    if (postJson.has("videoUrl")) {
                        post.setVideoUrl(postJson.getString("videoUrl"));
                    }

                    // optInt gives 0 for a missing "is_pano", so such posts are not panoramic.
                    // Each entry that parses is added, even when it has none of the keys above.
                    post.setIsPano(postJson.optInt("is_pano") == 1);
                    posts.add(post);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
