/*
 * Turns a JSON object holding a photos array and a total into SimplePost objects. Each photo's
 * fields are copied into a SimplePost, trying alternative key names where either spelling may
 * appear. Awarded photos also get an OfficialContest parsed from their tag. The list is exposed as
 * the public posts field and through getPosts and getParsedResult.
 */
package cn.dradaria.neoshare.service.parser2;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.discovery.model.OfficialContest;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HorizontalWallFeedParser extends JsonBaseParser {
    /**
     * Built once with the parser and never cleared, so calling parseData twice appends the second
     * feed after the first.
     */
    public ArrayList<SimplePost> posts = new ArrayList<SimplePost>();
    /**
     * Stays -1 when the response has no total key or parsing fails before total is read.
     */
    private int total = -1;

    @Override
    public Object getParsedResult() {
        return getPosts();
    }

    @Override
    public void parseData(String data) throws JSONException {
        try {
            NeoLog.info("HorizontalWallFeedParser", data);
            JSONObject rootObj = new JSONObject(data);
            // Without a photos key no posts are added, but total is still read.
            if (rootObj.has("photos")) {
                JSONArray photosObj = rootObj.getJSONArray("photos");
                int len = photosObj.length();
                for (int i = 0; i < len; i++) {
                    SimplePost post = new SimplePost();
                    JSONObject obj = photosObj.getJSONObject(i);
                    if (obj.has("photoid")) {
                        post.setPostId(obj.getInt("photoid"));
                    }
                    if (obj.has("type")) {
                        post.setType(obj.getInt("type"));
                    }

                    // optInt gives 0 for a missing or non-numeric is_pano, so only an explicit 1
                    // marks the post as panoramic.
                    post.setPanoramic((obj.optInt("is_pano") == 1));

                    // The camelCase key wins when both spellings are present. The same first-match
                    // order applies to width, height and the detail URL below.
                    if (obj.has("videoTime")) {
                        post.setSourceWidth(obj.getInt("videoTime"));
                    } else if (obj.has("video_time")) {
                        post.setSourceWidth(obj.getInt("video_time"));
                    }
                    if (obj.has("videoUrl")) {
                        post.setThumbnailUrl(obj.getString("videoUrl"));
                    }
                    if (obj.has("width")) {
                        post.setImageWidth(obj.getInt("width"));
                    } else if (obj.has("cover_original_width")) {
                        post.setImageWidth(obj.getInt("cover_original_width"));
                    }

                    if (obj.has("height")) {
                        post.setImageHeight(obj.getInt("height"));
                    } else if (obj.has("cover_original_height")) {
                        post.setImageHeight(obj.getInt("cover_original_height"));
                    }

                    if (obj.has("firstthumburl")) {
                        post.setMediumUrl(obj.getString("firstthumburl"));
                    }
                    if (obj.has("firstoriginurl")) {
                        post.setVideoUrl(obj.getString("firstoriginurl"));
                    }
                    if (obj.has("detailurl")) {
                        post.setOriginalUrl(obj.getString("detailurl"));
                    } else if (obj.has("firstdetailurl")) {
                        post.setOriginalUrl(obj.getString("firstdetailurl"));
                    }
                    // optBoolean defaults to false, so a photo that lacks isAwarded, or has it set
                    // to false, gets no contest even when it carries a tag.
                    if (obj.optBoolean("isAwarded", false) && obj.has("tag")) {
                        String tagJson = obj.getString("tag").toString();
                        OfficialContest c = new OfficialContest();
                        c.parse(tagJson);
                        post.setOfficialContest(c);
                    }
                    // These four URLs and the pic_deal status are always set, falling back to an
                    // empty string or 0 when the key is absent.
                    post.setLargeSizeUrl(obj.optString("coverFtUrl"));
                    post.setSmallSizeUrl(obj.optString("coverMtUrl"));
                    post.setThumbUrl(obj.optString("coverLtUrl"));
                    post.setMediumSizeUrl(obj.optString("coverXtUrl"));
                    post.setOssStatus(obj.optInt("pic_deal", 0));
                    posts.add(post);
                }
            }
            if (rootObj.has("total")) {
                total = rootObj.getInt("total");
            }

        } catch (JSONException e) {
            // A JSONException stops the loop, for example getInt on a photoid that is not a
            // number. Posts already added stay in the list, the post being built is dropped, and
            // total is not read.
            LogUtil2.logErrorTag("xyz", "xyz-->horizontalWallFeed exception :" + e.toString());
            e.printStackTrace();
        }
    }

    public ArrayList<SimplePost> getPosts() {
        return posts;
    }

}
