/*
 * Album item of type 4 for a subject: parseBody reads its id, name, cover and a list of preview
 * posts, then builds a CircleTopic carrying the id, name and cover. getTopic builds one lazily if
 * no parse has happened.
 */
package cn.dradaria.neoshare.album.model;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.discovery.model.LabelPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAlbumSubject extends ItemAlbumBase {

    private int subjectId;
    private String subjectName;
    private String subjectCover;
    /**
     * Never replaced; getPosts hands out this same list.
     */
    private List<LabelPost> posts = new ArrayList<LabelPost>();
    private CircleTopic topic;

    public ItemAlbumSubject() {
        super(4);
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectCover() {
        return subjectCover;
    }

    public void setSubjectCover(String subjectCover) {
        this.subjectCover = subjectCover;
    }

    public List<LabelPost> getPosts() {
        return posts;
    }

    @Override
    protected void parseBody(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        if (jsonObject.has("subject_id")) {
            setSubjectId(jsonObject.getInt("subject_id"));
        }

        if (jsonObject.has("subject_name")) {
            setSubjectName(jsonObject.getString("subject_name"));
        }

        if (jsonObject.has("subject_cover")) {
            setSubjectCover(jsonObject.getString("subject_cover"));
        }
        // Clearing before reading means a response without "posts" leaves the list empty rather
        // than stale.
        posts.clear();
        if (jsonObject.has("posts")) {
            JSONArray array = jsonObject.getJSONArray("posts");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    // Each post gets its id as a string and its thumbnail only when present.
                    // Missing post_type and video_time become 0, a missing video_url becomes an
                    // empty string, and is_pano counts as true only when it equals 1.
                    LabelPost post = new LabelPost();
                    JSONObject object = array.getJSONObject(i);
                    if (object.has("id")) {
                        post.setPostId(object.getInt("id") + "");
                    }
                    if (object.has("cover_thumbnail")) {
                        post.setConverThumbnailUrl(object.getString("cover_thumbnail"));
                    }
                    post.setType(object.optInt("post_type"));
                    post.setIsPano(object.optInt("is_pano") == 1);
                    post.setVideoTime(object.optInt("video_time"));
                    post.setVideoUrl(object.optString("video_url"));
                    posts.add(post);
                }
            }
        }
        buildTopic();
    }
    
    /**
     * Always makes a new topic from the current fields; the subject id is stored as text, e.g. 42
     * becomes "42".
     */
    private void buildTopic() {
        topic = new CircleTopic();
        topic.setTopicId(getSubjectId() + "");
        topic.setName(getSubjectName());
        topic.setCover(getSubjectCover());
    }

    /**
     * Returns the topic from the last parse; setters called after it was built do not update it.
     */
    public CircleTopic getTopic() {
        if (topic == null) {
            buildTopic();
        }
        return topic;
    }
}
