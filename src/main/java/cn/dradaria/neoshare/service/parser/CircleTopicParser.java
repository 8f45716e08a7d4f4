/*
 * Builds one CircleTopic from a topic JSON object: type, id, name, intro, cover, counts and flags.
 * It then adds an optional creator from user and an optional list of Feed objects from posts.
 * parseData replaces the topic field on every call, and getTopic and getParsedResult return it.
 * CircleTopicIdListParser also drives this class, once per array element.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.model.CircleUser;
import cn.dradaria.neoshare.feed.model.Feed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleTopicParser extends JsonBaseParser {

    private CircleTopic topic;

    @Override
    public Object getParsedResult() {

        return getTopic();
    }

    public CircleTopic getTopic() {
        return topic;
    }

    @Override
    public void parseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        topic = new CircleTopic();
        // A missing subject_type falls back to the normal type's native int, so the type is always
        // set.
        topic.setTypeFromInt(json.optInt("subject_type",
                CircleTopic.CircleTopicType.normal.nativeInt));
        if (json.has("id")) {
            topic.setTopicId(json.getString("id"));
        }
        if (json.has("name")) {
            topic.setName(json.getString("name"));
        }
        if (json.has("intro")) {
            topic.setDescription(json.getString("intro"));
        }
        if (json.has("cover")) {
            topic.setCover(json.getString("cover"));
        }
        if (json.has("update_time")) {
            topic.setUpdateTime(json.getLong("update_time"));
        }
        if (json.has("post_count")) {
            topic.setTotalFeedCount(json.getInt("post_count"));
        }

        if (json.has("circle_name")) {
            topic.setMasterCircleName(json.optString("circle_name"));
        }
        if (json.has("is_top")) {
            topic.setTop(json.getInt("is_top"));
        }

        // role is required. Unlike the fields above it is read without a has check, so a missing
        // or non-numeric role throws JSONException and leaves a partly filled topic in the field.
        topic.setPriority(json.getInt("role"));
        if (json.has("user")) {
            CircleUser u = new CircleUser();
            // Reading user through getString and parsing it again accepts both a nested object and
            // a JSON-encoded string.
            JSONObject ju = new JSONObject((json.getString("user")));

            if (ju.has("role")) {
                u.setRole(ju.getInt("role"));
            }
            if (ju.has("join_time")) {
                u.setJoinTime(ju.getLong("join_time"));
            }

            if (ju.has("id")) {
                u.setUserId(ju.getString("id"));
            }
            if (ju.has("avatar")) {
                u.setAvatarUrl(ju.getString("avatar"));
            }
            // Only level is read here; title_type is not consulted.
            if (ju.has("level")) {
                u.setLevel(ju.getInt("level"));
            }
            if (ju.has("relation")) {
                u.setRelation(ju.getString("relation"));
            }
            if (ju.has("nickname")) {
                u.setNickname(ju.getString("nickname"));
            }
            topic.setTopicCreator(u);
        }

        if (json.has("posts")) {
            JSONArray feeds = json.getJSONArray("posts");

            final int len = feeds.length();
            // An empty posts array leaves the topic's feeds unset instead of setting an empty
            // list.
            if (len > 0) {
                ArrayList<Feed> results = new ArrayList<Feed>();
                for (int i = 0; i < len; i++) {
                    Feed feed = new Feed();
                    JSONObject j = feeds.getJSONObject(i);
                    if (j.has("post_id")) {
                        feed.setPostId(j.getString("post_id"));
                    }
                    if (j.has("type")) {
                        feed.setFeedType(j.getInt("type"));
                    }
                    if (j.has("post_cover")) {
                        // The single post_cover URL serves as both the thumbnail and the original.
                        feed.getCover().setThumbUrl(j.getString("post_cover"));
                        feed.getCover().setOriginUrl(j.getString("post_cover"));
                    }

                    if (j.has("video_time")) {
                        feed.setVideoTime(j.getInt("video_time"));
                    }
                    if (j.has("video_url")) {
                        feed.setVideoUrl(j.getString("video_url"));
                    }

                    // An is_pano of 1 means panorama; a missing key reads as 0 and gives false.
                    feed.setPano((j.optInt("is_pano") == 1 ? true : false));
                    results.add(feed);
                }
                topic.setFeeds(results);
            }
        }

    }
}
