/*
 * A comment on a feed that can be sent through a Parcel, carrying its text, reply target, time,
 * send state, image URLs and author. The author's details live in a nested User, and the user
 * getters and setters read and write that object. compareByTime sets the display order: it sorts
 * by send state first, then by parsed time, and uses the numeric id to break ties between DONE
 * comments. CommentTimeComparator wraps that order with the arguments swapped, so newer comments
 * come first. Equality and hash code depend only on id.
 */
package cn.dradaria.neoshare.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class Comment implements Parcelable{
	/**
	 * compareByTime compares the ordinals of these constants, so changing their order changes how
	 * comments in different states are sorted.
	 */
	public enum SendState {
		/**
		 * 待发送
		 */
		SENDING,
		/**
		 * 发送失败
		 */
		FAILED,
		/**
		 * 发送完成
		 */
		DONE,
		/**
		 * 从未发送
		 */
		IDLE,
		/**
		 * 删除中
		 */
		DELETING
	}
	
	private String id;

	private String content;

	private String replyId;
	
	private String time;

	private String feedId;
	
	private SendState state;
	
	/**
	 * Never null: the constructor creates one and setUser ignores null.
	 */
	private User user;
	
	private String thumbUrls;
	private String originUrls;
	
	private String localEditPhotoPath;
	
	public String getLocalEditPhotoPath() {
		return localEditPhotoPath;
	}

	public void setLocalEditPhotoPath(String localEditPhotoPath) {
		this.localEditPhotoPath = localEditPhotoPath;
	}

	public String getThumbUrls() {
		return thumbUrls;
	}

	public void setThumbUrls(String thumbUrls) {
		this.thumbUrls = thumbUrls;
	}

	public String getOriginUrls() {
		return originUrls;
	}

	public void setOriginUrls(String originUrls) {
		this.originUrls = originUrls;
	}
	
	/**
	 * id and user start non-null so equals, hashCode and the user delegates work at once. Content,
	 * time, feedId and replyId stay null until they are set.
	 */
	public Comment() {
		id = "";
		thumbUrls = "";
		localEditPhotoPath = "";
		user = new User();
		state = SendState.DONE;
	}

	public Comment(Parcel in){
		// Calls the default constructor first, so any field the Parcel does not overwrite keeps
		// its default.
		this();
		
		id = in.readString();
		content = in.readString();
		// valueOf throws if the text is not a constant name; writeToParcel writes state.name(), so
		// a round trip stays valid.
		state = SendState.valueOf(in.readString());
		feedId = in.readString();
		time= in.readString();
		replyId = in.readString();
		// Read order must match writeToParcel exactly. The last three values are written with
		// writeValue and read back with readValue.
		user  = (User) in.readValue(User.class.getClassLoader());
		localEditPhotoPath  = (String) in.readValue(String.class.getClassLoader());
		thumbUrls  = (String) in.readValue(String.class.getClassLoader());
		originUrls  = (String) in.readValue(String.class.getClassLoader());
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return user.getUserId();
	}

	public void setUserId(String userId) {
		user.setUserId(userId);
	}

	public String getUserName(){
		return user.getName();
	}
	
	public void setUserName(String userName){
		user.setName(userName);
	}
	
	public String getUserAvatar() {
		return user.getDisplayName();
	}

	public void setUserAvatar(String userAvatar) {
		user.setNickname(userAvatar);
	}

	public String getUserNickname() {
		return user.getAvatarUrl();
	}

	public void setUserNickname(String userNickname) {
		user.setAvatarUrl(userNickname);
	}

	public int getUserLevel() {
		return user.getLevel();
	}

	public void setUserLevel(int userLevel) {
		user.setLevel(userLevel);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public SendState getState() {
		return state;
	}

	public void setState(SendState state) {
		this.state = state;
	}

	public String getReplyId() {
		return replyId;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}
	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}
	
	public void setUser(User user){
		// A null argument is ignored, so the current user is kept.
		if (user != null)
			this.user = user;
	}
	
	/**
	 * When the states differ, the result is obj's ordinal minus this one's; for example, this
	 * FAILED (1) against obj DONE (2) gives 1. When both are DONE with equal parsed times, the ids
	 * are read as longs: "12" against "9" gives a difference of 3, so the result is 1. Otherwise
	 * the parsed times are compared. Times must match yyyy-MM-dd HH:mm:ss, because parseDate
	 * returns null on failure and the next call would throw.
	 */
	public int compareByTime(Comment obj) {
		int result;
		if (obj.state.equals(this.state)) {
			if(this.state.equals(SendState.DONE)){
				Date from = parseDate(this.time);
				Date to = parseDate(obj.time);
				if(from.getTime() == to.getTime()){
					long diff = Long.parseLong(this.id) - Long.parseLong(obj.id);
					result = diff > 0L ? 1 : (diff < 0L ? -1 : 0);
					return result;
				}
			}
			result = parseDate(this.time).compareTo(parseDate(obj.time));
		} else {
			result = obj.state.ordinal() - this.state.ordinal();
		}
		return result;
	}

	private static Date parseDate(String date) {
		Date feedDate = null;
		// A new formatter is built on each call and uses the default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			feedDate = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return feedDate;
	}

	/**
	 * Calls rhs.compareByTime(lhs), which reverses the order: lower-ordinal states first, then
	 * later times first, then larger ids first. A null on either side compares as equal.
	 */
	public static final class CommentTimeComparator implements
			Comparator<Comment> {

		@Override
		public int compare(Comment lhs, Comment rhs) {
			if (lhs == null || rhs == null) {
				return 0;
			}
			return rhs.compareByTime(lhs);
		}

	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!(o instanceof Comment))
			return false;

		Comment comment = (Comment) o;
		// Only id is compared, so two comments with the same id but different content are equal.
		if (!this.id.equals(comment.id))
			return false;

		return true;
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
        	// Builds the object through the Parcel constructor, which reads the fields in the
        	// order writeToParcel wrote them.
        	Comment comment = new Comment(source);
            return comment;
        }

        @Override
        public Object[] newArray(int size) {
            return new Comment[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor. replyUserName and sendingState are
		// not written, so a copy rebuilt from the Parcel has them as null and 0.
		dest.writeString(id);
		dest.writeString(content);
		// name() is called on state, so state must not be null when the comment is parceled.
		dest.writeString(state.name());
		dest.writeString(feedId);
		dest.writeString(time);
		dest.writeString(replyId);
		dest.writeValue(user);
		dest.writeValue(localEditPhotoPath);
		dest.writeValue(thumbUrls);
		dest.writeValue(originUrls);
	}

	
	private String replyUserName;
	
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
	 * An int kept separately from the SendState in state; nothing in this class connects the two.
	 */
	private int sendingState;
	
	@Override
	public String toString() {
		return "Comment{"
				+ "id='" + id + '\''
				+ ", content='" + content + '\''
				+ ", replyId='" + replyId + '\''
				+ ", time='" + time + '\''
				+ ", feedId='" + feedId + '\''
				+ ", state=" + state
				+ ", user=" + user
				+ ", thumbUrls='" + thumbUrls + '\''
				+ ", originUrls='" + originUrls + '\''
				+ ", localEditPhotoPath='" + localEditPhotoPath + '\''
				+ ", replyUserName='" + replyUserName + '\''
				+ ", sendingState=" + sendingState
				+ '}';
	}
}
