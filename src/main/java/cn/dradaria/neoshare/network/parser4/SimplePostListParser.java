/*
 * Parses a JSON array of post objects into a list of SimplePost. The per-object mapping is exposed
 * as the static parsePost, which UserDetailParser reuses for a single post. Most fields use opt
 * methods, so missing keys give 0, false or an empty string instead of failing.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.network.contest.ContestListParser;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimplePostListParser extends JsonBaseParser {

	/**
	 * Null until parseData runs, and replaced rather than appended to on each call.
	 */
	private ArrayList<SimplePost> posts;
	
	@Override
	public Object getParsedResult() {
		return getPosts();
	}

	public List<SimplePost> getPosts() {
		return posts;
	}

	@Override
	protected void parseData(String jsonStr) throws JSONException {
		// The body must be a top-level JSON array. Otherwise JSONException leaves parseData before
		// the assignment below, so posts keeps its previous value.
		JSONArray array = new JSONArray(jsonStr);
		posts = new ArrayList<SimplePost>();
		int len = array.length();
		for (int i=0; i<len; i++) {
			// A non-object element throws and aborts the whole list, including the posts already
			// added.
			JSONObject json = array.getJSONObject(i);
			posts.add(parsePost(json));
		}
	}
	/**
	 * Reads one post object. It throws only when is_awarded is true and "award_megagame" is
	 * present but not a JSON object.
	 */
	public static SimplePost parsePost(JSONObject json) throws JSONException{
		SimplePost post = new SimplePost();
		post.setPostId(json.optInt("id"));
        post.setType(json.optInt("type"));
        int isPano = json.optInt("is_pano");
        post.setPanoramic(isPano == 1);
        post.setSourceWidth(json.optInt("video_time"));
        post.setThumbnailUrl(json.optString("video_url"));

        post.setImageWidth(json.optInt("cover_detail_width"));
        post.setImageHeight(json.optInt("cover_detail_height"));
        post.setMediumUrl(json.optString("cover_thumbnail_url"));
        post.setOriginalUrl(json.optString("cover_detail_url"));
        post.setVideoUrl(json.optString("cover_original_url"));

        post.setLargeSizeUrl(json.optString("cover_ft_url"));
        post.setSmallSizeUrl(json.optString("cover_mt_url"));
        post.setThumbUrl(json.optString("cover_lt_url"));
        post.setMediumSizeUrl(json.optString("cover_xt_url"));
        
        post.setOssStatus(json.optInt("pic_deal", 0));
        
        // A missing "photo_count" counts as 1, unlike the other integer fields here, which default
        // to 0.
        post.setReplyCount(json.optInt("photo_count", 1));
        
		post.setShareTotal(json.optInt("isTop"));
		post.setViewTotal(json.optInt("goldToTop"));
		post.setCommentTotal(json.optInt("topNum"));

        // The same flag sets the recommended state and gates the contest. A contest is parsed only
        // when the flag is true and "award_megagame" exists.
        boolean awarded = json.optBoolean("is_awarded",false);
        post.setRecommended(awarded);
        if (awarded && json.has("award_megagame")) {
			JSONObject megagame = json.getJSONObject("award_megagame");
			post.setContest(ContestListParser.parseContest(megagame));
		}
        
        boolean isSubjectAward = json.optBoolean("is_subject_award");
        post.setOssEnabled(isSubjectAward);
		
		post.setCoverUrl(json.optString("text")); 
		String location = json.optString("location");
        // A Location is attached in every case; when all three keys are missing, its name,
        // latitude and longitude are empty strings.
        Location loc = new Location();
        loc.setName(location);
        loc.setLatitude(json.optString("latitude"));
        loc.setLongitude(json.optString("longitude"));
        post.setLocation(loc);
		return post;
	}

}
