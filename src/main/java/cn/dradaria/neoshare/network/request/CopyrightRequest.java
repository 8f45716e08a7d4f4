package cn.dradaria.neoshare.network.request;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CopyrightRequest extends ApiRequest<Boolean> {
    @Override
    protected Boolean parseResponse(String response) {
        return parseCopyright(response);
    }

    public CopyrightRequest(String userId, ResultCallback<Boolean> callback) {
        super(ApiUrls.userCopyrightUrl(), callback);
        RequestParams params = new RequestParams();
        NeoLog.debug("copyrightRequest", "user_id: " + userId);
        // A null or empty id is left out, so the request is sent without user_id.
        if (!TextUtils.isEmpty(userId)) {
            params.put("user_id", userId);
        }
        setParams(params);
    }

    protected Boolean parseCopyright(String response) {
        JSONObject json = null;
        boolean haveCopyright = false;
        int copyright = 0;
        try {
            json = new JSONObject(response);
            JSONObject object = json.getJSONObject("data");
            copyright = object.optInt("copyright");
            if (copyright == 1)
                haveCopyright = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return haveCopyright;
    }
}
