package cn.dradaria.neoshare.feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.utils.MentionJsonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A comment on a feed.
 */
public class Comment implements Parcelable {
    /** Comment's unique id. */
    private String commentId = "";
    /** The feed which this comment belongs to. */
    private String feedId;
    /** The comment that this comment replies. */
    private String replyId;
    /** Comment's post time. */
    private String time;
    /** Comment's content. */
    private String content;
    /** Comment's state. */
    private State state = State.DONE;
    /** The user who writes this comment. */
    private User user = new User();
    private String thumbUrls = "";
    private String originUrls = "";
    private String localEditPhotoPath = "";
    private String replyUserName;
    private int sendingState;
    /** At user list of this comment. */
    private List<AtUser> atUsers = new ArrayList<AtUser>();

    private Photo commentPhoto;

    public int getSendingState() {
        return sendingState;
    }

    public void setSendingState(int sendingState) {
        this.sendingState = sendingState;
    }

    public String getReplyUserName() {
        return replyUserName;
    }

    public void setReplyUserName(String replyUserName) {
        this.replyUserName = replyUserName;
    }

    /**
     * Returns the comment photo's compressed local path or url; without a photo,
     * the local edit photo path.
     * @return photo path
     */
    public String getDisplayPhotoUrl() {
        // With a photo, the compressed local path is used only when the photo reports compression,
        // otherwise its url.
        return commentPhoto != null ? (commentPhoto.getCompress()? commentPhoto.getCompressLocalPath() : commentPhoto.getUrl()) : localEditPhotoPath;
    }

    public void setLocalEditPhotoPath(String localEditPhotoPath) {
        this.localEditPhotoPath = localEditPhotoPath;
    }

    public String getLocalEditPhotoPath() {
        return localEditPhotoPath;
    }

    /**
     * Returns the comment photo's compressed local path or url; without a photo,
     * the thumb urls.
     * @return thumb path
     */
    public String getDisplayThumbUrl() {
        return commentPhoto != null ? (commentPhoto.getCompress()? commentPhoto.getCompressLocalPath() : commentPhoto.getUrl()) : thumbUrls;
    }

    public void setThumbUrls(String thumbUrls) {
        this.thumbUrls = thumbUrls;
    }

    /**
     * Returns the comment photo's compressed local path; without a photo,
     * the origin urls.
     * @return origin path
     */
    public String getDisplayOriginUrl() {
        // Unlike the other display getters, this returns the compressed local path whenever a
        // photo is set, even if not compressed.
        return commentPhoto != null ? commentPhoto.getCompressLocalPath() : originUrls;
    }

    public void setOriginUrls(String originUrls) {
        this.originUrls = originUrls;
    }

    public Comment() {

    }
    /**
     * Read order must match writeToParcel field for field; the state travels as its enum name, so
     * renaming a State constant breaks parcels written with the old name.
     */
    public Comment(Parcel in) {
        this();
        this.commentId = in.readString();
        this.content = in.readString();
        this.state = State.valueOf(in.readString());
        this.feedId = in.readString();
        this.time = in.readString();
        this.replyId = in.readString();
        this.user = (User) in.readValue(User.class.getClassLoader());
        this.localEditPhotoPath = in.readString();
        this.thumbUrls = in.readString();
        this.originUrls = in.readString();
        this.sendingState = in.readInt();
        // Appends to the list created by the field initialiser, so it starts empty.
        in.readTypedList(this.atUsers, AtUser.CREATOR);
        this.commentPhoto = (Photo) in.readValue(Photo.class.getClassLoader());
        this.replyUserName = in.readString();
    }
    /**
     * @return comment's unique id
     */
    public String getCommentId() {
        return commentId;
    }
    /**
     * @param commentId comment's unique id
     */
    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    /**
     * These accessors map onto differently named User fields, e.g. the user name is stored as the
     * user id and the avatar as the name; callers must use matching getter/setter pairs.
     */
    public String getUserName() {
        return user.getUserId();
    }

    public void setUserName(String userName) {
        user.setUserId(userName);
    }

    public String getUserAvatar() {
        return user.getName();
    }

    public void setUserAvatar(String userAvatar) {
        user.setName(userAvatar);
    }

    public String getUserAlias() {
        return user.getDisplayName();
    }

    public void setUserAlias(String userAlias) {
        user.setNickname(userAlias);
    }

    public String getUserContact() {
        return user.getAvatarUrl();
    }

    public void setUserContact(String userContact) {
        user.setAvatarUrl(userContact);
    }

    /**
     * @return user's own level
     */
    public int getUserLevel() {
        return user.getLevel();
    }
    /**
     * @param level user's own level
     */
    public void setUserLevel(int level) {
        user.setLevel(level);
    }
    /**
     * @return comment's content
     */
    public String getContent() {
        return content;
    }
    /**
     * @param content comment's content
     */
    public void setContent(String content) {
        this.content = content;
    }
    /**
     * @return comment's current state
     */
    public State getState() {
        return state;
    }
    /**
     * @param state comment's current state; ignored if null
     */
    public void setState(State state) {
        // A null state keeps the current one, so state is never null after construction.
        if (state != null) {
            this.state = state;
        }
    }
    /**
     * @return the comment that this comment replies
     */
    public String getReplyId() {
        return replyId;
    }
    /**
     * @param replyId the comment that this comment replies
     */
    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }
    /**
     * @return comment's post time
     */
    public String getTime() {
        return time;
    }
    /**
     * @param time comment's post time
     */
    public void setTime(String time) {
        this.time = time;
    }
    /**
     * @return the feed which this comment belongs to
     */
    public String getFeedId() {
        return feedId;
    }
    /**
     * @param feedId the feed which this comment belongs to
     */
    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }
    /**
     * @param user user who writes this comment
     */
    public void setUser(User user) {
        // A null user keeps the existing one, so getters that dereference user do not hit null
        // through this setter.
        if (user != null) {
            this.user = user;
        }
    }
    /**
     * @return at user list
     */
    public List<AtUser> getAtUsers() {
        return atUsers;
    }
    /**
     * @param users at users of this comment
     */
    public void setAtUsers(List<AtUser> users) {
        // A null list keeps the existing list; a non-null list is stored as given, not copied.
        if (users != null) {
            this.atUsers = users;
        }
    }

    public Photo getCommentPhoto() {
        return commentPhoto;
    }

    public void setCommentPhoto(Photo commentPhoto) {
        this.commentPhoto = commentPhoto;
    }

    /**
     * Sorts in reverse of compareTo, putting newer DONE comments and lower-ordinal states first; a
     * null on either side compares as equal.
     */
    public static class CommentComparator implements Comparator<Comment> {

		@Override
		public int compare(Comment lhs, Comment rhs) {
            return compareReversed(lhs, rhs);
		}
		public int compareReversed(Comment lhs, Comment rhs) {
			if (lhs != null && rhs != null) {
                return rhs.compareTo(lhs);
			}
			return 0;
		}
    }

    /**
     * Comments in different states order by state ordinal, higher ordinal first. Same state: by
     * parsed time; DONE comments with equal times fall back to numeric comment id.
     */
    public int compareTo(Comment another) {
        if (another.getState().equals(this.getState())) {
            if (this.getState().equals(State.DONE)) {
                Date time1 = parseDate(this.getTime());
                Date time2 = parseDate(another.getTime());
                if (time1 != null && time2 != null) {
                    if (time1.getTime() == time2.getTime()) {
                        // Both ids must parse as longs; a non-numeric id throws
                        // NumberFormatException.
                        long result = Long.parseLong(this.getCommentId()) - Long.parseLong(another.getCommentId());
                        if (result > 0) {
                            // The long difference is reduced to its sign rather than cast to int,
                            // so large id gaps cannot overflow the result.
                            return 1;
                        } else if (result >= 0) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        return time1.compareTo(time2);
                    }
                }
            } else {
                Date time1 = parseDate(this.getTime());
                Date time2 = parseDate(another.getTime());
                if (time1 != null && time2 != null) {
                    return time1.compareTo(time2);
                }

            }
        } else {
            // Example: this DONE (2) against another SENDING (0) gives 0 - 2 = -2, so DONE sorts
            // before SENDING.
            return another.getState().ordinal() - this.getState().ordinal();
        }
        // Reached when either time is missing or unparsable; a missing time sorts before a
        // present one, and two missing times compare as equal.
        return (parseDate(this.getTime()) != null ? 1 : 0) - (parseDate(another.getTime()) != null ? 1 : 0);
    }

    /**
     * Returns null for an empty or unparsable time. Expects "yyyy-MM-dd HH:mm:ss", read in the
     * device's default time zone.
     */
    private Date parseDate(String time) {
        Date result = null;
        if (MentionJsonUtils.isEmpty(time)) {
                NeoLog.debug("comment is null");
        } else {
            try {
                // A new formatter per call, since SimpleDateFormat is not thread-safe.
                SimpleDateFormat formatDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                result = formatDateStr.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof Comment)) return false;
        // Identity is the comment id only, consistent with hashCode; a null id on the other
        // comment throws here.
        final String commentId = ((Comment) obj).getCommentId();
        return commentId.equals(this.getCommentId());
    }

    @Override
    public int hashCode() {
        return commentId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor exactly, including the user and photo written
     * as values that may be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(commentId);
        dest.writeString(content);
        dest.writeString(state.name());
        dest.writeString(feedId);
        dest.writeString(time);
        dest.writeString(replyId);
        dest.writeValue(user);
        dest.writeString(localEditPhotoPath);
        dest.writeString(thumbUrls);
        dest.writeString(originUrls);
        dest.writeInt(sendingState);
        dest.writeTypedList(atUsers);
        dest.writeValue(commentPhoto);
        dest.writeString(replyUserName);
    }

    public static final Parcelable.Creator<Comment> CREATOR
            = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * Ordinals drive compareTo across states, so reordering these constants changes sort order.
     */
    public enum State{
        SENDING,
        FAILED,
        DONE,
        IDLE,
        DELETING
    }

    @Override
    public String toString() {
        return "Comment{" +
                "id='" + commentId + '\'' +
                ", content='" + content + '\'' +
                ", replyId='" + replyId + '\'' +
                ", time='" + time + '\'' +
                ", feedId='" + feedId + '\'' +
                ", state=" + state +
                ", user=" + user +
                ", thumbUrls='" + thumbUrls + '\'' +
                ", originUrls='" + originUrls + '\'' +
                ", localEditPhotoPath='" + localEditPhotoPath + '\'' +
                ", replyUserName='" + replyUserName + '\'' +
                ", sendingState=" + sendingState +
                ", mAtUsers=" + atUsers +
                ", mCommentPhoto=" + commentPhoto +
                '}';
    }
}
