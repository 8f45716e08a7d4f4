/*
 * Writes user_id and ten message-notification fields of a PrivacySettings to
 * addOrUpdateUserMessageUrl. The reply is ignored, because parseResult always returns null, so the
 * Void callback receives no data.
 */
package cn.dradaria.neoshare.network.settings;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.model.PrivacySettings;

public class MessageSettingsUpdateRequest extends ApiRequest {

    @Override
    protected Object parseResponse(String response) {
        return parseResult(response);
    }

    public MessageSettingsUpdateRequest(String userId, PrivacySettings settings,
            ResultCallback<Void> resultCallback) {
        super(ApiUrls.addOrUpdateUserMessageUrl(), resultCallback);
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        params.put("voiceSet", settings.getLevelBit0());
        params.put("shockSet", settings.getLevelBit1());
        params.put("letterMessageSet", settings.getCodeBit0());
        params.put("followMessageSet", settings.getCodeBit1());
        params.put("likedMessageSet", settings.getCodeBit2());
        params.put("commentsMessageSet", settings.getCodeBit4());
        params.put("atMessageSet", settings.getCodeBit3());
        params.put("circleMessageSet", settings.getCodeBit5());
        params.put("systemMessageSet", settings.getCodeBit6());
        params.put("noonNotDisturbSet", settings.getLevelBit2());
        setParams(params);
    }

    /**
     * The body is never examined, so a failure reported by the server does not show up in this
     * result.
     */
    protected Void parseResult(String response) {
        return null;
    }
}
