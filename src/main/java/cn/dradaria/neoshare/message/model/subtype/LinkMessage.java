package cn.dradaria.neoshare.message.model.subtype;

import android.content.Intent;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.message.model.SystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A system message that carries a link ("uri"); a click opens it in the web view. Without a link
 * it leads nowhere.
 */
public class LinkMessage extends SystemMessage {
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
        Intent intent = new Intent(XApplication.getContext(), pageActivity());
        intent.putExtra("url", url);
        return intent;
    }

    /** The screen that opens the link. */
    protected Class<?> pageActivity() {
        return WebviewActivity.class;
    }

    @Override
    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getUrl() {
        return url;
    }
}
