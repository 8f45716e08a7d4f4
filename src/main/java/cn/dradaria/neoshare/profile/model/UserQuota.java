/*
 * Derives a points cap from a User's verification and special-follow flags.
 */
package cn.dradaria.neoshare.profile.model;

import cn.dradaria.neoshare.feed.model.User;

public class UserQuota {

    private User user;

    public UserQuota(User user) {
        this.user = user;
    }

    /**
     * A null user yields 1000. Otherwise an unverified user gets 4000, a verified user with the
     * special-follow flag gets 2000, and any other verified user gets 3000.
     */
    public int getPointsCap() {
        if (user != null) {
            return !user.isVerified() ? 4000 : (user.isSpecialFollow() ? 2000 : 3000);
        } else {
            return 1000;
        }
    }

    public User getUser() {
        return user;
    }
}
