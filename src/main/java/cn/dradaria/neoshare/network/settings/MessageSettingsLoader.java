/*
 * Loads the user's message and privacy settings from userMessageUrl and hands them to the callback
 * as the PrivacySettings that MessageSettingsParser builds.
 */
package cn.dradaria.neoshare.network.settings;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.settings.parser.MessageSettingsParser;
import cn.dradaria.neoshare.profile.model.PrivacySettings;

public class MessageSettingsLoader extends ParamsRequest<PrivacySettings> {

    /**
     * No extra parameters are added here, unlike the update request, which sends user_id
     * explicitly.
     */
    public MessageSettingsLoader(ResultCallback<PrivacySettings> resultCallback) {
        super(ApiUrls.userMessageUrl(), resultCallback);
        applyParams();
    }

    @Override
    protected ResultParser<PrivacySettings> createParser() {
        return new MessageSettingsParser();
    }

}
