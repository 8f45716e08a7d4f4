package cn.dradaria.neoshare.discovery.model;

import cn.dradaria.neoshare.contest.model.InnerGroup;

import java.util.ArrayList;

/**
 * A photo contest's page: the {@link Contest} that the detail request gives, under the names that
 * the photo contest screens call, with the link of its awards page.
 */
public class ContestDetail {

    private final Contest contest;
    private final String awardsLink;

    public ContestDetail(Contest contest, String awardsLink) {
        this.contest = contest;
        this.awardsLink = awardsLink;
    }

    public int getActionId() {
        return contest.getId();
    }

    public String getName() {
        return contest.getName();
    }

    /** The contest's label, which its works are posted under: its name. */
    public String getLabelName() {
        return contest.getName();
    }

    public String getShareName() {
        return contest.getName();
    }

    public String getCoverUrl() {
        return contest.getCover();
    }

    /** The header shows the cover; a contest with neither cover nor description gets the compact one. */
    public String getHeaderImage() {
        return contest.getCover();
    }

    public String getHeaderText() {
        return contest.getDescription();
    }

    public String getDescription() {
        return contest.getDescription();
    }

    public String getAwardsDescription() {
        return contest.getAwardDesc();
    }

    public String getAwardsLink() {
        return awardsLink;
    }

    /** The awards are out once the contest has ended. */
    public boolean isAwardsAnnounced() {
        return contest.getState() == Contest.CONTEST_END;
    }

    /** "enable" while the contest takes works. */
    public String getJoinState() {
        return contest.getState() == Contest.CONTEST_ONGOING ? "enable" : "disable";
    }

    public String getDetailUrl() {
        return contest.getDetailLink();
    }

    public int getWorksCount() {
        return contest.getTotalPostCount();
    }

    public int getPostLimit() {
        return contest.getPhotoLimitedCount();
    }

    public ArrayList<InnerGroup> getInnerGroups() {
        if (contest.getInnerGroups() == null || contest.getInnerGroups() instanceof ArrayList) {
            return (ArrayList<InnerGroup>) contest.getInnerGroups();
        }
        ArrayList<InnerGroup> groups = new ArrayList<InnerGroup>(contest.getInnerGroups());
        contest.setInnerGroups(groups);
        return groups;
    }
}
