/*
 * Holds what is shared to a third-party app: image, title, link, description, feed id, a stored
 * flag and the user. It can be filled through Builder, through buildFrom(Feed) or through the
 * constructors. It is Parcelable so it can travel as an Intent extra, which ShareActivity.start()
 * relies on. The parcel constructor must read fields in the same order that writeToParcel() writes
 * them.
 */
package cn.dradaria.neoshare.sharesdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.CommonUtils;

/**
 * 用于封装分享到第三方的信息
 */
public class ForwardInfo implements Parcelable {

	private static final String TAG = ForwardInfo.class.getSimpleName();

	public static final Creator<ForwardInfo> CREATOR = new Creator<ForwardInfo>() {
		@Override
		public ForwardInfo createFromParcel(Parcel parcel) {
			return new ForwardInfo(parcel);
		}

		@Override
		public ForwardInfo[] newArray(int size) {
			return new ForwardInfo[size];
		}
	};

	/**
	 * 分享出去图片路径
	 */
	private String imageUrl;

	/**
	 * 标题
	 */
	private String title;

	/**
	 * 分享链接
	 */
	private String targetUrl;

	/**
	 * 描述
	 */
	private String description;

	private String feedId;

	private boolean stored;

	private User user;

	public ForwardInfo() {
	}

	/**
	 * Builder has no setter for feedId or stored, so feedId stays null and stored stays false for
	 * objects built this way.
	 */
	public ForwardInfo(Builder builder) {
		description = builder.description;
		imageUrl = builder.imageUrl;
		title = builder.title;
		targetUrl = builder.targetUrl;
		feedId = builder.feedId;
		user = builder.user;
	}

	public ForwardInfo(Parcel parcel) {
		// Reads fields in exactly the order writeToParcel() writes them. Any change to one side
		// must be made to the other.
		this();
		imageUrl = parcel.readString();
		title = parcel.readString();
		targetUrl = parcel.readString();
		description = parcel.readString();
		feedId = parcel.readString();
		stored = parcel.readInt() == 1;
		user = (User) parcel.readValue(User.class.getClassLoader());
	}

	/**
	 * Description, feedId and user stay null and stored stays false.
	 */
	public ForwardInfo(String imageUrl, String title, String targetUrl) {
		super();
		this.imageUrl = imageUrl;
		this.title = title;
		this.targetUrl = targetUrl;
	}

	/**
	 * Fills this instance in place and returns it for chaining. A null feed returns null and
	 * leaves every field as it was.
	 */
	public ForwardInfo buildFrom(Feed feed) {
		if (feed == null) {
			return null;
		}
		/*
		 * 分享那原始图片路径
		 */
		imageUrl = !TextUtils.isEmpty(feed.getCoverSource()) ? feed.getCoverSource()
				: feed.getCoverUrl();
		/*
		 * 预览图片路径
		 */
		String thumbUrl = feed.getCoverUrl();
		// thumbUrl is only logged and is not stored.
		LogUtil2.logErrorTag(TAG, "buildForwardInfo imageUrl:" + thumbUrl);
		String description = feed.getContent2();
		// No tags gives the description, or "" when that is empty too. Tags exactly 30 long are
		// joined to the description with no separator. Shorter tags get a dot, so tags "cat" and
		// description "hi" give "cat.hi". Longer tags, or any tags with an empty description, give
		// the tags alone. The description is used only here and the description field is left
		// unchanged.
		String title = TextUtils.isEmpty(feed.getTags()) ? TextUtils.isEmpty(description) ? ""
				: description : (feed.getTags().length() == 30 && !TextUtils.isEmpty(description)) ? feed
				.getTags() + description
				: (feed.getTags().length() < 30 && !TextUtils.isEmpty(description)) ? feed
						.getTags() + "." + description : feed.getTags();
		this.title = title;
		this.feedId = feed.getId();
		this.targetUrl = feed.getAddress();
		this.user = feed.getUser();
		this.stored = feed.getTop();
		return this;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		// The raw title is stored, and HTML is parsed out only on read. toString() shows the raw
		// value.
		return CommonUtils.parseHtmlTitle(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getDescription() {
		return CommonUtils.parseHtmlTitle(description);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public boolean isStored() {
		return stored;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}

	public User getUser() {
		return user;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageUrl);
		dest.writeString(title);
		dest.writeString(targetUrl);
		dest.writeString(description);
		dest.writeString(feedId);
		dest.writeInt(stored ? 1 : 0);
		dest.writeValue(user);
	}

	@Override
	public String toString() {
		return "ForwardInfo{" + "imageUrl='" + imageUrl + '\'' + ", title='"
				+ title + '\'' + ", targetUrl='" + targetUrl + '\''
				+ ", description='" + description + '\'' + ", feedId='" + feedId
				+ '\'' + ", isStored=" + stored + '}';
	}

	/**
	 * Collects the fields for the ForwardInfo(Builder) constructor. There is no way to set feedId
	 * here.
	 */
	public static class Builder {
		private String imageUrl;
		private String title;
		private String targetUrl;
		private String description;
		private String feedId;
		private User user;

		public Builder withImageUrl(String url) {
			imageUrl = url;
			return this;
		}

		public Builder withTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder withTargetUrl(String url) {
			targetUrl = url;
			return this;
		}

		public Builder withDescription(String desc) {
			description = desc;
			return this;
		}

		public Builder withUser(User user) {
			this.user = user;
			return this;
		}

		public ForwardInfo build() {
			return new ForwardInfo(this);
		}
	}
}
