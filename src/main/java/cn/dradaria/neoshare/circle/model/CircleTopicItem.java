/*
 * Wraps a CircleTopic and a CircleUser for use as a list item. Most item setters and getters
 * forward to topic fields stored under other names, so the item's label and the topic field often
 * differ. The constructor picks a plain CircleTopic or an ActiveTopic from the type number. The
 * reward, time, participant and on-hold accessors cast to ActiveTopic, so they need an award or
 * credit item. The item is Parcelable and writes topic, user and visibility in that order.
 */
package cn.dradaria.neoshare.circle.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.discovery.model.PreviewedAward;

import java.util.List;

public class CircleTopicItem implements Parcelable {

    private CircleTopic topic;
    
    private CircleUser user;
    
    private List<PreviewedAward> previewedAwards;
    
    private int visibility;
    

    /**
     * Defaults to a normal topic.
     */
    public CircleTopicItem() {
		this(CircleTopic.CircleTopicType.normal.nativeInt);
	}
	
    /**
     * Compares topicType with the nativeInt of normal, award and credit; award and credit both
     * create an ActiveTopic. Any other number gives a plain CircleTopic whose type is not set
     * here. A fresh CircleUser is created in every case.
     */
    public CircleTopicItem(int topicType) {
    	if(topicType == CircleTopic.CircleTopicType.normal.nativeInt) {
    		this.topic = new CircleTopic();
        	this.topic.setType(CircleTopic.CircleTopicType.normal);
    	} else if(topicType == CircleTopic.CircleTopicType.award.nativeInt) {
    		this.topic = new ActiveTopic();
    		this.topic.setType(CircleTopic.CircleTopicType.award);
    	} else if(topicType == CircleTopic.CircleTopicType.credit.nativeInt) {
    		this.topic = new ActiveTopic();
    		this.topic.setType(CircleTopic.CircleTopicType.credit);
    	} else {
    		this.topic = new CircleTopic();
    	}
    	this.user = new CircleUser();
    }
    
    public void setSubject(String subject) {
        topic.setName(subject);
    }

    public void setDescription(String description) {
    	topic.setDescription(description);
    }

    public String getTitle() {
        // Only this getter tolerates a null topic; the other accessors dereference it directly.
        return topic == null ? null: topic.getName();
    }

    public String getSummary() {
        return topic.getDescription();
    }

    /**
     * The pairs cross over. setCoverUrl writes the topic id, which getLocation reads, while
     * setLocation writes the topic cover, which getCoverUrl reads. So setCoverUrl("a") followed by
     * getCoverUrl() does not return "a".
     */
    public void setCoverUrl(String coverUrl) {
    	topic.setTopicId(coverUrl);
    }

    /**
     * Category is stored in, and read back from, the topic's total feed count.
     */
    public void setCategory(int categoryId) {
    	topic.setTotalFeedCount(categoryId);
    }
    
    public int getCategory() {
    	return topic.getTotalFeedCount();
    }

    public String getCoverUrl() {
        return topic.getCover();
    }

    public void setLocation(String location) {
    	topic.setCover(location);
    }

    /**
     * Created time is written into the topic's update time; no getter here reads it back.
     */
    public void setCreatedTime(long createdTime) {
    	topic.setUpdateTime(createdTime);
    }

    public String getLocation() {
        return topic.getTopicId();
    }

    /**
     * One number is written to both the user role and the topic priority, so isManager and the
     * topic priority always agree after this call.
     */
    public void setRole(int role) {
    	user.setRole(role);
    	topic.setPriority(role);
    }

    /**
     * Signature and getAuthorName share the master circle id field, while setTitle and getSubtitle
     * share the master circle name field.
     */
    public void setSignature(String signature) {
    	topic.setMasterCircleId(signature);
    }

    public String getAuthorName() {
        return topic.getMasterCircleId();
    }

    public void setTitle(String title) {
    	topic.setMasterCircleName(title);
    }

    public String getSubtitle() {
        return topic.getMasterCircleName();
    }
    
	public CircleUser getUser() {
		return user;
	}

    /**
     * True when the user role is 1 or 2, the values CircleUser.isOwner and isAdmin test.
     */
    public boolean isManager() {
    	return user.isOwner() || user.isAdmin();
    }

    public CircleTopic getTopic() {
		return topic;
	}

    /**
     * Pinned state goes into the topic's default-topic flag, and isActive reads it back.
     */
    public void setPinned(boolean isPinned) {
    	topic.setDefaultTopic(isPinned);
    }
    
    public boolean isActive() {
    	return topic.isDefaultTopic();
    }
    
	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}
	
	/**
	 * On a normal item this cast throws ClassCastException. The same precondition holds for every
	 * accessor below that casts topic.
	 */
	public void setRewardName(String rewardName) {
		((ActiveTopic)topic).setCoverUrl(rewardName);
	}
	
	public String getRewardName() {
		return ((ActiveTopic)topic).getCoverUrl();
	}
	
	public List<PreviewedAward> getPreviewedAwards() {
		return previewedAwards;
	}

	public void setPreviewedAwards(List<PreviewedAward> previewedAwards) {
		this.previewedAwards = previewedAwards;
	}
	
	public void setEndTime(long endTime) {
		((ActiveTopic)topic).setEndTime(endTime);
	}

	public void setStartTime(long startTime) {
		((ActiveTopic)topic).setStartTime(startTime);
	}
	
	public void setRewardCount(int rewardCount) {
		((ActiveTopic)topic).setUserCount(rewardCount);
	}
	
	/**
	 * The number goes to the ActiveTopic status conversion, so it sets status rather than a count.
	 * getParticipantCount reads the user count, which setRewardCount writes.
	 */
	public void setParticipantCount(int size) {
		((ActiveTopic)topic).setStatusFromInt(size);
	}
	
	public ActiveTopic.StatusType getStatus() {
		// Checks the type before casting and falls back to finish for a non-active topic, so
		// unlike isOnHold it works on normal items.
		return topic instanceof ActiveTopic ? ((ActiveTopic) topic).getStatus() : ActiveTopic.StatusType.finish;
	}
	    
	/*
	 * For type of normal topic
	 */
	public boolean isSticky() {
		// These three report the topic type: isSticky means normal, isPending means award and
		// isOver means credit.
		return topic.isNormal();
	}
	
	public boolean isPending() {
		return topic.isAward();
	}
	
	public boolean isOver() {
		return topic.isCredit();
	}
	
	public boolean isPendingOrOver() {
		return topic.isAward() || topic.isCredit();
	}
	
	/*
	 * For status of hold topic
	 */
	public boolean isOnHold() {
		return ((ActiveTopic)topic).getStatus() == ActiveTopic.StatusType.hold;
	}
	
	public boolean isFinishedOrReviewing() {
		// True when the ActiveTopic status is finish or review.
		return ((ActiveTopic)topic).getStatus() ==ActiveTopic.StatusType.finish || ((ActiveTopic)topic).getStatus() == ActiveTopic.StatusType.review;
	}

	public int getParticipantCount() {
		return ((ActiveTopic)topic).getUserCount();
	}

	public void setRewardDescription(String rewardDesc) {
		((ActiveTopic)topic).setDescription2(rewardDesc);
	}

	public void setParticipantLimit(int limit) {
		((ActiveTopic)topic).setFeedCount(limit);
	}

	public int getMaxParticipants() {
		return ((ActiveTopic)topic).getFeedCount();
	}

	public void setImages(List<String> images) {
		((ActiveTopic)topic).setTags(images);
	}
	
	/**
	 * Image URL and author avatar share the topic's extra field.
	 */
	public String getImageUrl() {
		return topic.getExtra();
	}
	
	public void setAuthorAvatar(String imageUrl) {
		topic.setExtra(imageUrl);
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor. previewedAwards is not written, so it is null
        // after unparceling.
        dest.writeParcelable(topic, 0);
        dest.writeParcelable(user, 0);
        dest.writeInt(visibility);
    }

    protected CircleTopicItem(Parcel in) {
        // Reads back in exactly the order writeToParcel wrote: topic, user, visibility.
        topic = in.readParcelable(CircleTopic.class.getClassLoader());
        user = in.readParcelable(CircleUser.class.getClassLoader());
        visibility = in.readInt();
    }

    public static final Parcelable.Creator<CircleTopicItem> CREATOR = new Parcelable.Creator<CircleTopicItem>() {
        @Override
        public CircleTopicItem createFromParcel(Parcel source) {
            return new CircleTopicItem(source);
        }

        @Override
        public CircleTopicItem[] newArray(int size) {
            return new CircleTopicItem[size];
        }
    };
}
