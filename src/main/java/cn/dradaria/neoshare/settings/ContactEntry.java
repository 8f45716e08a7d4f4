/*
 * Mutable record for one contact row, holding display text, the linked account id, the sort key
 * and the follow state, plus a loading flag the adapter toggles around network requests.
 */
package cn.dradaria.neoshare.settings;

import android.graphics.Bitmap;

public class ContactEntry {
    private String name;
    private String phone;
    private String nickname;
    private String userId;
    private String sign;
    private String avatarUrl;
    private Bitmap avatar;
    private String sortKey;
    /**
     * Starts at 2, which isFollowable rejects and ContactAdapter treats as "invite by SMS" until a
     * real relation is set.
     */
    private int followState = 2;
    /**
     * True while a follow or unfollow request is in flight; ContactAdapter shows a spinner instead
     * of the button while it is set.
     */
    private boolean loading;
    public boolean pending = false;
    /** The friend's id on Weibo, for a Weibo friend. */
    private String thirdId;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * True for states 0, 1 and 3, the same states for which ContactAdapter offers follow or
     * unfollow instead of an invite.
     */
    public boolean isFollowable() {
        return followState == 1 || followState == 3
                || followState == 0;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ContactEntry() {
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Leaves phone, userId and the other fields null and followState at its default of 2.
     */
    public ContactEntry(String name, String nickname, Bitmap avatar, String sortKey) {
        this.name = name;
        this.nickname = nickname;
        this.avatar = avatar;
        this.sortKey = sortKey;

    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public int getFollowState() {
        return followState;
    }

    public void setFollowState(int followState) {
        this.followState = followState;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean state) {
        pending = state;
    }

    public String getThirdId() {
        return thirdId;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }
}
