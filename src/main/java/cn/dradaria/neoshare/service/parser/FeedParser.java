/*
 * Converts one feed post's JSON object into a Feed, including its author, liking users, cover
 * image variants, photos with EXIF data and mentioned users. The parser is built with a remark
 * string that is stored on the feed and, for circle topic remarks, also supplies the subject id.
 * Each parseData call creates a new Feed and fills it field by field, mostly only for keys that
 * are present. Private helpers parse photos, EXIF blocks and liking users. parsePhoto reads the
 * feed being built, so it can only run inside parseData.
 */
package cn.dradaria.neoshare.service.parser;

import android.text.TextUtils;

import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class FeedParser extends JsonBaseParser {
    private static final String TAG = FeedParser.class.getSimpleName();
    
    private Feed feed;
    /**
     * Set by the constructor and must be non-null, because parseData calls startsWith on it.
     */
    private String remark;

    @Override
    public Object getParsedResult() {
        return getFeed();
    }

    public Feed getFeed() {
        return feed;
    }

    public FeedParser(String remark) {
        this.remark = remark;
    }

    @Override
    public void parseData(String data) throws JSONException {
        NeoLog.info(TAG, data);
        super.parseData(data);
        JSONObject json = new JSONObject(data);
        // A fresh Feed for each call. parsePhoto reads this field, so it must be assigned before
        // postDetails are parsed.
        feed = new Feed();

        if (json.has("webUrl")) {
            feed.setLocation2(json.getString("webUrl"));
        }

        // Every entry writes to the same subject, so only the last one survives:
        // [{"id":"1"},{"id":"2"}] leaves id "2". optString stores an empty string for a missing id
        // or name.
        final JSONArray subjects = json.optJSONArray("subjects");

        if (subjects != null) {
            for (int i = 0; i < subjects.length(); i++) {
                final JSONObject subject = subjects.getJSONObject(i);
                feed.getSubject().setId(subject.optString("id"));
                feed.getSubject().setName(subject.optString("name"));
            }
        }

        if (json.has("location")) {
            feed.getLocation().setAddress(json.getString("location"));
        }
        if (json.has("shareTime")) {
            feed.setShareTime(json.getString("shareTime"));
        }
        if (json.has("tags")) {
            feed.setTags(json.getString("tags"));
        }
        if (json.has("postId")) {
            feed.setPostId(json.getString("postId"));
        }
        // content_link wins when both keys are present. Either text is passed through
        // EmojiUtils.decodeEmoji.
        if (json.has("content_link")) {
            feed.setContent(EmojiUtils.decodeEmoji(json
                    .getString("content_link")));
        } else if (json.has("content")) {
            feed.setContent(EmojiUtils.decodeEmoji(json.getString("content")));
        }
        if (json.has("isFavorite")) {
            // Only the exact string "true" marks the feed as liked. Any other value, such as "1",
            // leaves it false.
            feed.setLiked("true".equals(json.getString("isFavorite")));
        }
        if (json.has("coverDetailUrl")) {
            feed.getCover().setDetailUrl(json.getString("coverDetailUrl"));

        }
        if (json.has("totalFavorite")) {
            feed.setThumbCount(json.getInt("totalFavorite"));
        }
        if (json.has("longitude")) {
            feed.getLocation().setLongitude(json.getString("longitude"));
        }
        if (json.has("totalPhoto")) {
            feed.setTotalPhoto(json.getInt("totalPhoto"));
        }
        if (json.has("latitude")) {
            feed.getLocation().setLatitude(json.getString("latitude"));
        }
        if (json.has("totalComment")) {
            feed.setForwardCount(json.getInt("totalComment"));
        }
        if (json.has("user")) {
            JSONObject userJson = json.getJSONObject("user");
            UserParser parser = new UserParser();
            // The nested user object is turned back into text because UserParser takes a string.
            parser.parseData(userJson.toString());
            feed.setUser(parser.getUser());
        }
        if (json.has("favoriteUsers")) {
            // Each liking user is parsed by UserParser and the list is serialized again with
            // User.toJsonString. That string is what gets stored.
            feed.setTime(favoriteUsersToJson(json
                    .getJSONArray("favoriteUsers")));
        }
        if (json.has("isCollect")) {
            feed.setTop(json.getBoolean("isCollect"));
        }
        if (json.has("hot")) {
            feed.setPosition(json.getInt("hot"));
        }

        // Must stay after the user block, because setUser replaces the user object that the
        // relation is written to.
        if (json.has("relationStatus")) {
            String relation = json.getString("relationStatus");
            feed.getUser().setRelation(relation);
        }

        if (json.has("type")) {
            feed.setFeedType(json.getInt("type"));
        }

        if (json.has("videoTime")) {
            feed.setVideoTime(json.getInt("videoTime"));
        }

        if (json.has("videoUrl")) {
            feed.setVideoUrl(json.getString("videoUrl"));
        }

        if (json.has("coverDetailWidth")) {
            feed.setCoverWidth(json.getInt("coverDetailWidth"));
        }

        if (json.has("coverDetailHeight")) {
            feed.setCoverHeight(json.getInt("coverDetailHeight"));
        }
        
        if (json.has("is_pano")) {
            // Only an is_pano of 1 counts as panoramic. Zero or any other integer gives false.
            feed.setPano(json.getInt("is_pano") == 1);
        }

        feed.setRemark2(remark);
        // Circle topic remarks carry the subject id after a comma
        if (remark.startsWith(Feed.Remark.CIRCLETOPIC.name())) {
            // The remark needs a comma after the prefix, since arr[1] is read. For
            // "CIRCLETOPIC,42" the subject id becomes "42", overriding any id taken from the
            // subjects array.
            String[] arr = remark.split(",");
            feed.getSubject().setId(arr[1]);
        }

        // Cover variants are optional. A missing pic_deal gives 0, and a missing URL key gives an
        // empty string.
        feed.getCover().setOssDeal(json.optInt("pic_deal", 0));
        feed.getCover().setXtUrl(json.optString("coverXtUrl"));
        feed.getCover().setFtUrl(json.optString("coverFtUrl"));
        feed.getCover().setMtUrl(json.optString("coverMtUrl"));
        feed.getCover().setLtUrl(json.optString("coverLtUrl"));
        
        NeoLog.info(TAG, "oss:" + feed.getCover().getOssDeal());
        NeoLog.info(TAG, "coverXtUrl:" + feed.getCover().getXtUrlOrFallback());
        NeoLog.info(TAG, "coverFtUrl:" + feed.getCover().getFtUrlOrFallback());
        NeoLog.info(TAG, "coverLtUrl:" + feed.getCover().getLtUrlOrFallback());
        NeoLog.info(TAG, "coverMtUrl:" + feed.getCover().getMtUrlOrFallback());

        // Photos keep the array's order. A single element that is not an object throws and aborts
        // the whole parse.
        if (json.has("postDetails")) {
            JSONArray photoArr = json.getJSONArray("postDetails");
            List<Photo> photos = new ArrayList<Photo>();
            for (int i = 0; i < photoArr.length(); i++) {
                photos.add(parsePhoto(photoArr.getJSONObject(i)));
            }
            feed.setPhotos(photos);
        }

        if (json.has("atinfos")) {
            JSONArray atInfoArr = json.getJSONArray("atinfos");
            ArrayList<AtUser> atUsers = new ArrayList<AtUser>();
            for (int i = 0; i < atInfoArr.length(); i++) {
                JSONObject obj = atInfoArr.getJSONObject(i);
                // A missing userId or nickName becomes an empty string instead of causing an
                // error.
                AtUser atUser = new AtUser(obj.optString("userId"),
                        obj.optString("nickName"));
                atUsers.add(atUser);
            }
            feed.setAtUsers(atUsers);
        }
        
        if (json.has("isTop")) {
            feed.setSortIndex(json.getInt("isTop"));
        }
        
        if (json.has("goldToTop")) {
            feed.setUploadState(json.getInt("goldToTop"));
        }
        
        if (json.has("topNum")) {
            feed.setSendStatus(json.getInt("topNum"));
        }

    }

    /**
     * Builds one Photo from a postDetails element, preferring description_link over description
     * and originurl over origin_url, then copying the size-variant URLs. Its processing flag comes
     * from the picDeal key, not the cover's pic_deal. It reads the feed's origin mode, so it
     * relies on feed already being set by parseData.
     */
    private Photo parsePhoto(JSONObject json) throws JSONException {
        Photo photo = new Photo();
        if (json.has("detailId")) {
            photo.setPhotoId(json.getString("detailId"));
        }

        if (json.has("description_link")) {
            photo.setDescription(EmojiUtils.decodeEmoji(json.getString("description_link")));
        } else if (json.has("description")) {
            photo.setDescription(EmojiUtils.decodeEmoji(json
                    .getString("description")));
        }

        if (json.has("originurl")) {
            photo.setOriginUrl(json.getString("originurl"));
        } else if (json.has("origin_url")) {
            photo.setOriginUrl(json.getString("origin_url"));
        }

        if (json.has("thumbnailUrl")) {
            photo.setThumbUrl(json.getString("thumbnailUrl"));

        }
        if (json.has("detailUrl")) {
            photo.setDetailUrl(json.getString("detailUrl"));
        }

        if (json.has("exif")) {
            // exif holds JSON text inside a string. An empty string is skipped, while non-empty
            // text that is not a JSON object makes parseExif throw.
            String exif = json.getString("exif");
            if (!TextUtils.isEmpty(exif)) {
                photo.setExifInfo(parseExif(exif));
            }
        }

        photo.setOriginMode(feed.getOriginMode());
        photo.setOssDeal(json.optInt("picDeal", 0));
        photo.setXtUrl(json.optString("xtUrl"));
        photo.setFtUrl(json.optString("ftUrl"));
        photo.setMtUrl(json.optString("mtUrl"));
        photo.setLtUrl(json.optString("ltUrl"));
        
        NeoLog.info(TAG, "photo oss:" + photo.getOssDeal());
        NeoLog.info(TAG, "photo coverXtUrl:" + photo.getXtUrlOrFallback());
        NeoLog.info(TAG, "photo coverFtUrl:" + photo.getFtUrlOrFallback());
        NeoLog.info(TAG, "photo coverLtUrl:" + photo.getLtUrlOrFallback());
        NeoLog.info(TAG, "photo coverMtUrl:" + photo.getMtUrlOrFallback());

        return photo;
    }

    /**
     * Parses the EXIF JSON text, copying only the keys that are present. width and height are read
     * as integers and every other field as a string.
     */
    private ExifInfo parseExif(String exif) throws JSONException {
        ExifInfo exifInfo = new ExifInfo();
        JSONObject json = new JSONObject(exif);
        if (json.has("make")) {
            exifInfo.setMaker(json.getString("make"));
        }
        if (json.has("model")) {
            exifInfo.setModel(json.getString("model"));
        }
        if (json.has("ISO")) {
            exifInfo.setIso(json.getString("ISO"));
        }
        if (json.has("width")) {
            exifInfo.setWidth(json.getInt("width"));
        }
        if (json.has("height")) {
            exifInfo.setHeight(json.getInt("height"));
        }
        if (json.has("time")) {
            exifInfo.setTime(json.getString("time"));
        }
        if (json.has("focal")) {
            exifInfo.setFocal(json.getString("focal"));
        }
        if (json.has("aperture")) {
            exifInfo.setAperture(json.getString("aperture"));
        }
        if (json.has("whitebalance")) {
            exifInfo.setWhiteBalance(json.getString("whitebalance"));
        }
        if (json.has("exposuretime")) {
            exifInfo.setShutter(json.getString("exposuretime"));
        }
        if (json.has("flash")) {
            exifInfo.setFlash(json.getString("flash"));
        }

        return exifInfo;
    }

    /**
     * Parses each element with a new UserParser and serializes the resulting list with
     * User.toJsonString. An element that is not an object throws and aborts the feed parse.
     */
    private String favoriteUsersToJson(JSONArray jsonArray)
            throws JSONException {
        List<User> list = new ArrayList<User>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            UserParser parser = new UserParser();
            parser.parseData(json.toString());
            User user = parser.getUser();
            list.add(user);
        }

        return User.toJsonString(list);
    }
}
