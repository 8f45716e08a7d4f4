/*
 * Models a posted feed on top of BaseFeed: author, counts, comments, mentioned users, flags and
 * display strings, carried between Android components as a Parcelable whose constructor reads
 * fields in the order writeToParcel writes them. Several accessor pairs share one field, so either
 * name shows the same value: the like and fav counts live in thumbCount, the comment count and
 * share total in forwardCount, the favorite-users JSON in time, and the stored flag in top. Static
 * helpers turn comment and mention lists to and from JSON strings. cacheAndNotify writes the
 * author, the photos and the feed to their database repositories. Equality and hashing use the
 * feed's address, and the time comparator uses the date parsed from its description.
 */
package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.repository.FeedDbRepository;
import cn.dradaria.neoshare.repository.PhotoDbRepository;
import cn.dradaria.neoshare.repository.UserRepository;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class Feed extends BaseFeed implements Parcelable {

    /**
     * Application context, filled lazily by getApp and used only to build the repositories in
     * cacheAndNotify.
     */
    private XApplication app;
    private User user;
    /**
     * Shared by the thumb, like, fav and favorite-count accessors, so a write through any of them
     * changes all of them.
     */
    private int thumbCount;
    /**
     * Shared by the forward, comment-count and share-total accessors.
     */
    private int forwardCount;
    private String content2;
    /**
     * Never null: it starts empty, setComments ignores null, and the Parcel constructor fills this
     * same list.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    private int type2;
    private int position;
    /**
     * Holds a Remark constant's name and is NONE until set, but the setter accepts any string.
     */
    private String remark2 = Remark.NONE.name();
    /**
     * Read and written by both getTop/setTop and isStored/setStored.
     */
    private boolean top;
    private String extraInfo;

    private String location2;
    private String time;
    /**
     * Also read and written as the share or publish time through setShareTime and getPublishTime.
     */
    private String createTime;

    /**
     * Kept apart from the base class's view count, which is the one that gets parceled, so this
     * field is back to 0 on a parcel copy.
     */
    private int viewCount2 = 0;
    private int sendStatus;
    private int uploadState;
    private List<AtUser> atUsers = new ArrayList<AtUser>();
    private int sortIndex;
    private SelectedContent selectedContent;
    /**
     * The circle topic (subject) the feed was posted to; the parsers, the database and the
     * screens read it under the names subject, topic, circle subject and circle topic.
     */
    private CircleTopic topic = new CircleTopic();
    /** 0 for a feed of the list's own source, another value for one the server recommends. */
    private int sourceType;
    /** The search service's tracking text for this feed, handed back with click reports. */
    private String usInfo;
    private String adId;
    private String commentInputCache;
    private String md5;
    private boolean finished;
    private Photo.OriginMode originMode = Photo.OriginMode.None;
    /**
     * Android uses this to rebuild feeds from a Parcel; each call goes to the Parcel constructor.
     */
    public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    /**
     * Starts with an empty User, so the author is an object before any data is set.
     */
    public Feed() {
        user = new User();
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public SelectedContent getSelectedContent() {
        return selectedContent;
    }

    public void setSelectedContent(SelectedContent selectedContent) {
        this.selectedContent = selectedContent;
    }

    /**
     * Builds a feed that knows only its address, which is the key that equals and hashCode use.
     */
    public Feed(String address) {
        this();
        setAddress(address);
    }

    /**
     * Reads each value in exactly the order writeToParcel writes it; a field added to one method
     * must go at the same position in the other, or every later value shifts. Fields that
     * writeToParcel does not write, such as type2, viewCount2, topic, sendStatus and uploadState,
     * keep their defaults on the copy. The user read here replaces the one from this(), so it is
     * null if a null user was written.
     */
    public Feed(Parcel from) {
        this();
        setAddress(from.readString());
        user = (User) from.readValue(User.class.getClassLoader());

        thumbCount = from.readInt();
        forwardCount = from.readInt();
        setDescription(from.readString());
        setCover((Photo) from.readValue(Photo.class.getClassLoader()));
        content2 = from.readString();
        setTags(from.readString());
        // Booleans travel as ints, and 1 means true.
        setFavorited(from.readInt() == 1);
        setLocation((Location) from.readValue(Location.class.getClassLoader()));
        remark2 = from.readString();
        // Fills the lists the feed already holds rather than replacing them.
        from.readTypedList(comments, Comment.CREATOR);
        from.readTypedList(getPhotos(), Photo.CREATOR);
        position = from.readInt();
        top = from.readInt() == 1;
        location2 = from.readString();
        time = from.readString();
        createTime = from.readString();
        setSummary(from.readString());
        setType(from.readInt());
        setViewCount(from.readInt());
        setRemark(from.readString());
        extraInfo = from.readString();
        setAnonymous(from.readInt() == 1 ? true : false);
        from.readTypedList(atUsers, AtUser.CREATOR);
        // Finds the SelectedContent class through the thread's context class loader; a null
        // written value comes back null.
        selectedContent = from.readParcelable(Thread.currentThread().getContextClassLoader());
        sortIndex = from.readInt();
    }

    public int getType2() {
        return type2;
    }

    public void setType2(int type2) {
        this.type2 = type2;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * A null argument is ignored, so getComments never returns null.
     */
    public void setComments(List<Comment> comments) {
        if (comments != null) {
            this.comments = comments;
        }
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean getTop() {
        return top;
    }

    /** Whether the user keeps the post among the stored ones: the same value as the top flag that the parsers set. */
    @Override
    public boolean isStored() {
        return top;
    }

    @Override
    public void setStored(boolean stored) {
        this.top = stored;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public User getUser() {
        return user;
    }

    public User getAuthor() {
        return user;
    }

    public void setAuthor(User author) {
        setUser(author);
    }

    /**
     * Returns null instead of throwing when there is no author.
     */
    public String getAuthorId() {
        return user == null ? null : user.getUserId();
    }

    /**
     * Ignores null so the current author is kept; setAuthor also goes through here.
     */
    public void setUser(User user) {
        if (user != null) {
            this.user = user;
        }
    }

    public int getThumbCount() {
        return thumbCount;
    }

    public void setThumbCount(int thumbCount) {
        this.thumbCount = thumbCount;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    public void setForwardCount(int forwardCount) {
        this.forwardCount = forwardCount;
    }

    /** The like count: the same value as {@link #getThumbCount()}. */
    @Override
    public int getFavCount() {
        return thumbCount;
    }

    @Override
    public void setFavCount(int favCount) {
        this.thumbCount = favCount;
    }

    /** The comment count: the same value as {@link #getForwardCount()}. */
    @Override
    public int getCommentCount() {
        return forwardCount;
    }

    @Override
    public void setCommentCount(int commentCount) {
        this.forwardCount = commentCount;
    }

    /** The users who like the feed, as JSON: the same value as {@link #getTime()}. */
    @Override
    public String getFavoriteUsers() {
        return time;
    }

    @Override
    public void setFavoriteUsers(String favoriteUsers) {
        this.time = favoriteUsers;
    }

    public String getRemark2() {
        return remark2;
    }

    public void setRemark2(String remark2) {
        this.remark2 = remark2;
    }

    public enum Remark {
        NONE, NEWS, LANDSCAPE, LASTEST, LIFE, BABY, BEAUTY, JUSTLOOK, SUBSCRIBE, LAB, USER, CIRCLETOPIC, TEMP
    }

    /** Whether the user likes the feed: the same value as {@link #isFavorited()}. */
    public boolean getLiked() {
        return isFavorited();
    }

    public void setLiked(boolean liked) {
        setFavorited(liked);
    }

    /**
     * Checks the cover's source without regard to case: a source ending in .GIF counts, and an
     * empty or null source does not.
     */
    public boolean hasGifImage() {
        return !TextUtils.isEmpty(getCoverSource())
                && getCoverSource().toLowerCase(Locale.US).endsWith(".gif");
    }

    public String getLocation2() {
        return location2;
    }

    /**
     * Empty text and the four-letter text null both store null; any other text is kept as given.
     */
    public void setLocation2(String location) {
        if (!TextUtils.isEmpty(location) && !"null".equals(location)) {
            this.location2 = location;
        } else {
            this.location2 = null;
        }
    }

    public String getContent2() {
        return content2;
    }

    public void setContent2(String content2) {
        this.content2 = content2;
    }

    public int getViewCount2() {
        return viewCount2;
    }

    public void setViewCount2(int viewCount2) {
        this.viewCount2 = viewCount2;
    }

    public List<AtUser> getAtUsers() {
        return atUsers;
    }

    public void setAtUsers(List<AtUser> atUsers) {
        if (atUsers != null) {
            this.atUsers = atUsers;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the contract with the Parcel constructor. writeValue is used for user,
        // cover and location so that a null object can be written.
        dest.writeString(getAddress());
        dest.writeValue(user);

        dest.writeInt(thumbCount);
        dest.writeInt(forwardCount);
        dest.writeString(getDescription());
        dest.writeValue(getCover());
        dest.writeString(content2);
        dest.writeString(getTags());
        dest.writeInt(isFavorited() ? 1 : 0);
        dest.writeValue(getLocation());
        dest.writeString(remark2);
        dest.writeTypedList(comments);
        dest.writeTypedList(getPhotos());
        dest.writeInt(position);
        dest.writeInt(top ? 1 : 0);
        dest.writeString(location2);
        dest.writeString(time);
        dest.writeString(createTime);
        dest.writeString(getSummary());
        dest.writeInt(getType());
        dest.writeInt(getViewCount());
        dest.writeString(getRemark());
        dest.writeString(extraInfo);
        dest.writeInt(isAnonymous() ? 1 : 0);
        dest.writeTypedList(atUsers);
        dest.writeParcelable(selectedContent, 0);
        dest.writeInt(sortIndex);
    }

    /**
     * Two feeds are equal when their addresses are equal; both addresses must be non-null, or this
     * throws NullPointerException. This agrees with hashCode, so a hash set treats any two feeds
     * with the same address as one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Feed))
            return false;
        Feed other = (Feed) obj;

        return other.getAddress().equals(this.getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }

    /**
     * Parses each feed's description as yyyy-MM-dd HH:mm:ss and compares the dates. A feed whose
     * text does not parse counts as older than one that does, and two unparseable feeds compare
     * equal. For example, this feed at 10:00:00 against one at 09:00:00 on the same day gives a
     * positive result.
     */
    public int compareByTime(final Feed feed) {
        Date date = parseDate(this.getDescription());
        Date other = parseDate(feed.getDescription());
        if (date == null || other == null) {
            return date == null ? (other == null ? 0 : -1) : 1;
        }
        return date.compareTo(other);
    }

    /**
     * Sorts newest first by calling compareByTime with the arguments swapped, and a pair with a
     * null feed compares as equal. Because the Comparator is raw, a non-Feed argument throws
     * ClassCastException.
     */
    public static class FeedTimeComparator implements Comparator {
        @Override
        public int compare(final Object lhs, final Object rhs) {
            return compareFeeds((Feed) lhs, (Feed) rhs);
        }

        public int compareFeeds(final Feed feed1, final Feed feed2) {
            return feed1 != null && feed2 != null ? feed2.compareByTime(feed1) : 0;
        }

    }

    /**
     * Returns null for null or unparseable text after printing the stack trace, using a new
     * formatter in the default locale and time zone on each call.
     */
    private Date parseDate(final String time) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return date;
    }

    private XApplication getApp() {
        if (app == null) {
            app = (XApplication)XApplication.getContext();
        }
        return app;
    }

    /**
     * Saves the author first, then the photos keyed by the feed's address, then the feed itself,
     * each through a new repository bound to the application context. Each call also logs the
     * feed's toString.
     */
    public void cacheAndNotify() {
        NeoLog.info("jdoe","cacheAndNotify:"+toString());
        {
            UserRepository userRepository = new UserRepository(getApp());
            userRepository.saveUser(user, null);
        }

        {
            PhotoDbRepository photoRepository = new PhotoDbRepository(getApp());
            photoRepository.savePhotos(getAddress(), getPhotos(), null);
        }

        {
            FeedDbRepository feedRepository = new FeedDbRepository(getApp());
            feedRepository.saveFeed(this, true, null);
        }
    }

    /**
     * Reads a JSON array of comment objects. Null or empty input gives an empty list, and a
     * JSONException keeps the comments parsed before the failing element. The keys map user_id to
     * user name, user_name to avatar and user_nickname to alias, the same pairing that
     * commentsToJson writes, so a round trip keeps each value in its place. Comment text passes
     * through emoji decoding.
     */
    public static ArrayList<Comment> parseComments(String json) {
        ArrayList<Comment> result = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Comment c = new Comment();
                    c.setCommentId(object.optString("id"));
                    c.setContent(EmojiUtils.decodeEmoji(object.optString("comment_content")));
                    c.setUserName(object.optString("user_id"));
                    c.setUserAvatar(object.optString("user_name"));
                    c.setUserAlias(object.optString("user_nickname"));
                    c.setTime(object.optString("comment_createtime"));
                    c.setThumbUrls(object.optString("thumb_urls"));
                    c.setOriginUrls(object.optString("origin_urls"));
                    c.setReplyUserName(object.optString("reply_user_name"));
                    // A missing sending_state reads as 0.
                    c.setSendingState(object.optInt("sending_state", 0));
                    // Mentions are set only when atinfos is present and not JSON null; otherwise
                    // the comment keeps its own default.
                    if (object.has("atinfos") && !object.isNull("atinfos")) {
                        JSONArray atArray = object.getJSONArray("atinfos");
                        List<AtUser> atUsers = new ArrayList<AtUser>();
                        for (int j = 0; j < atArray.length(); j++) {
                            JSONObject obj = atArray.getJSONObject(j);
                            atUsers.add(new AtUser(obj.optString("userId"),
                                    obj.optString("nickName")));
                        }
                        c.setAtUsers(atUsers);
                    }
                    result.add(c);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Does the reverse of parseComments. It returns an empty string, not an empty JSON array, for
     * a null or empty list or when a JSONException occurs. Image addresses come from the display
     * getters, and atinfos is written only for a non-empty mention list.
     */
    public static String commentsToJson(List<Comment> comments){
        String json = "";
        if (comments != null && !comments.isEmpty()) {
            try {
                JSONArray commentArray = new JSONArray();
                for (int i = 0; i < comments.size(); i++) {
                    JSONObject obj = new JSONObject();
                    Comment com = comments.get(i);
                    obj.put("id", com.getCommentId());
                    obj.put("comment_content", com.getContent());
                    obj.put("user_id", com.getUserName());
                    obj.put("user_name", com.getUserAvatar());
                    obj.put("user_nickname", com.getUserAlias());
                    obj.put("comment_createtime", com.getTime());
                    obj.put("origin_urls", com.getDisplayOriginUrl());
                    obj.put("thumb_urls", com.getDisplayThumbUrl());
                    obj.put("reply_user_name",com.getReplyUserName());
                    obj.put("sending_state", com.getSendingState());
                    if (com.getAtUsers() != null && !com.getAtUsers().isEmpty()) {
                        JSONArray atArray = new JSONArray();
                        List<AtUser> atUsers = com.getAtUsers();
                        for (int j = 0; j < atUsers.size(); j++) {
                            AtUser at = atUsers.get(j);
                            JSONObject atObj = new JSONObject();
                            atObj.put("userId", at.getUserId());
                            atObj.put("nickName", at.getNickName());
                            atArray.put(atObj);
                        }
                        obj.put("atinfos", atArray);
                    }
                    if (com.getCommentPhoto() != null) {
                    }
                    commentArray.put(obj);
                }
                json = commentArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static String commentsToString(List<Comment> comments) {
        return commentsToJson(comments);
    }

    public static String atUsersToString(List<AtUser> atUsers) {
        return atUsersToJson(atUsers);
    }

    /**
     * Returns an empty string for null or empty input or on a JSONException; otherwise it returns
     * an array of objects with userId and nickName.
     */
    public static String atUsersToJson(List<AtUser> atUsers) {
        String json = "";
        if (atUsers != null && !atUsers.isEmpty()) {
            try {
                JSONArray array = new JSONArray();
                for (AtUser atUser : atUsers) {
                    JSONObject obj = new JSONObject();
                    obj.put("userId", atUser.getUserId());
                    obj.put("nickName", atUser.getNickName());
                    array.put(obj);
                }
                json = array.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Unlike parseComments, this returns null for null or empty text, so callers must check for
     * null; a JSONException leaves the entries read before it.
     */
    public static List<AtUser> parseAtUsers(String json) {
        List<AtUser> result = null;
        if (!TextUtils.isEmpty(json)) {
            result = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    result.add(new AtUser(obj.optString("userId"), obj.optString("nickName")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Calls equals on the uid from AccountPrefs, so a null uid or a null author throws instead of
     * returning false.
     */
    public boolean isOwnFeed() {
        return AccountPrefs.getAppUid(XApplication.getContext()).equals(user.getUserId());
    }

    /**
     * All four topic getters return the same CircleTopic object, which is created with the feed
     * and not reassigned in this class.
     */
    public CircleTopic getTopic() {
        return topic;
    }

    public CircleTopic getSubject() {
        return topic;
    }

    public CircleTopic getCircleSubject() {
        return topic;
    }

    public CircleTopic getCircleTopic() {
        return topic;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getUsInfo() {
        return usInfo;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setCommentInputCache(String commentInputCache) {
        this.commentInputCache = commentInputCache;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** The origin mode that the feed's photos take when they are parsed. */
    public Photo.OriginMode getOriginMode() {
        return originMode;
    }

    /**
     * True while none of the photos knows the address of its real (unwatermarked) original yet.
     */
    public boolean needRealUrls() {
        // An empty photo list also yields true.
        for (Photo photo : getPhotos()) {
            if (!TextUtils.isEmpty(photo.getRealUrl())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the base class's video time.
     */
    public int getMediaInfo() {
        return getVideoTime();
    }

    public void setFavorite(boolean favorite) {
        setFavorited(favorite);
    }

    public void setFavoriteCount(int favoriteCount) {
        setFavCount(favoriteCount);
    }

    public void setShareTime(String shareTime) {
        setCreateTime(shareTime);
    }

    public String getPublishTime() {
        return getCreateTime();
    }

    public String getUserId() {
        return getAuthorId();
    }

    public Photo getPhoto() {
        return getCover();
    }

    public int getShareTotal() {
        return forwardCount;
    }

    public int getLikeCount() {
        return thumbCount;
    }

    /**
     * Returns null when there is no author.
     */
    public String getAvatarUrl() {
        return user == null ? null : user.getAvatar();
    }

    /** Whether the post forwards another one; its own words are then the forward content. */
    public boolean isForwarded() {
        return forwarded;
    }

    public String getForwardContent() {
        return forwardContent;
    }

    private boolean forwarded;
    private String forwardContent;
}
