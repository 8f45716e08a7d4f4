package cn.dradaria.neoshare.message.model;

import android.content.Intent;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.web.H5WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A system message that opens an H5 page ("uri") in H5WebActivity; its digest is never shown.
 */
public class H5WebMessage extends SystemMessage {
    private String url;
    private String thumbUrl;

    @Override
    public void parseExtra(String model) {
        super.parseExtra(model);
        try {
            JSONObject object = new JSONObject(model);
            url = object.optString("uri");
            thumbUrl = object.optString("thumburl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Intent makeClickJumpIntent() {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Intent intent = new Intent(XApplication.getContext(), H5WebActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public String getThumbUrl() {
        return thumbUrl;
    }
}
