/*
 * Holds a user's points state: current credit, a detail page URL, a level string, a level-up flag,
 * metal name and URL, user id and wealth. It implements Serializable and every field is an int,
 * boolean or String, so the object can be serialized as a whole; a new field must stay
 * serializable to keep that working.
 */
package cn.dradaria.neoshare.profile.model;

import java.io.Serializable;

/**
 * 用户积分信息
 */
public class UserPoints implements Serializable {

    private int credit;//当前积分
    private String creditDescUrl; //积分详情的网页
    private String level;//用户等级
    /**
     * The accessors are isLevelUp and setLevelUp; the setter's parameter is levelUp, and it is
     * assigned to this field.
     */
    private boolean isLevelUp;//是否升级了
    private String metalName;//勋章名称
    private String metalUrl;//勋章URL地址
    private String userId;
    /**
     * An int that defaults to 0 and is set independently of credit.
     */
    private int wealth;//财富值


    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public String getCreditDescUrl() {
        return creditDescUrl;
    }

    public void setCreditDescUrl(String creditDescUrl) {
        this.creditDescUrl = creditDescUrl;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public boolean isLevelUp() {
        return isLevelUp;
    }

    public void setLevelUp(boolean levelUp) {
        isLevelUp = levelUp;
    }

    public String getMetalName() {
        return metalName;
    }

    public void setMetalName(String metalName) {
        this.metalName = metalName;
    }

    public String getMetalUrl() {
        return metalUrl;
    }

    public void setMetalUrl(String metalUrl) {
        this.metalUrl = metalUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWealth(int wealth) {
        this.wealth = wealth;
    }

    public int getWealth() {
        return wealth;
    }
}
