/*
 * Album item of type 1 for a single post: parseBody reads the post fields, the author and several
 * cover URLs, then builds a Feed from them so other code can treat the post as a feed entry. Cover
 * URLs resolve through a fallback chain of Mt, Lt, Xt, Ft and finally coverDetail, each step used
 * only when the previous URL is empty. The Feed is a snapshot built at the end of each parse, or
 * on the first getFeed if the item was never parsed.
 */
package cn.dradaria.neoshare.album.model;

import android.text.TextUtils;

import cn.dradaria.neoshare.discovery.model.SimpleUser;
import cn.dradaria.neoshare.feed.model.Feed;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class ItemAlbumPost extends ItemAlbumBase {

    private boolean isPano;
    private int postId;
    private int postType;
    private int videoTime;
    private String videoUrl;
    private int subgraphCount;
    private int favoriteCount;
    private boolean favorite;
    private String coverDetail;
    private int coverWidth;
    private int coverHeight;
    /**
     * Created with the item and filled in place from the "user" key; never replaced.
     */
    private SimpleUser user = new SimpleUser();
    private int picDeal = 0;
    /**
     * Size-specific cover URLs; a null or empty one falls through to the next step of the resolve
     * chain.
     */
    private String coverMtUrl, coverLtUrl, coverXtUrl, coverFtUrl;



    public ItemAlbumPost() {
        super(1);
    }


    public boolean isPano() {
        return isPano;
    }

    public void setPano(boolean pano) {
        isPano = pano;
    }

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public int getPostType() {
        return postType;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    public int getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(int videoTime) {
        this.videoTime = videoTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getSubgraphCount() {
        return subgraphCount;
    }

    public void setSubgraphCount(int subgraphCount) {
        this.subgraphCount = subgraphCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getCoverDetail() {
        return coverDetail;
    }

    public void setCoverDetail(String coverDetail) {
        this.coverDetail = coverDetail;
    }

    public int getCoverWidth() {
        return coverWidth;
    }

    public void setCoverWidth(int coverWidth) {
        this.coverWidth = coverWidth;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    public void setCoverHeight(int coverHeight) {
        this.coverHeight = coverHeight;
    }

    public SimpleUser getUser() {
        return user;
    }
    
    /**
     * Ft falls back straight to coverDetail, which ends the chain.
     */
    public String resolveFtCoverUrl() {
    	return TextUtils.isEmpty(coverFtUrl) ? getCoverDetail() : coverFtUrl;
    }
    
    public String resolveXtCoverUrl() {
    	return TextUtils.isEmpty(coverXtUrl) ? resolveFtCoverUrl() : coverXtUrl;
    }
    
    /**
     * Longest chain: with only cover_xt_url set, Mt falls to Lt, Lt falls to Xt, and the Xt URL is
     * returned; with none set, coverDetail is returned.
     */
    public String resolveMtCoverUrl() {
    	return TextUtils.isEmpty(coverMtUrl) ? resolveLtCoverUrl() : coverMtUrl;
    }
    
    public String resolveLtCoverUrl() {
    	return TextUtils.isEmpty(coverLtUrl) ? resolveXtCoverUrl() : coverLtUrl;
    }

    public void setCoverMtUrl(String coverMtUrl) {
        this.coverMtUrl = coverMtUrl;
    }

    public void setCoverLtUrl(String coverLtUrl) {
        this.coverLtUrl = coverLtUrl;
    }

    public void setCoverXtUrl(String coverXtUrl) {
        this.coverXtUrl = coverXtUrl;
    }

    public void setCoverFtUrl(String coverFtUrl) {
        this.coverFtUrl = coverFtUrl;
    }

    public int getPicDeal() {
        return picDeal;
    }

    public void setPicDeal(int picDeal) {
        this.picDeal = picDeal;
    }

    /**
     * Built from the fields at parse time; setters called afterwards don't change it, since
     * getFeed reuses any existing Feed.
     */
    private Feed feed;
    public Feed getFeed() {
        if (feed == null) {
            buildFeed();
        }
        return feed;
    }

    /**
     * Copies ids, counts and flags into a new Feed, turning postId into a string, favorite count
     * into thumb count and favorite into liked. Cover URLs are stored already resolved, so while
     * coverDetail is set the Feed never holds an empty size URL.
     */
    private void buildFeed() {
        feed = new Feed();
        feed.setFeedId(getPostId() + "");
        feed.setType(getPostType());
        feed.setVideoTime(getVideoTime());
        feed.setVideoUrl(getVideoUrl());
        feed.setPhotoCount(getSubgraphCount());
        feed.setThumbCount(getFavoriteCount());
        feed.setLiked(isFavorite());
        feed.getCover().setDetailUrl(getCoverDetail());
        feed.setCoverDetailWidth(getCoverWidth());
        feed.setCoverDetailHeight(getCoverHeight());
        feed.setPano(isPano());
        feed.getCover().setOssDeal(getPicDeal());
        feed.getCover().setLtUrl(resolveLtCoverUrl());
        feed.getCover().setXtUrl(resolveXtCoverUrl());
        feed.getCover().setFtUrl(resolveFtCoverUrl());
        feed.getCover().setMtUrl(resolveMtCoverUrl());
    }

    /**
     * Unlike the key checks below, is_pano is read with optInt and compared to 1, so a missing key
     * resets isPano to false on each parse.
     */
    @Override
    protected void parseBody(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        setPano(jsonObject.optInt("is_pano") == 1);
        if (jsonObject.has("post_id")) {
            setPostId(jsonObject.getInt("post_id"));
        }

        if (jsonObject.has("post_type")) {
            setPostType(jsonObject.getInt("post_type"));
        }

        if (jsonObject.has("video_time")) {
            setVideoTime(jsonObject.getInt("video_time"));
        }

        if (jsonObject.has("video_url")) {
            setVideoUrl(jsonObject.getString("video_url"));
        }

        if (jsonObject.has("subgraph_count")) {
            setSubgraphCount(jsonObject.getInt("subgraph_count"));
        }

        if (jsonObject.has("favorite_count")) {
            setFavoriteCount(jsonObject.getInt("favorite_count"));
        }

        if (jsonObject.has("is_favorite")) {
            setFavorite(jsonObject.getBoolean("is_favorite"));
        }

        if (jsonObject.has("cover_detail")) {
            setCoverDetail(jsonObject.getString("cover_detail"));
        }

        if (jsonObject.has("cover_width")) {
            setCoverWidth(jsonObject.getInt("cover_width"));
        }

        if (jsonObject.has("cover_height")) {
            setCoverHeight(jsonObject.getInt("cover_height"));
        }

        if (jsonObject.has("user")) {
            user.parseJson(JSONObjectInstrumentation.toString(jsonObject.getJSONObject("user")));
        }

        // pic_deal defaults to 0 and the cover URL keys to empty strings via optString, so each
        // parse overwrites them even when the keys are absent; TextUtils.isEmpty then sends empty
        // ones to the fallback.
        setPicDeal(jsonObject.optInt("pic_deal", 0));
        // the mt and lt keys fill the mt and lt fields
        setCoverMtUrl(jsonObject.optString("cover_mt_url"));
        setCoverLtUrl(jsonObject.optString("cover_lt_url"));
        setCoverXtUrl(jsonObject.optString("cover_xt_url"));
        setCoverFtUrl(jsonObject.optString("cover_ft_url"));

        // Rebuilds the Feed so it matches the values just parsed.
        buildFeed();
    }
}
