/*
 * Turns a JSON reply with a photos array into SimplePost objects. parseData reads each post's ids,
 * sizes, cover URLs, award tag, location, detail photos, labels, mentioned users, first topic and
 * top counters. parsePhoto builds each Photo of postDetails, and parseExif reads that photo's
 * nested exif JSON string. Many fields have two possible keys, and the first one found wins.
 * JSONExceptions from the get methods are not caught here and end parsing for the whole reply.
 */
package cn.dradaria.neoshare.network.request.parser;

import android.text.TextUtils;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.OfficialContest;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.EmojiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostListParser extends JsonBaseParser {

    /**
     * Stays null until parseData finds a photos key, so getPosts and getParsedResult may return
     * null.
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
    protected void parseData(String data) throws JSONException {
        // The data must be a JSON object; anything else throws from the constructor.
        JSONObject json = new JSONObject(data);
        if(json.has("photos")) {
            posts = new ArrayList<>();
            // getJSONArray throws if photos is present but is not an array.
            JSONArray photos = json.getJSONArray("photos");
            int len = photos.length();
            for (int i = 0; i < len; i++) {
                SimplePost post = new SimplePost();
                JSONObject photo = photos.getJSONObject(i);
                // optInt yields 0 when photoid or type is missing.
                post.setPostId(photo.optInt("photoid"));
                post.setType(photo.optInt("type"));
                // Only is_pano equal to 1 marks the post as panoramic; a missing key reads as 0.
                post.setPanoramic(photo.optInt("is_pano") == 1);
                // videoTime is checked first, so video_time is used only when videoTime is absent;
                // the value goes into setSourceWidth.
                if (photo.has("videoTime")) {
                    post.setSourceWidth(photo.getInt("videoTime"));
                } else if (photo.has("video_time")) {
                    post.setSourceWidth(photo.getInt("video_time"));
                }
                post.setThumbnailUrl(photo.optString("videoUrl"));
                // width and height fall back to the cover_original keys; when neither key exists,
                // the size is left unset.
                if(photo.has("width")) {
                    post.setImageWidth(photo.getInt("width"));
                } else if(photo.has("cover_original_width")) {
                    post.setImageWidth(photo.getInt("cover_original_width"));
                }
                if(photo.has("height")) {
                    post.setImageHeight(photo.getInt("height"));
                } else if(photo.has("cover_original_height")) {
                    post.setImageHeight(photo.getInt("cover_original_height"));
                }

                post.setMediumUrl(photo.optString("firstthumburl"));
                // This original URL is overwritten below when detailurl or firstdetailurl is
                // present.
                post.setOriginalUrl(photo.optString("firstoriginurl"));

                post.setLargeSizeUrl(photo.optString("coverFtUrl"));
                post.setSmallSizeUrl(photo.optString("coverMtUrl"));
                post.setThumbUrl(photo.optString("coverLtUrl"));
                post.setMediumSizeUrl(photo.optString("coverXtUrl"));
                post.setOssStatus(photo.optInt("pic_deal", 0));

                if(photo.has("detailurl")) {
                    post.setOriginalUrl(photo.getString("detailurl"));
                } else if(photo.has("firstdetailurl")) {
                    post.setOriginalUrl(photo.getString("firstdetailurl"));
                }

                // The contest tag is parsed only when isAwarded is true and a tag exists; an
                // awarded post without a tag gets no OfficialContest.
                boolean isAward = photo.optBoolean("isAwarded", false);
                post.setRecommended(isAward);
                // getString coerces a non-string tag value to text before OfficialContest.parse
                // reads it.
                if (isAward && photo.has("tag")) {
                    final String tagStr = photo.getString("tag").toString();
                    OfficialContest officialContest = new OfficialContest();
                    officialContest.parse(tagStr);
                    post.setOfficialContest(officialContest);
                }
                boolean isOss = photo.optBoolean("is_subject_award");
                post.setOssEnabled(isOss);

                post.setCoverUrl(photo.optString("postContent"));
                String location = photo.optString("location");
                // A Location is always set, even when the keys are missing; its fields then hold
                // empty strings from optString.
                Location l = new Location();
                l.setAddress(location);
                l.setLatitude(photo.optString("latitude"));
                l.setLongitude(photo.optString("longitude"));
                post.setLocation(l);
                JSONArray array = photo.optJSONArray("postDetails");
                // Each detail photo gets the post's type, which is read after setType above, so
                // that order matters.
                if (array != null && array.length() > 0) {
                    List<Photo> photoList = new ArrayList<>();
                    for (int index = 0; index < array.length(); ++index) {
                        final JSONObject object = array.optJSONObject(index);
                        final Photo mPhoto = parsePhoto(object, post.getType());
                        photoList.add(mPhoto);
                    }
                    post.setPhotos(photoList);
                }
                // Labels keep id, name, type and in_vote; missing keys read as 0, an empty string
                // or false.
                JSONArray tagArray = photo.optJSONArray("tags");
                if (tagArray != null && tagArray.length() > 0) {
                    List<NeoLabel> neoLabels = new ArrayList<NeoLabel>();
                    for (int index = 0; index < tagArray.length(); ++index) {
                        // optJSONObject returns null for non-object entries, and those entries are
                        // skipped here.
                        final JSONObject object = tagArray.optJSONObject(index);
                        if(object != null) {
                            final NeoLabel tag = new NeoLabel();
                            tag.setId(object.optInt("id"));
                            tag.setName(object.optString("name"));
                            tag.setType(object.optString("type"));
                            tag.setInVote(object.optBoolean("in_vote"));
                            neoLabels.add(tag);
                        }
                    }

                    post.setLabels(neoLabels);
                }

                // Mentioned users come from atinfos with userId and nickName; a non-object entry
                // throws.
                if(photo.has("atinfos")) {
                    JSONArray jsonArray = photo.getJSONArray("atinfos");
                    List<AtUser> atUsers = new ArrayList<AtUser>();
                    for(int j = 0; j < jsonArray.length(); ++j) {
                        JSONObject jo = jsonArray.getJSONObject(j);
                        AtUser atUser = new AtUser(jo.optString("userId"), jo.optString("nickName"));
                        atUsers.add(atUser);
                    }
                    post.setAtUsers(atUsers);
                }

                if(photo.has("subjects")) {
                    JSONArray jsonArray = photo.getJSONArray("subjects");
                    // Only the first subject becomes the post's topic; later ones are ignored, and
                    // an empty array sets none.
                    if (jsonArray.length() > 0) {
                        JSONObject object = jsonArray.getJSONObject(0);
                        CircleTopic topic = new CircleTopic();
                        if(object.has("id")) {
                            topic.setTopicId(object.getString("id"));
                        }
                        if(object.has("name")) {
                            topic.setName(object.getString("name"));
                        }
                        post.setTopic(topic);
                    }
                }

                if(photo.has("isTop")) {
                    // The isTop value is stored through setShareTotal.
                    post.setShareTotal(photo.getInt("isTop"));
                }

                if(photo.has("goldToTop")) {
                    post.setViewTotal(photo.getInt("goldToTop"));
                }

                // topNum is written after goldToTop into the same view total, so when both are
                // present topNum wins, e.g. goldToTop 3 and topNum 7 leave 7.
                if(photo.has("topNum")) {
                    post.setViewTotal(photo.getInt("topNum"));
                }
                // One post is added per photos entry, in the same order, after all its fields are
                // set.
                posts.add(post);
            }
        }
    }

    /**
     * Builds one Photo from a postDetails entry. Every key is optional, and the type comes from
     * the parent post rather than the entry.
     */
    private Photo parsePhoto(JSONObject json, int type) throws JSONException {
        final Photo photo = new Photo();
        if(json.has("detailId")) {
            photo.setPhotoId(json.getString("detailId"));
        }

        // description_link takes precedence over description, and either one is emoji-decoded
        // before it is stored.
        if (json.has("description_link")) {
            photo.setDescription(EmojiUtils.decodeEmoji(json.getString("description_link")));
        } else if (json.has("description")) {
            photo.setDescription(EmojiUtils.decodeEmoji(json.getString("description")));
        }

        // originurl is preferred over origin_url.
        if (json.has("originurl")) {
            photo.setOriginUrl(json.getString("originurl"));
        } else if (json.has("origin_url")) {
            photo.setOriginUrl(json.getString("origin_url"));
        }

        if(json.has("thumbnailUrl")) {
            photo.setThumbUrl(json.getString("thumbnailUrl"));
        }

        if(json.has("detailUrl")) {
            photo.setDetailUrl(json.getString("detailUrl"));
        }

        // exif holds a JSON object encoded as a string. An empty string is skipped, while
        // malformed text throws from parseExif.
        if (json.has("exif")) {
            String exif = json.getString("exif");
            if (!TextUtils.isEmpty(exif)) {
                photo.setExifInfo(parseExif(exif));
            }
        }
        photo.setType(type);
        // When missing, picDeal defaults to 0 and the four size URLs default to empty strings.
        photo.setOssDeal(json.optInt("picDeal", 0));
        photo.setXtUrl(json.optString("xtUrl"));
        photo.setFtUrl(json.optString("ftUrl"));
        photo.setMtUrl(json.optString("mtUrl"));
        photo.setLtUrl(json.optString("ltUrl"));
        return photo;
    }

    /**
     * Parses the exif string into an ExifInfo, copying each known key only if present. Key names
     * differ from the setters, e.g. exposuretime feeds setShutter and make feeds setMaker.
     */
    private ExifInfo parseExif(String exif) throws JSONException {
        final ExifInfo exifInfo = new ExifInfo();
        final JSONObject exifDetail = new JSONObject(exif);
        if (exifDetail.has("make")) {
            exifInfo.setMaker(exifDetail.getString("make"));
        }
        if (exifDetail.has("model")) {
            exifInfo.setModel(exifDetail.getString("model"));
        }
        if (exifDetail.has("ISO")) {
            exifInfo.setIso(exifDetail.getString("ISO"));
        }
        if (exifDetail.has("width")) {
            exifInfo.setWidth(exifDetail.getInt("width"));
        }
        if (exifDetail.has("height")) {
            exifInfo.setHeight(exifDetail.getInt("height"));
        }
        if (exifDetail.has("time")) {
            exifInfo.setTime(exifDetail.getString("time"));
        }
        if (exifDetail.has("focal")) {
            exifInfo.setFocal(exifDetail.getString("focal"));
        }
        if (exifDetail.has("aperture")) {
            exifInfo.setAperture(exifDetail.getString("aperture"));
        }
        if (exifDetail.has("whitebalance")) {
            exifInfo.setWhiteBalance(exifDetail.getString("whitebalance"));
        }
        if (exifDetail.has("exposuretime")) {
            exifInfo.setShutter(exifDetail.getString("exposuretime"));
        }
        if (exifDetail.has("flash")) {
            exifInfo.setFlash(exifDetail.getString("flash"));
        }
        return exifInfo;
    }
}
