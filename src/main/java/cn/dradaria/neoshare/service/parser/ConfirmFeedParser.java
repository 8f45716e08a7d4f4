/*
 * Reads a share confirmation response and normalises its status code. On success it records the
 * relation code and builds a ShareInfo from the data object. On code 900010 it sends a token error
 * broadcast if the stored app uid is not the default one. Callers call parse and then read
 * getCode, getRelationCode and getShareResult. Those values keep whatever an earlier call set
 * whenever a later call does not set them.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.share.model.ShareInfo;
import cn.dradaria.neoshare.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmFeedParser {

    private final String dataKey       = "data";

    private final String codeKey       = "code";

    private final String relationCodeKey = "relationCode";

    private ShareInfo     shareResult;
    private int code;
    private int relationCode;

    public ShareInfo getShareResult() {
        return shareResult;
    }

    public int getCode() {
        return code;
    }

    public int getRelationCode() {
        return relationCode;
    }
    public void parse(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            // A code of "0" becomes 1, and anything else is read as a number with -1 as the
            // fallback. For example, "900010" gives 900010, "abc" or a missing key gives -1, and a
            // server code of "1" also counts as success.
            String codeStr = json.optString(codeKey, "");
            if ("0".equals(codeStr)) {
                code = 1;
            } else {
                code = json.optInt(codeKey, -1);
            }
            if (code == 1) {
                relationCode = json.optInt(relationCodeKey, -1);
                parseShare(json.optString(dataKey));
            } else if ("900010".equals("" + code)) {// error 900010 with a non-default uid: send the token error broadcast
                if (!AccountPrefs.isAppUidDefault(XApplication.getContext())) {
                    CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(),
                            "fetch_dynamic_recommend_circle");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each key is copied into the ShareInfo setter used below it, and the key names differ from
     * the setter names, so anything reading shareResult must use the same pairing.
     */
    private void parseShare(String sharestr) {
        // Every exception, including bad JSON or a wrong value type, is swallowed. shareResult is
        // then left partly filled, or unchanged when the text is not a JSON object.
        try {

            LogUtil2.logDebugTag("ConfirmFeedCompleteParser", "data=" + sharestr);
            JSONObject json = new JSONObject(sharestr);
            shareResult = new ShareInfo();
            if (json.has("postId")) {
                shareResult.setTitle(json.getString("postId"));
            }
            if (json.has("createTime")) {
                shareResult.setContent(json.getString("createTime"));
            }
            if (json.has("coverThumbnailUrl")) {
                shareResult.setLocation(json.getString("coverThumbnailUrl"));
            }
            if (json.has("coverDetailUrl")) {
                shareResult.setUrl(json.getString("coverDetailUrl"));
            }

            if (json.has("coverDetailWidth")) {
                shareResult.setStatus(json.getInt("coverDetailWidth"));
            }

            if (json.has("coverDetailHeight")) {
                shareResult.setProgress(json.getInt("coverDetailHeight"));
            }
            if (json.has("webUrl")) {
                shareResult.setThumbPath(json.getString("webUrl"));
            }
            if (json.has("type")) {
                shareResult.setHeight(json.getInt("type"));
            }
            if (json.has("videoUrl")) {
                shareResult.setMd5(json.getString("videoUrl"));
            }
            if (json.has("videoTime")) {
                shareResult.setWidth(json.getInt("videoTime"));
            }
            if (json.has("is_pano")) {
                // An is_pano of 1 sets true, and any other integer sets false.
                shareResult.setFinished(json.getInt("is_pano") == 1 ? true : false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
