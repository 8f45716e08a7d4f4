package cn.dradaria.neoshare.contest.model;

import java.io.Serializable;
import java.util.List;

/**
 * The voting stage of a contest: whether votes are open, its name and time span, the days and
 * hours left, and the groups voted on.
 */
public class ContestVoteInfo implements Serializable {

    private boolean canvote;
    private String name;
    private long beginTime;
    private long endTime;
    private int last_day;
    private int last_hour;
    private List<InnerGroup> groups;

    public boolean isCanvote() {
        return canvote;
    }

    public void setCanvote(boolean canvote) {
        this.canvote = canvote;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getLast_day() {
        return last_day;
    }

    public void setLast_day(int last_day) {
        this.last_day = last_day;
    }

    public int getLast_hour() {
        return last_hour;
    }

    public void setLast_hour(int last_hour) {
        this.last_hour = last_hour;
    }

    public List<InnerGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<InnerGroup> groups) {
        this.groups = groups;
    }
}
