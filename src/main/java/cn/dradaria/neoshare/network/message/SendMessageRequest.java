/*
 * Sends one WorkingMessage to the send-letter endpoint. The constructor copies the talker's user
 * id, text, type and session into RequestParams, adds photo fields for type 1 messages, and
 * appends the device model and id. parseResponse delegates to parseBody, which returns the raw
 * response unchanged, so the callback gets the server's String as is.
 */
package cn.dradaria.neoshare.network.message;

import android.os.Build;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.im.WorkingMessage;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;

public class SendMessageRequest extends ApiRequest {

    public SendMessageRequest(String authId, WorkingMessage msg,
                              ResultCallback<String> callback) {
        super(ApiUrls.sendLetterUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("token_id", authId);
        params.put("receivers", msg.getTalker().getUserId());
        // Null or empty text is left out rather than sent as an empty content field. Non-empty
        // text is passed through EmojiUtils.encodeEmoji first.
        if (!TextUtils.isEmpty(msg.getSnippet())) {
            params.put("content", EmojiUtils.encodeEmoji(msg.getSnippet()));
        }
        params.put("type", msg.getType());
        // A session id of zero or below is omitted, so such a request carries no session_id at
        // all.
        if (msg.getSessionId() > 0) {
            params.put("session_id", msg.getSessionId());
        }
        //add for photo message
        if (msg.getType() == 1) {
            params.put("authentication", msg.getAuthId());
            params.put("resolution", XApplication.getDensityDpi());
            params.put("photo_uuid", msg.getPhoto().getEffectivePhotoId());
        }
        String str = Build.MANUFACTURER + "_" + Build.MODEL;
        params.put("phone_model", str);
        String deviceID = CommonUtils.getDeviceId2();
        params.put("device_id", deviceID);
        NeoLog.info("WorkingMessageDispatcher", params.toString());
        setParams(params);
    }

    protected String parseBody(String body) {
        return body;
    }

    @Override
    protected Object parseResponse(String response) {
        return parseBody(response);
    }

}
