/*
 * Holds one active user's profile and fills it from a JSON object string through onRawResponse,
 * the ResponseHandler callback. Each known key that is present overwrites its field through the
 * matching setter. Keys that are absent leave the field as it was, which on a new instance is null
 * for the strings and 0 for the two ints. toString prints every field for logging.
 */
package cn.dradaria.neoshare.discovery.model;

import cn.dradaria.neoshare.service.http.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveUser implements ResponseHandler {

    private String userId;
    private String userName;
    private String nickName;
    private String userSign;
    private String userImage;
    private int userSex;
    private int isV;
    private String userTitle;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public void setUserSex(int userSex) {
        this.userSex = userSex;
    }

    public void setIsV(int isV) {
        this.isV = isV;
    }

    public void setUserTitle(String userTitle) {
        this.userTitle = userTitle;
    }

    @Override
    public String toString() {
        return "NeoActiveUser{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", userSign='" + userSign + '\'' +
                ", userImage='" + userImage + '\'' +
                ", userSex=" + userSex +
                ", isV=" + isV +
                ", userTitle='" + userTitle + '\'' +
                '}';
    }

    /**
     * Parses response as a JSON object and copies only the keys it contains, so the same instance
     * can be filled in several passes. A malformed string or a value of the wrong type raises
     * JSONException, which is printed and swallowed. Values set before the failing key keep their
     * values, so the object can end up partly filled. LabelDetail calls this once for each entry
     * of its activeUsers array.
     */
    @Override
    public void onRawResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            if (object.has("userid")) {
                this.setUserId(object.getString("userid"));
            }
            if (object.has("username")) {
                this.setUserName(object.getString("username"));
            }
            if (object.has("nickname")) {
                this.setNickName(object.getString("nickname"));
            }
            if (object.has("usersign")) {
                this.setUserSign(object.getString("usersign"));
            }
            if (object.has("userimage")) {
                this.setUserImage(object.getString("userimage"));
            }
            if (object.has("usersex")) {
                this.setUserSex(object.getInt("usersex"));
            }
            if (object.has("isV")) {
                this.setIsV(object.getInt("isV"));
            }
            if (object.has("usertitle")) {
                this.setUserTitle(object.getString("usertitle"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
