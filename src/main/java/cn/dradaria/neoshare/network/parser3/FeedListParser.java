/*
 * Turns a JSON response with a "photos" array into a list of Feed objects, reading each entry's
 * fields under both snake_case and camelCase names. Within one entry, keys read later overwrite
 * earlier ones, so the order of the if blocks in parseData decides which name wins. Relative
 * image, video and avatar paths are joined to the matching ApiUrls base. parsePhoto, parseExif,
 * parseUser and parseFavoriteUsers build the nested parts, and the remark given to the constructor
 * is copied onto every feed. parseData must run before getFeeds or getParsedResult return anything
 * other than null.
 */
package cn.dradaria.neoshare.network.parser3;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.UserParser;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class FeedListParser extends JsonBaseParser {
    /**
     * Result of the last parseData call; it is reset to a new list at the start of parseData and
     * filled one feed at a time.
     */
    private List<Feed> feeds;
    /**
     * Copied onto every parsed feed; when it starts with the CIRCLETOPIC name, it also supplies a
     * topic id after a comma.
     */
    private String remark;

    @Override
    public Object getParsedResult() {
        return getFeeds();
    }

    public List<Feed> getFeeds() {
        return feeds;
    }

    public FeedListParser(String remark) {
        this.remark = remark;
    }

    @Override
    public void parseData(String data) {
        NeoLog.info("SearchFeedListParser", "parseData-->" + data);
        // The list is created before parsing, so a failure still leaves a list holding the feeds
        // completed before the exception.
        feeds = new ArrayList<Feed>();
        JSONObject obj;
        // Every exception, including JSONException and NumberFormatException from the helpers, is
        // caught below, so parseData never throws. The feed being built when an exception occurs
        // is dropped, and later entries are not read.
        try {
            obj = new JSONObject(data);
            // getJSONArray throws when "photos" is missing, which the catch turns into an empty
            // result.
            JSONArray photos = obj.getJSONArray("photos");
            int len = photos.length();
            for (int i = 0; i < len; ++i) {
                JSONObject jsonfeed = photos.getJSONObject(i);
                Feed feed = new Feed();
                if (jsonfeed.has("id")) {
                    feed.setId(jsonfeed.getString("id"));
                }

                if (jsonfeed.has("create_time")) {
                    // The timestamp is taken as seconds and scaled to milliseconds before
                    // formatting, e.g. 1500000000 becomes 1500000000000; a later "shareTime" key
                    // replaces this value.
                    long createTime = jsonfeed.getLong("create_time");
                    feed.setCreateTime(DateUtils2
                            .formatDateTime(createTime * 1000));
                }

                if (jsonfeed.has("details")) {
                    JSONArray details = jsonfeed.getJSONArray("details");
                    List<Photo> photoList = new ArrayList<Photo>();
                    for (int j = 0; j < details.length(); ++j) {
                        JSONObject jsonphoto = details.getJSONObject(j);
                        Photo photo = parsePhoto(jsonphoto);
                        // feed.getType() is still the default here because setType runs further
                        // down; the list is built again after it.
                        if (jsonfeed.has("type")) {
                            photo.setType(feed.getType());
                        }
                        photoList.add(photo);
                    }
                    feed.setPhotos(photoList);
                }

                // is_favorite is read as a boolean here; an isFavorite key further down overrides
                // it when present.
                if (jsonfeed.has("is_favorite")) {
                    feed.setLiked(jsonfeed.getBoolean("is_favorite"));
                }

                if (jsonfeed.has("is_collect")) {
                    feed.setTop(jsonfeed.getBoolean("is_collect"));
                }

                if (jsonfeed.has("cover_detail_url")) {
                    // This snake_case cover URL is stored as given; the camelCase coverDetailUrl
                    // block further down replaces it when that key is present.
                    feed.getCover().setDetailUrl(
                            jsonfeed.getString("cover_detail_url"));
                }

                // favorite_count, subgraph_count and comment_count set initial values that
                // totalFavorite, totalPhoto and totalComment replace further down when present.
                if (jsonfeed.has("favorite_count")) {
                    feed.setThumbCount(jsonfeed.getInt("favorite_count"));
                }
                if (jsonfeed.has("subgraph_count")) {
                    feed.setPhotoCount(jsonfeed.getInt("subgraph_count"));
                }

                if (jsonfeed.has("comment_count")) {
                    feed.setForwardCount(jsonfeed.getInt("comment_count"));
                }

                if (jsonfeed.has("cover_thumbnail_url")) {
                    feed.getCover().setThumbUrl(
                            jsonfeed.getString("cover_thumbnail_url"));
                }

                if (jsonfeed.has("favorite_users")) {
                    JSONArray favoriteUsers = jsonfeed
                            .getJSONArray("favorite_users");
                    // Favorite users are stored as a single String through setTime; a
                    // "favoriteUsers" array read further down replaces this value.
                    feed.setTime(parseFavoriteUsers(favoriteUsers));
                }

                if (jsonfeed.has("webUrl")) {
                    String url = jsonfeed.getString("webUrl").trim();
                    // Any value not starting with "http" is joined to the default host, e.g. "p/9"
                    // becomes defaultHostUrl() + "p/9"; a "mobile_web" key read next overwrites
                    // the result, unprefixed.
                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        url = ApiUrls.defaultHostUrl() + url;
                        feed.setLocation2(url);
                    } else {
                        feed.setLocation2(url);
                    }
                }
                if (jsonfeed.has("mobile_web")) {
                    feed.setLocation2(jsonfeed.optString("mobile_web"));
                }

                if (jsonfeed.has("location")) {
                    feed.getLocation().setAddress(
                            jsonfeed.getString("location"));
                }

                if (jsonfeed.has("shareTime")) {
                    // This uses the same seconds-to-milliseconds scaling as create_time; because
                    // it runs later, shareTime wins when both keys are present.
                    long createTime = jsonfeed.getLong("shareTime");
                    feed.setCreateTime(DateUtils2
                            .formatDateTime(createTime * 1000));
                }

                if (jsonfeed.has("tags")) {
                    String tagMessage = jsonfeed.getString("tags");
                    LogUtil2.logInfoTag("FeedListParser", "tags-->"
                            + tagMessage);
                    feed.setTags(jsonfeed.getString("tags"));
                }

                // postId takes precedence over id, which was already stored above when present.
                if (jsonfeed.has("postId")) {
                    feed.setId(jsonfeed.getString("postId"));
                } else if (jsonfeed.has("id")) {
                    feed.setId(jsonfeed.getString("id"));
                }
                
                // Only the first present key among content_link, text_link, content and text is
                // used, and its text goes through EmojiUtils.decodeEmoji.
                if (jsonfeed.has("content_link")) {
                    feed.setContent(EmojiUtils.decodeEmoji(jsonfeed.getString("content_link")));
                } else if (jsonfeed.has("text_link")) {
                    feed.setContent(EmojiUtils.decodeEmoji(jsonfeed.getString("text_link")));
                } else if (jsonfeed.has("content")) {
                    feed.setContent(EmojiUtils.decodeEmoji(jsonfeed.getString("content")));
                } else if (jsonfeed.has("text")) {
                    feed.setContent(EmojiUtils.decodeEmoji(jsonfeed.getString("text")));
                }

                if (jsonfeed.has("isFavorite")) {
                    feed.setLiked(jsonfeed.getBoolean("isFavorite"));
                } else if (jsonfeed.has("is_favorite")) {
                    // This branch is reached only without isFavorite; the value is read as text
                    // and compared with "true", so any other text gives false.
                    feed.setLiked("true".equals(jsonfeed
                            .getString("is_favorite")));
                }

                if (jsonfeed.has("coverDetailUrl")) {
                    String url = jsonfeed.getString("coverDetailUrl").trim();
                    // A relative coverDetailUrl gets the ApiUrls.tinyImageUrl() base; without that
                    // key, cover_detail_url is stored again unchanged.
                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        url = ApiUrls.tinyImageUrl() + url;
                        feed.getCover().setDetailUrl(url);
                    } else {
                        feed.getCover().setDetailUrl(url);
                    }
                } else if (jsonfeed.has("cover_detail_url")) {
                    feed.getCover().setDetailUrl(
                            jsonfeed.getString("cover_detail_url"));
                }

                if (jsonfeed.has("coverThumbnailUrl")) {
                    String url = jsonfeed.getString("coverThumbnailUrl").trim();
                    // A relative thumbnail path takes the ApiUrls.micImageUrl() base. Without
                    // coverThumbnailUrl, the fallback order is cover_thumbnail_url, then a plain
                    // "cover" value, both stored unchanged.
                    if (!url.startsWith("http") && !url.startsWith("https")) {
                        url = ApiUrls.micImageUrl() + url;
                        feed.getCover().setThumbUrl(url);
                    } else {
                        feed.getCover().setThumbUrl(url);
                    }
                } else if (jsonfeed.has("cover_thumbnail_url")) {
                    feed.getCover().setThumbUrl(
                            jsonfeed.getString("cover_thumbnail_url"));
                } else if (jsonfeed.has("cover")) {
                    feed.getCover().setThumbUrl(jsonfeed.getString("cover"));
                }

                if (jsonfeed.has("totalFavorite")) {
                    feed.setThumbCount(jsonfeed.getInt("totalFavorite"));
                }

                if (jsonfeed.has("longitude")) {
                    feed.getLocation().setLongitude(
                            jsonfeed.getString("longitude"));
                }

                // totalPhoto wins, then subgraph_count, then photo_count, so photo_count only
                // counts when neither of the others exists.
                if (jsonfeed.has("totalPhoto")) {
                    feed.setPhotoCount(jsonfeed.getInt("totalPhoto"));
                } else if (jsonfeed.has("subgraph_count")) {
                    feed.setPhotoCount(jsonfeed.getInt("subgraph_count"));
                } else if (jsonfeed.has("photo_count")) {
                    feed.setPhotoCount(jsonfeed.getInt("photo_count"));
                }

                if (jsonfeed.has("latitude")) {
                    feed.getLocation()
                            .setLatitude(jsonfeed.getString("latitude"));
                }

                if (jsonfeed.has("totalComment")) {
                    feed.setForwardCount(jsonfeed.getInt("totalComment"));
                }

                if (jsonfeed.has("user")) {
                    JSONObject jsonuser = jsonfeed.getJSONObject("user");
                    User user = parseUser(jsonuser);
                    feed.setUser(user);
                }

                if (jsonfeed.has("favoriteUsers")) {
                    JSONArray favoriteUsers = jsonfeed
                            .getJSONArray("favoriteUsers");
                    feed.setTime(parseFavoriteUsers(favoriteUsers));
                }

                if (jsonfeed.has("relationStatus")) {
                    String relation = jsonfeed.getString("relationStatus");
                    // The relation is written to feed.getUser(), which holds the user set from the
                    // "user" key above when that key exists.
                    feed.getUser().setRelation(relation);
                } else if (jsonfeed.has("relation")) {
                    String relation = jsonfeed.getString("relation");
                    feed.getUser().setRelation(relation);
                }

                // The camelCase key is used only when it is present and non-empty. An empty string
                // falls to the else branch, which then reads cover_detail_width if it exists, e.g.
                // {"coverDetailWidth":"", "cover_detail_width":640} gives 640.
                if (jsonfeed.has("coverDetailWidth")
                        && !TextUtils.isEmpty(jsonfeed
                                .getString("coverDetailWidth"))) {
                    feed.setCoverDetailWidth(jsonfeed
                            .getInt("coverDetailWidth"));
                } else if (jsonfeed.has("cover_detail_width")) {
                    feed.setCoverDetailWidth(jsonfeed
                            .getInt("cover_detail_width"));
                }

                if (jsonfeed.has("coverDetailHeight")
                        && !TextUtils.isEmpty(jsonfeed
                                .getString("coverDetailHeight"))) {
                    feed.setCoverDetailHeight(jsonfeed
                            .getInt("coverDetailHeight"));
                } else if (jsonfeed.has("cover_detail_height")) {
                    feed.setCoverDetailHeight(jsonfeed
                            .getInt("cover_detail_height"));
                }

                // The original cover dimensions go into the cover's ExifInfo rather than onto the
                // feed itself.
                if (jsonfeed.has("cover_original_width")) {
                    feed.getCover()
                            .getExifInfo()
                            .setWidth(jsonfeed.getInt("cover_original_width"));
                }

                if (jsonfeed.has("cover_original_height")) {
                    feed.getCover()
                            .getExifInfo()
                            .setHeight(jsonfeed.getInt("cover_original_height"));
                }

                if (jsonfeed.has("isCollect")) {
                    feed.setTop(jsonfeed.getBoolean("isCollect"));
                } else if (jsonfeed.has("is_collect")) {
                    feed.setTop(jsonfeed.getBoolean("is_collect"));
                }

                if (jsonfeed.has("type")) {
                    // getInt throws for non-numeric type text, which ends the whole parse through
                    // the catch below.
                    feed.setType(jsonfeed.getInt("type"));
                }

                // Rebuilds the photo list after the type is known, replacing the one built
                // from "details" earlier; postDetails wins over details.
                if (jsonfeed.has("postDetails")) {
                    JSONArray details = jsonfeed.getJSONArray("postDetails");
                    List<Photo> photoList = new ArrayList<Photo>();
                    for (int j = 0; j < details.length(); ++j) {
                        JSONObject jsonphoto = details.getJSONObject(j);
                        Photo photo = parsePhoto(jsonphoto);
                        if (jsonfeed.has("type")) {
                            photo.setType(feed.getType());
                        }
                        photoList.add(photo);
                    }
                    feed.setPhotos(photoList);
                } else if (jsonfeed.has("details")) {
                    JSONArray details = jsonfeed.getJSONArray("details");
                    List<Photo> photoList = new ArrayList<Photo>();
                    for (int j = 0; j < details.length(); ++j) {
                        JSONObject jsonphoto = details.getJSONObject(j);
                        Photo photo = parsePhoto(jsonphoto);
                        if (jsonfeed.has("type")) {
                            photo.setType(feed.getType());
                        }
                        photoList.add(photo);
                    }
                    feed.setPhotos(photoList);
                }

                // videoTime wins over video_time when both are present.
                if (jsonfeed.has("videoTime")) {
                    feed.setVideoTime(jsonfeed.getInt("videoTime"));
                } else if (jsonfeed.has("video_time")) {
                    feed.setVideoTime(jsonfeed.getInt("video_time"));
                }

                if (jsonfeed.has("videoUrl")) {
                    String videoUrl = jsonfeed.getString("videoUrl").trim();
                    // Relative video paths are joined to ApiUrls.videoUrl(); the video_url
                    // fallback is stored unchanged.
                    if (!videoUrl.startsWith("http")
                            && !videoUrl.startsWith("https")) {
                        videoUrl = ApiUrls.videoUrl() + videoUrl;
                        feed.setVideoUrl(videoUrl);
                    } else {
                        feed.setVideoUrl(videoUrl);
                    }
                } else if (jsonfeed.has("video_url")) {
                    feed.setVideoUrl(jsonfeed.getString("video_url"));
                }

                if (jsonfeed.has("is_pano")) {
                    // Only the integer 1 marks a panorama; 0 or any other number gives false.
                    feed.setPano(jsonfeed.getInt("is_pano") == 1);
                }

                // a circle topic remark carries the topic id after a comma
                feed.setRemark2(remark);
                LogUtil2.logInfoTag("FeedListParser", feed.getRemark2());
                // For a remark such as "CIRCLETOPIC,42", split gives ["CIRCLETOPIC", "42"], so the
                // topic id becomes "42". A remark with that prefix but no comma throws
                // ArrayIndexOutOfBoundsException, which the catch below handles like any other
                // failure.
                if (remark.startsWith(Feed.Remark.CIRCLETOPIC.name())) {
                    String strs[] = remark.split(",");
                    feed.getTopic().setTopicId(strs[1]);
                }

                // A subject id read here overwrites the topic id taken from the remark.
                if (jsonfeed.has("subject")) {
                    JSONObject subject = jsonfeed.getJSONObject("subject");
                    if (subject.has("id")) {
                        feed.getTopic().setTopicId(subject.getString("id"));
                    }

                    if (subject.has("name")) {
                        feed.getTopic().setName(subject.getString("name"));
                    }
                }

                // optString gives an empty string when "comments" is absent, so Feed.parseComments
                // receives a string rather than the parse throwing.
                feed.setComments(Feed.parseComments(jsonfeed
                        .optString("comments")));

                if (jsonfeed.has("atinfos")) {
                    JSONArray atArray = jsonfeed.getJSONArray("atinfos");
                    ArrayList<AtUser> atUsers = new ArrayList<AtUser>();
                    for (int j = 0; j < atArray.length(); ++j) {
                        JSONObject atUser = atArray.getJSONObject(j);
                        // optString lets an entry missing userId or nickName still produce an
                        // AtUser, with empty text for that field.
                        atUsers.add(new AtUser(atUser.optString("userId"),
                                atUser.optString("nickName")));
                    }
                    feed.setAtUsers(atUsers);
                }

                // The sort index defaults to 0 through optInt when the key is absent or not a
                // number.
                feed.setSortIndex(jsonfeed.optInt("sort"));

                if (jsonfeed.has("coverFtUrl")) {
                    feed.getCover().setFtUrl(jsonfeed.getString("coverFtUrl"));
                } else if (jsonfeed.has("cover_ft_url")) {
                    feed.getCover().setFtUrl(jsonfeed.getString("cover_ft_url"));
                }
                
                if (jsonfeed.has("coverXtUrl")) {
                    feed.getCover().setXtUrl(jsonfeed.getString("coverXtUrl"));
                } else if (jsonfeed.has("cover_xt_url")) {
                    feed.getCover().setXtUrl(jsonfeed.getString("cover_xt_url"));
                }
                
                if (jsonfeed.has("coverLtUrl")) {
                    feed.getCover().setLtUrl(jsonfeed.getString("coverLtUrl"));
                } else if (jsonfeed.has("cover_lt_url")) {
                    feed.getCover().setLtUrl(jsonfeed.getString("cover_lt_url"));
                }
                
                if (jsonfeed.has("coverMtUrl")) {
                    feed.getCover().setMtUrl(jsonfeed.getString("coverMtUrl"));
                } else if (jsonfeed.has("cover_mt_url")) {
                    feed.getCover().setMtUrl(jsonfeed.getString("cover_mt_url"));
                }
                
                // Unlike the other cover fields, the snake_case pic_deal is checked first and
                // picDeal is the fallback.
                if (jsonfeed.has("pic_deal")) {
                    feed.getCover().setOssDeal(jsonfeed.getInt("pic_deal"));
                } else if (jsonfeed.has("picDeal")) {
                    feed.getCover().setOssDeal(jsonfeed.getInt("picDeal"));
                }
                
                feeds.add(feed);
            }
        } catch (Exception e) {
            e.printStackTrace();
            NeoLog.error("SearchFeedListParser",
                    "FeedListParser Exception = " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Builds one Photo from a detail entry, with camelCase keys read after the snake_case ones and
     * overriding them: detailId over id, thumbnailUrl over thumbnail_url, detailUrl over
     * detail_url. Relative camelCase URLs get an ApiUrls base, while snake_case URLs are stored as
     * given. Any JSONException or NumberFormatException propagates to parseData.
     */
    private Photo parsePhoto(JSONObject obj) throws JSONException {
        LogUtil2.logInfoTag("FeedListParser", "parsePhoto-->" + obj);
        Photo photo = new Photo();
        if (obj.has("id")) {
            photo.setPhotoId(obj.getString("id"));
        }

        if (obj.has("description_link")) {
            photo.setDescription(EmojiUtils.decodeEmoji(obj.getString("description_link")));
        } else if (obj.has("description")) {
            photo.setDescription(EmojiUtils.decodeEmoji(obj.getString("description")));
        }

        // detail_url and thumbnail_url are stored here and stored again by the fallback branches
        // below when no camelCase key exists, so the repeat leaves the same value.
        if (obj.has("detail_url")) {
            photo.setDetailUrl(obj.getString("detail_url"));
        }

        if (obj.has("thumbnail_url")) {
            photo.setThumbUrl(obj.getString("thumbnail_url"));
        }

        if (obj.has("detailId")) {
            photo.setPhotoId(obj.getString("detailId"));
        } else if (obj.has("id")) {
            photo.setPhotoId(obj.getString("id"));
        }

        if (obj.has("originurl")) {
            String originUrl = obj.getString("originurl").trim();
            // An originurl with no "http" prefix is joined to ApiUrls.originImageUrl(), e.g.
            // "o/1.jpg" becomes originImageUrl() + "o/1.jpg".
            if (!originUrl.startsWith("http") && !originUrl.startsWith("https")) {
                originUrl = ApiUrls.originImageUrl() + originUrl;
                photo.setOriginUrl(originUrl);
            } else {
                photo.setOriginUrl(originUrl);
            }
        } else if (obj.has("origin_url")) {
            photo.setOriginUrl(obj.getString("origin_url"));
        }

        if (obj.has("thumbnailUrl")) {
            String url = obj.getString("thumbnailUrl").trim();
            if (!url.startsWith("http") && !url.startsWith("https")) {
                url = ApiUrls.micImageUrl() + url;
                photo.setThumbUrl(url);
            } else {
                photo.setThumbUrl(url);
            }
        } else if (obj.has("thumbnail_url")) {
            photo.setThumbUrl(obj.getString("thumbnail_url"));
        }

        if (obj.has("detailUrl")) {
            String url = obj.getString("detailUrl").trim();
            if (!url.startsWith("http") && !url.startsWith("https")) {
                url = ApiUrls.tinyImageUrl() + url;
                photo.setDetailUrl(url);
            } else {
                photo.setDetailUrl(url);
            }
        } else if (obj.has("detail_url")) {
            photo.setDetailUrl(obj.getString("detail_url"));
        }

        if (obj.has("exif")) {
            // The exif value is read as a string and parsed separately as its own JSON object by
            // parseExif; an empty string skips that step.
            String exifString = obj.getString("exif");
            if (!TextUtils.isEmpty(exifString)) {
                ExifInfo exif = parseExif(exifString);
                photo.setExifInfo(exif);
            }
        }
        // originWidth and originHeight run after exif parsing, so they replace any width and
        // height taken from the exif text. The getString check skips an empty value before getInt
        // reads it.
        if (obj.has("originWidth")
                && !TextUtils.isEmpty(obj.getString("originWidth"))) {
            photo.getExifInfo().setWidth(obj.getInt("originWidth"));
        }

        if (obj.has("originHeight")
                && !TextUtils.isEmpty(obj.getString("originHeight"))) {
            photo.getExifInfo().setHeight(obj.getInt("originHeight"));
        }
        
        if (obj.has("ftUrl")) {
            photo.setFtUrl(obj.getString("ftUrl"));
        } else if (obj.has("ft_url")) {
            photo.setFtUrl(obj.getString("ft_url"));
        }
        
        if (obj.has("ltUrl")) {
            photo.setLtUrl(obj.getString("ltUrl"));
        } else if (obj.has("lt_url")) {
            photo.setLtUrl(obj.getString("lt_url"));
        }
        
        if (obj.has("xtUrl")) {
            photo.setXtUrl(obj.getString("xtUrl"));
        } else if (obj.has("xt_url")) {
            photo.setXtUrl(obj.getString("xt_url"));
        }
        
        if (obj.has("mtUrl")) {
            photo.setMtUrl(obj.getString("mtUrl"));
        } else if (obj.has("mt_url")) {
            photo.setMtUrl(obj.getString("mt_url"));
        }
        
        // Here picDeal wins over pic_deal, the reverse of the cover order in parseData.
        if (obj.has("picDeal")) {
            photo.setOssDeal(obj.getInt("picDeal"));
        } else if (obj.has("pic_deal")) {
            photo.setOssDeal(obj.getInt("pic_deal"));
        }
        
        return photo;
    }

    /**
     * Reads camera data from a JSON string; an invalid string throws JSONException up through
     * parsePhoto. exposuretime is stored as the shutter value, and the ISO key is matched in upper
     * case.
     */
    private ExifInfo parseExif(String exifString) throws JSONException {
        LogUtil2.logInfoTag("FeedListParser", "parseExif-->" + exifString);
        ExifInfo exif = new ExifInfo();
        JSONObject obj = new JSONObject(exifString);
        if (obj.has("make")) {
            exif.setMaker(obj.getString("make"));
        }

        if (obj.has("model")) {
            exif.setModel(obj.getString("model"));
        }

        if (obj.has("ISO")) {
            exif.setIso(obj.getString("ISO"));
        }

        if (obj.has("width")) {
            exif.setWidth(obj.getInt("width"));
        }

        if (obj.has("height")) {
            exif.setHeight(obj.getInt("height"));
        }

        if (obj.has("time")) {
            exif.setTime(obj.getString("time"));
        }

        if (obj.has("focal")) {
            exif.setFocal(obj.getString("focal"));
        }

        if (obj.has("aperture")) {
            exif.setAperture(obj.getString("aperture"));
        }

        if (obj.has("whitebalance")) {
            exif.setWhiteBalance(obj.getString("whitebalance"));
        }

        if (obj.has("exposuretime")) {
            exif.setShutter(obj.getString("exposuretime"));
        }

        if (obj.has("flash")) {
            exif.setFlash(obj.getString("flash"));
        }

        return exif;
    }

    /**
     * Builds a User from the nested "user" object. usersex is read as an int and stored as its
     * decimal text, e.g. 1 becomes "1". isV goes through Integer.parseInt, so non-numeric text
     * throws NumberFormatException into parseData's catch.
     */
    private User parseUser(JSONObject obj) throws JSONException {
        User user = new User();
        if (obj.has("usersex")) {
            user.setSex(String.valueOf(obj.getInt("usersex")));
        }

        if (obj.has("usertitle")) {
            user.setTitle(obj.getString("usertitle"));
        }

        if (obj.has("usersign")) {
            user.setSign(obj.getString("usersign"));
        }

        if (obj.has("userimage")) {
            String userimage = obj.getString("userimage").trim();
            // Avatar paths that do not start with "http" are joined to ApiUrls.userImageUrl().
            if (!userimage.startsWith("http") && !userimage.startsWith("https")) {
                userimage = ApiUrls.userImageUrl() + userimage;
                user.setAvatarUrl(userimage);
            } else {
                user.setAvatarUrl(userimage);
            }
        }

        if (obj.has("nickname")) {
            user.setNickname(obj.getString("nickname"));
        }

        if (obj.has("number")) {
            user.setPhoneNumber(obj.getString("number"));
        }
        
        if (obj.has("isV")) {
            user.setLevel(Integer.parseInt(obj.getString("isV")));
        }

        if (obj.has("userid")) {
            user.setUserId(obj.getString("userid"));
        }

        if (obj.has("username")) {
            user.setName(obj.getString("username"));
        }

        return user;
    }

    /**
     * Each array element is turned back into JSON text and handed to a fresh UserParser, so
     * favorite users are read by UserParser's rules rather than by parseUser. The collected list
     * is then serialized by User.toJsonString into the returned String, and an empty array yields
     * the serialization of an empty list.
     */
    private String parseFavoriteUsers(JSONArray array) throws JSONException {
        List<User> users = new ArrayList<User>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject userObj = array.getJSONObject(i);
            UserParser userParser = new UserParser();
            userParser.parseData(JSONObjectInstrumentation.toString(userObj));
            User user = userParser.getUser();
            users.add(user);
        }
        return User.toJsonString(users);
    }

}
