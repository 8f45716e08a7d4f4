/*
 * Turns a JSON object of award records into a list of AwardPost entries, each of which may carry a
 * Feed built from its nested post_detail object. fromJson is the only entry point. It reads
 * through org.json's opt accessors, so a missing key gives 0, 0L or an empty string instead of
 * throwing.
 */
package cn.dradaria.neoshare.profile.model;

import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动获奖信息Data
 */
public class AwardPostList {

    /**
     * Read from "total" as sent and kept apart from the parsed entries, so it need not equal
     * awardPosts.size().
     */
    public int total;//总条数
    public List<AwardPost> awardPosts;

    /**
     * The argument must be non-null. When award_posts is missing or empty, awardPosts stays null
     * rather than becoming an empty list, so readers must check for null.
     */
    public static AwardPostList fromJson(JSONObject json) {

        AwardPostList awardPostList = new AwardPostList();
        awardPostList.total = json.optInt("total");
        JSONArray post_list = json.optJSONArray("award_posts");
        if (post_list != null && post_list.length() != 0) {
            awardPostList.awardPosts = new ArrayList<AwardPost>();
            for (int i = 0; i < post_list.length(); i++) {
                JSONObject item = post_list.optJSONObject(i);
                if (item == null) {
                    // A non-object entry ends the loop here: entries before it are kept and
                    // entries after it are not read.
                    break;
                }
                AwardPost awardPost = new AwardPost();
                awardPost.awardType = item.optInt("award_type");
                awardPost.activityId = item.optInt("activity_id");
                awardPost.activityName = item.optString("activity_name");
                awardPost.awardName = item.optString("award_name");
                awardPost.activityName = item.optString("activity_name");
                awardPost.awardPostTime = item.optLong("award_post_time");

                JSONObject post_detail = item.optJSONObject("post_detail");
                if (post_detail != null) {

                    Feed feed = new Feed();
                    // The numeric id is stored as a string, so a missing id becomes "0".
                    feed.setId(String.valueOf(post_detail.optInt("id")));
                    feed.setPhotoCount(post_detail.optInt("photo_count"));
                    // Only an is_pano value of exactly 1 counts as panoramic; 0, 2 or a missing
                    // key all give false.
                    feed.setPanoramic(post_detail.optInt("is_pano") == 1);
                    feed.setMediaType(post_detail.optInt("type"));
                    feed.setVideoTime(post_detail.optInt("video_time"));
                    feed.setCoverWidth(post_detail.optInt("cover_detail_width"));
                    feed.setCoverHeight(post_detail.optInt("cover_detail_height"));

                    // Only the cover's detail URL is filled in; the cover's width and height go
                    // onto the feed itself above.
                    Photo cover = new Photo();
                    cover.setDetailUrl(post_detail.optString("cover_detail_url"));
                    feed.setCover(cover);

                    awardPost.postDetail = feed;
                }

                awardPostList.awardPosts.add(awardPost);
            }
        }

        return awardPostList;
    }

    public static class AwardPost {

        public int awardType;
        public int activityId;
        public String activityName; //活动名称
        public String awardName; //奖品名称
        public long awardPostTime; //获奖时间
        /**
         * Null when the entry had no post_detail object.
         */
        public Feed postDetail; //帖子详情
    }
}
