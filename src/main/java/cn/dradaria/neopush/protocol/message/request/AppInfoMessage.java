package cn.dradaria.neopush.protocol.message.request;

import cn.dradaria.neopush.protocol.message.ActiveRequest;

/**
 * An app's package and registration id sent to the push server under the name that the push app's
 * test screen gives it: the protocol's activation ({@link ActiveRequest}).
 */
public class AppInfoMessage {

    public static class Request extends ActiveRequest {

        public Request(String packageName, String regId) {
            super(packageName, regId);
        }
    }
}
