/*
 * Holds a fixed load type, set only in the constructor, and a settable user id; ProfileLoader
 * reads both once.
 */
package cn.dradaria.neoshare.profile;

public class ProfileRequest {
    private int type;
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ProfileRequest(int type) {
        super();
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
