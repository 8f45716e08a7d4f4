/*
 * Builds a ProfileContent from a JSON object with up to three optional sections: "favorite" posts,
 * "collection" posts stored as reposts, and "subscribe" labels. Each section's "dataCount" becomes
 * that list's cursor. Its "dataList" is parsed by parsePosts into SimplePost objects or by
 * parseLabels into ILabel objects. A JSONException is logged and ends parsing, keeping whatever
 * sections were filled before it.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.LabelHolder;
import cn.dradaria.neoshare.discovery.model.OfficialContest;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.ProfileContent;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHomeParser extends JsonBaseParser {
	private static final String TAG = ProfileHomeParser.class.getSimpleName();
	
	private ProfileContent profile;

	@Override
	public Object getParsedResult() {
		return getProfile();
	}
	
	public ProfileContent getProfile() {
		return profile;
	}

	@Override
	protected void parseData(String jsonStr) throws JSONException {
		try {
		    JSONObject object = new JSONObject(jsonStr);
		    // Created only after the outer object parses. A body that is not a JSON object
		    // therefore leaves profile null, while a valid object with none of the sections yields
		    // an empty ProfileContent.
		    profile = new ProfileContent();
		    if (object.has("favorite")) {
			    JSONObject favorite = object.getJSONObject("favorite");
		        profile.setPostCursor(favorite.optInt("dataCount"));
			    // getJSONArray throws when a present section lacks "dataList". The cursor set just
			    // above stays, but no posts are added and later sections are skipped.
			    JSONArray array = favorite.getJSONArray("dataList");
		        List<SimplePost> posts = parsePosts(array);
		        profile.addPosts(posts);
		    }

		    if (object.has("collection")) {
			    // Same shape as "favorite", but it fills the repost cursor and the repost list.
			    JSONObject favorite = object.getJSONObject("collection");
		        profile.setRepostCursor(favorite.optInt("dataCount"));
			    JSONArray array = favorite.getJSONArray("dataList");
		        List<SimplePost> posts = parsePosts(array);
		        profile.addReposts(posts);
		    }

		    if (object.has("subscribe")) {
			    JSONObject favorite = object.getJSONObject("subscribe");
		        profile.setLabelCursor(favorite.optInt("dataCount"));
		        JSONArray array = favorite.getJSONArray("dataList");
		        List<ILabel> labels = parseLabels(array);
		        profile.addLabels(labels);
		    }
		    
		} catch (JSONException e) {
			NeoLog.i(TAG, e.toString());
		} 
    }

	private List<ILabel> parseLabels(JSONArray array) throws JSONException {
        List<ILabel> list = new ArrayList<ILabel>();
        int len = array.length();
        for (int i=0; i<len; i++) {
            // Every holder gets the same "hot_tag" argument whatever the element holds, and
            // receives the element as JSON text to parse itself.
            LabelHolder holder = new LabelHolder("hot_tag");
            holder.parseLabel(array.getString(i));
            list.add(holder.getLabel());
        }
        return list;
	}

	
	/**
	 * Maps each "dataList" element to a SimplePost. A non-object element makes getJSONObject
	 * throw, which aborts the whole profile parse.
	 */
	private List<SimplePost> parsePosts(JSONArray array) throws JSONException {
	    List<SimplePost> list = new ArrayList<SimplePost>();
	    int len = array.length();
	    for (int i=0; i<len; i++) {
	        SimplePost post = new SimplePost(); 
	        JSONObject json = array.getJSONObject(i);
	        post.setPostId(json.optInt("id"));
	        post.setType(json.optInt("type"));
            int isPano = json.optInt("is_pano");
            // Only the value 1 marks a post panoramic; 0, any other number or a missing key leave
            // it false.
            post.setPanoramic(isPano == 1);
            post.setSourceWidth(json.optInt("video_time"));
            post.setThumbnailUrl(json.optString("video_url"));
            // These dimensions come from "cover_original_width/height", whereas
            // SimplePostListParser.parsePost reads "cover_detail_width/height".
            post.setImageWidth(json.optInt("cover_original_width"));
            post.setImageHeight(json.optInt("cover_original_height"));
            post.setMediumUrl(json.optString("cover_thumbnail_url"));
            post.setOriginalUrl(json.optString("cover_detail_url"));
            post.setReplyCount(json.optInt("photo_count"));
            
	        // 解析大赛
            boolean isAwarded = json.optBoolean("isAwarded",false);
            // A contest is attached only when "isAwarded" is true and "tag" is present; a tag
            // without the flag is ignored. These keys differ from parsePost's "is_awarded" and
            // "award_megagame".
            if (isAwarded && json.has("tag")) {
                // getString returns the value's text, including the JSON text of an object value,
                // and OfficialContest.parse reads that string.
                String megagame = json.getString("tag").toString();
                OfficialContest contest = new OfficialContest();
                contest.parse(megagame);
                post.setOfficialContest(contest);
            }
	        
            list.add(post);
	    }
	    return list;
	}


}
