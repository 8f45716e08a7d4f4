/*
 * Describes one upload batch: an id, an auth token and the list of items to send. buildParams
 * produces the per-item values that UploadTask sends as HTTP request headers.
 */
package cn.dradaria.neoshare.profile.upload;

import android.util.Base64;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

public class UploadRequest {

    private String requestId;
    private String auth;
    private List<UploadItem>  imagePathList;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public List<UploadItem> getImagePathList() {
        return imagePathList;
    }

    public void setImagePathList(List<UploadItem> imagePathList) {
        this.imagePathList = imagePathList;
    }

    /**
     * Builds a new map per call, so each item gets its own uuid while sharing the token and the
     * fixed values written here.
     */
    public HashMap<String, String> buildParams(String uuid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", auth);
        params.put("appid", "1");
        params.put("uuid", uuid);
        params.put("exif", "0");
        // The nickname is encoded as GBK bytes and then Base64 without line breaks, which keeps
        // the value to a single line as a header value must be.
        String username = Base64.encodeToString(AccountPrefs.getNickName(XApplication.getContext()).getBytes(Charset.forName("GBK")), Base64.NO_WRAP);
        params.put("username", username);
        params.put("ossWrite", "1");
        params.put("preprocessing", "9");
        return params;
    }

    @Override
    public String toString() {
        return "UploadRequest{" +
                "requestId='" + requestId + '\'' +
                ", auth='" + auth + '\'' +
                ", imagePathList=" + imagePathList +
                '}';
    }
}
