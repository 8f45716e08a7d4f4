package cn.dradaria.neopush.protocol.message.request;

import cn.dradaria.neopush.protocol.message.ExtraMessages;

/**
 * An app's registration at the push server under the name that the push app's test screen gives
 * it: the protocol's register command ({@link ExtraMessages.NotifyRequest}: package, alias,
 * topics, registration id, app id and key).
 */
public class RegisterMessage {

    public static class Request extends ExtraMessages.NotifyRequest {

        public Request(String packageName, String alias, String topics, String regId,
                String appId, String apiKey) {
            super(packageName, alias, topics, regId, appId, apiKey);
        }
    }
}
