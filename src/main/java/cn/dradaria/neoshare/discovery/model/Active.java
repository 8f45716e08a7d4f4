/*
 * Holds an activity label's counters and its sample posts, filled from a JSON object string. parse
 * lets the NeoLabel parent read its own fields from the same string first, then reads the three
 * totals and walks the posts array, building one LabelPost per entry. A key that is absent leaves
 * the current value in place. A JSONException stops parsing at that point after printing the stack
 * trace, and everything set before it is kept.
 */
package cn.dradaria.neoshare.discovery.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.neoshare.LogUtil2;

public class Active extends NeoLabel {

    private int totalSubscribe;
    private int totalPost;
    private int totalActor;

    /**
     * Starts as an empty list so parse can append without a null check; setPosts may replace it
     * with any list, including null.
     */
    private List<LabelPost> posts = new ArrayList<LabelPost>();

    public Active() {
        super();
    }

    public Active(int id, String name) {
        super(id, name);
    }

    public int getTotalActor() {
        return totalActor;
    }

    public void setTotalActor(int totalActor) {
        this.totalActor = totalActor;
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
     * Posts are appended to the current list rather than replacing it, so parsing twice on the
     * same object keeps the entries from both runs.
     */
    public void parse(String json) {
        super.parse(json);
        try {
            JSONObject jsonObj = new JSONObject(json);

            if (jsonObj.has("totalSubscribe")) {
                this.setTotalSubscribe(jsonObj.getInt("totalSubscribe"));
                LogUtil2.logErrorTag("llxie", "subscrbie " + jsonObj.getInt("totalSubscribe"));
            }

            if (jsonObj.has("totalPost")) {
                this.setTotalPost(jsonObj.getInt("totalPost"));
                LogUtil2.logErrorTag("llxie", "totalPost " + jsonObj.getInt("totalPost"));
            }

            if (jsonObj.has("totalActor")) {
                this.setTotalActor(jsonObj.getInt("totalActor"));
                LogUtil2.logErrorTag("llxie", "totalActor " + jsonObj.getInt("totalActor"));
            }

            if (jsonObj.has("posts")) {

                JSONArray individuals = jsonObj.getJSONArray("posts");

                int count = individuals.length();

                // Each array element must be a JSON object; a non-object element throws
                // JSONException, which ends the loop, so later posts are not added.
                for (int i = 0; i < count; i++) {

                    JSONObject object = individuals.getJSONObject(i);

                    LabelPost post = new LabelPost();

                    // Every post field is optional; a missing key leaves that LabelPost field at
                    // its default value.
                    if (object.has("postId")) {
                        post.setPostId(object.getString("postId"));
                        LogUtil2.logErrorTag("llxie", "postId " + object.getString("postId"));
                    }

                    if (object.has("coverThumbnailUrl")) {
                        post.setConverThumbnailUrl(object.getString("coverThumbnailUrl"));
                        LogUtil2.logErrorTag("llxie", "coverThumbnailUrl " + object.getString("coverThumbnailUrl"));
                    }

                    if (object.has("type")) {
                        post.setType(object.getInt("type"));
                    }

                    if (object.has("videoTime")) {
                        post.setVideoTime(object.getInt("videoTime"));
                    }

                    if (object.has("videoUrl")) {
                        post.setVideoUrl(object.getString("videoUrl"));
                    }

                    posts.add(post);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
