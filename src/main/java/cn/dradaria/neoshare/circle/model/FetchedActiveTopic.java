/*
 * Extends CircleTopic with the timing, reward, participation and display details of an active
 * topic, kept as plain fields behind getters and setters. Values are stored exactly as given.
 * Nothing checks that times are ordered or counts are non-negative, and no field is derived from
 * another.
 */
package cn.dradaria.neoshare.circle.model;

import java.util.List;

public class FetchedActiveTopic extends CircleTopic {

    /**
     * The times are longs in whatever unit the caller supplies; this class neither converts nor
     * compares them.
     */
    private long startTime;
    private long endTime;
    private long deadline;
    private long reviewTime;
    private long rewardAmount;
    /**
     * participantCount and rewardAmount are long, while rewardCount, maxCount and limit are int,
     * so a caller copying between them must handle narrowing.
     */
    private long participantCount;
    private int rewardCount;
    private String authorName;
    private List<String> images;
    private String summary;
    /**
     * Stays null until setStatus is called, so callers switching on getStatus must handle null.
     */
    private StatusType status;
    /**
     * Defaults to false.
     */
    private boolean featured;
    private int maxCount;
    private int limit;
    private String remark;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public void setReviewTime(long reviewTime) {
        this.reviewTime = reviewTime;
    }

    public long getRewardAmount() {
        return rewardAmount;
    }

    public void setRewardAmount(long rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public long getParticipantCount() {
        return participantCount;
    }

    public void setParticipantCount(long participantCount) {
        this.participantCount = participantCount;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    public void setRewardCount(int rewardCount) {
        this.rewardCount = rewardCount;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Each constant carries a fixed code: enable 1, check 2, beginsoon 3. Nothing here maps an int
     * back to a constant, so that conversion has to happen elsewhere.
     */
    public enum StatusType {
        enable(1), check(2), beginsoon(3);

        /**
         * Package-private and final, so only classes in this package can read the code.
         */
        final int nativeInt;

        private StatusType(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
