/*
 * Carries one contest's details (state, times, links, award text, post counts, groups, awards and
 * vote info) and can be passed through either a Parcel or Java serialization. writeToParcel and
 * the Parcel constructor must handle fields in the same order and with matching types, since a
 * Parcel holds no field names; CREATOR rebuilds instances from that stream. Two static converters
 * map between Contest and NeoLabel, copying the fields both models share.
 */
package cn.dradaria.neoshare.discovery.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.dradaria.neoshare.contest.model.ContestVoteInfo;
import cn.dradaria.neoshare.contest.model.InnerGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contest implements Parcelable, Serializable {
	/**
	 * Fixed id for Java serialization; changing it makes Contest data serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 2827441505618627141L;
	private int id;// 活动ID
	private String name;// 活动的名称
	private String description;// 活动描述
	/**
	 * Holds one of the CONTEST_ codes below: 1 ongoing, 2 judging, 3 ended.
	 */
	private int state;// 活动发布状态
	public static final int CONTEST_ONGOING = 1; // 活动进行中
	public static final int CONTEST_ONCHOSING = 2; // 活动评选中
	public static final int CONTEST_END = 3;// 活动结束
	private int type;// 活动的类型
	private String cover;// 活动详情封面
	private String detailLink;// 活动详情链接
	private String awardDesc;// 奖励说明文案
	private int awardState;// 奖励领取状态
	/**
	 * Both times are longs moved with writeLong and readLong; this class does not fix their unit.
	 */
	private long beginTime;// 活动开始时间
	private long endTime;// 活动结束时间
	private String wapLink;// 活动wap页链接
	private String awardShortDesc;// 奖励简短说明
	private int selectedPostCount;// 作品入选数量
	private int totalPostCount;// 活动发布的作品总数
	private boolean hasGroup;// 是否分组
	private boolean canVote;// 是否能够进行投票
	/**
	 * Remaining days as received; it is not derived from beginTime or endTime here.
	 */
	private int lastDay;// 活动剩余天数
    private boolean needQualification;// 是否需要资格验证
    private String qualificationLink;// 资格验证链接

    private int photoLimitedCount;//参加活动作品数限制

	/**
	 * Written with writeValue, so it may be null, and it is read back with readValue and the
	 * class's own loader.
	 */
	private ContestVoteInfo voteInfo;

	/**
	 * Written as typed lists, so InnerGroup and PreviewedAward must both be Parcelable with a
	 * CREATOR, which the reader passes to readTypedList.
	 */
	private List<InnerGroup> innerGroups;

	private List<PreviewedAward> previewedAwards;


	public Contest() {
	}

	/**
	 * No file descriptors are written, so 0 is returned.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(state);
		dest.writeInt(type);
		dest.writeString(cover);
		dest.writeString(detailLink);
		dest.writeString(awardDesc);
		dest.writeInt(awardState);
		dest.writeLong(beginTime);
		dest.writeLong(endTime);
		dest.writeString(wapLink);
		dest.writeInt(selectedPostCount);
		dest.writeInt(totalPostCount);
		// Booleans go out as the int 1 or 0; the reader treats only 1 as true.
		dest.writeInt(hasGroup ? 1 : 0);
		dest.writeInt(canVote ? 1 : 0);
		dest.writeInt(lastDay);
		dest.writeInt(needQualification ? 1 : 0);
		dest.writeString(qualificationLink);
		dest.writeString(awardShortDesc);
		// Typed lists record their length before the items, so a null or empty list still takes a
		// slot and the later fields stay aligned.
		dest.writeTypedList(innerGroups);
		dest.writeTypedList(previewedAwards);
		dest.writeValue(voteInfo);
		dest.writeInt(photoLimitedCount);
	}

	/**
	 * Fills fields from a Parcel written by writeToParcel. Reading in any other order shifts every
	 * later value; for example, swapping the state and type reads would put each value in the
	 * other field.
	 */
	public Contest(Parcel source) {
		id = source.readInt();
		name = source.readString();
		description = source.readString();
		state = source.readInt();
		type = source.readInt();
		cover = source.readString();
		detailLink = source.readString();
		awardDesc = source.readString();
		awardState = source.readInt();
		beginTime = source.readLong();
		endTime = source.readLong();
		wapLink = source.readString();
		selectedPostCount = source.readInt();
		totalPostCount = source.readInt();
		hasGroup = source.readInt() == 1;
		canVote = source.readInt() == 1;
		lastDay = source.readInt();
		needQualification = source.readInt() == 1;
		qualificationLink = source.readString();
		awardShortDesc = source.readString();
		// Fields start null in a freshly built object, so this check always passes and each list
		// is created before readTypedList adds the stored items to it.
		if (innerGroups == null) {
			innerGroups = new ArrayList<InnerGroup>();
		}
		source.readTypedList(innerGroups, InnerGroup.CREATOR);
		if (previewedAwards == null) {
			previewedAwards = new ArrayList<PreviewedAward>();
		}
		source.readTypedList(previewedAwards, PreviewedAward.CREATOR);
		// The class loader lets readValue rebuild ContestVoteInfo; a null written by writeValue
		// reads back as null.
		voteInfo = (ContestVoteInfo) source
				.readValue(ContestVoteInfo.class.getClassLoader());
		photoLimitedCount = source.readInt();
	}

	/**
	 * Android finds this field by name to rebuild Contest objects; createFromParcel delegates to
	 * the Parcel constructor.
	 */
	public static Parcelable.Creator<Contest> CREATOR = new Parcelable.Creator<Contest>() {

		@Override
		public Contest[] newArray(int size) {
			return new Contest[size];
		}

		@Override
		public Contest createFromParcel(Parcel source) {
			return new Contest(source);
		}
	};

	/**
	 * Builds a new Contest from the label's contest fields. description, type, awardState,
	 * hasGroup and lastDay are not copied and stay at their defaults. canVote is taken from the
	 * vote info only when the label has one, otherwise it stays false.
	 */
	public static Contest convertNeoLabelToContest(NeoLabel label) {
		Contest contest = new Contest();
		contest.setId(label.getId());
		contest.setName(label.getName());
		contest.setCover(label.getCover());
		contest.setDetailLink(label.getReferralLink());
		contest.setAwardDesc(label.getAwardDescription());
		contest.setState(label.getContestState());
		contest.setBeginTime(label.getStartTime());
		contest.setEndTime(label.getExpirationTime());
		contest.setWapLink(label.getHomeLink());
		contest.setSelectedPostCount(label.getSelectedWorksCount());
		contest.setTotalPostCount(label.getTotalPost());
		if (label.getContestvoteinfo() != null) {
			contest.setCanVote(label.getContestvoteinfo().isCanvote());
		}
		contest.setNeedQualification(label.isNeedQualification());
		contest.setQualificationLink(label.getQualificationLink());
		contest.setInnerGroups(label.getInnerGroups());
		contest.setPreviewedAwards(label.getPreviewedAwards());
		contest.setAwardDesc(label.getAwardDescription());
		contest.setAwardShortDesc(label.getShortAwardDesc());
		contest.setVoteInfo(label.getContestvoteinfo());
		contest.setPhotoLimitedCount(label.getPostLimit());
		return contest;
	}

	/**
	 * Reverse of convertNeoLabelToContest. The label type is always set to external_activity, and
	 * description, type, awardState, hasGroup, canVote and lastDay are not carried over.
	 * innerGroups is cast to ArrayList, so it must be an ArrayList or null, or the cast throws
	 * ClassCastException.
	 */
	public static NeoLabel convertContestToNeolabel(Contest contest) {
		NeoLabel label = new NeoLabel();
		label.setId(contest.getId());
		label.setName(contest.getName());
		label.setType("external_activity");
		label.setCover(contest.getCover());
		label.setReferralLink(contest.getDetailLink());
		label.setAwardDescription(contest.getAwardDesc());
		label.setContestState(contest.getState());
		label.setStartTime(contest.getBeginTime());
		label.setExpirationTime(contest.getEndTime());
		label.setHomeLink(contest.getWapLink());
		label.setSelectedWorksCount(contest.getSelectedPostCount());
		label.setTotalPost(contest.getTotalPostCount());
		label.setNeedQualification(contest.isNeedQualification());
		label.setQualificationLink(contest.getQualificationLink());
		label.setInnerGroups((ArrayList<InnerGroup>) contest.getInnerGroups());
		label.setPreviewedAwards(contest.getPreviewedAwards());
		label.setAwardDescription(contest.getAwardDesc());
		label.setShortAwardDesc(contest.getAwardShortDesc());
		label.setContestvoteinfo(contest.getVoteInfo());
        label.setPostLimit(contest.getPhotoLimitedCount());
		return label;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getDetailLink() {
		return detailLink;
	}

	public void setDetailLink(String detailLink) {
		this.detailLink = detailLink;
	}

	public String getAwardDesc() {
		return awardDesc;
	}

	public void setAwardDesc(String awardDesc) {
		this.awardDesc = awardDesc;
	}

	public int getAwardState() {
		return awardState;
	}

	public void setAwardState(int awardState) {
		this.awardState = awardState;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getWapLink() {
		return wapLink;
	}

	public void setWapLink(String wapLink) {
		this.wapLink = wapLink;
	}

	public int getSelectedPostCount() {
		return selectedPostCount;
	}

	public void setSelectedPostCount(int selectedPostCount) {
		this.selectedPostCount = selectedPostCount;
	}

	public int getTotalPostCount() {
		return totalPostCount;
	}

	public void setTotalPostCount(int totalPostCount) {
		this.totalPostCount = totalPostCount;
	}

	public boolean hasGroup() {
		return hasGroup;
	}

	public void setHasGroup(boolean hasGroup) {
		this.hasGroup = hasGroup;
	}

	public boolean canVote() {
		return canVote;
	}

	public void setCanVote(boolean canVote) {
		this.canVote = canVote;
	}

	public int getLastDay() {
		return lastDay;
	}

	public void setLastDay(int lastDay) {
		this.lastDay = lastDay;
	}

	public boolean isNeedQualification() {
		return needQualification;
	}

	public void setNeedQualification(boolean needQualification) {
		this.needQualification = needQualification;
	}

	public String getQualificationLink() {
		return qualificationLink;
	}

	public void setQualificationLink(String qualificationLink) {
		this.qualificationLink = qualificationLink;
	}

	public String getAwardShortDesc() {
		return awardShortDesc;
	}

	public void setAwardShortDesc(String awardShortDesc) {
		this.awardShortDesc = awardShortDesc;
	}

	public List<InnerGroup> getInnerGroups() {
		return innerGroups;
	}

	public void setInnerGroups(List<InnerGroup> innerGroups) {
		this.innerGroups = innerGroups;
	}

	public List<PreviewedAward> getPreviewedAwards() {
		return previewedAwards;
	}

	public void setPreviewedAwards(List<PreviewedAward> previewedAwards) {
		this.previewedAwards = previewedAwards;
	}

	public ContestVoteInfo getVoteInfo() {
		return voteInfo;
	}

	public void setVoteInfo(ContestVoteInfo voteInfo) {
		this.voteInfo = voteInfo;
	}

    public int getPhotoLimitedCount() {
        return photoLimitedCount;
    }

    public void setPhotoLimitedCount(int photoLimitedCount) {
        this.photoLimitedCount = photoLimitedCount;
    }

    /**
     * Lists every field, including the two lists and voteInfo through their own toString, with
     * string fields wrapped in single quotes.
     */
    @Override
	public String toString() {
		return "Contest{" + "id=" + id + ", name='" + name + '\''
				+ ", description='" + description + '\'' + ", state=" + state
				+ ", type=" + type + ", cover='" + cover + '\''
				+ ", detailLink='" + detailLink + '\'' + ", awardDesc='"
				+ awardDesc + '\'' + ", awardState=" + awardState
				+ ", beginTime=" + beginTime + ", endTime=" + endTime
				+ ", wapLink='" + wapLink + '\'' + ", selectedPostCount="
				+ selectedPostCount + ", totalPostCount=" + totalPostCount
				+ ", hasGroup=" + hasGroup + ", canVote=" + canVote
				+ ", lastDay=" + lastDay + ", needQualification="
				+ needQualification + ", qualificationLink='"
				+ qualificationLink + '\'' + ", awardShortDesc='"
				+ awardShortDesc + '\'' + ", innerGroups=" + innerGroups
				+ ", previewedAwards=" + previewedAwards + ", voteInfo="
                + voteInfo + ", photoLimitedCount=" + photoLimitedCount+ '}';
	}
}
