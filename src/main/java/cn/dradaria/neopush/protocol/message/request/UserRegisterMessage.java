package cn.dradaria.neopush.protocol.message.request;

import cn.dradaria.neopush.protocol.message.RegistrationMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's report to the push server under the name that the push app's test screen gives it:
 * the protocol's device report ({@link RegistrationMessages.SetDeviceRequest}) with the channel as
 * its ROM UI, the device id as its one IMEI, the client id as its MEID and the OS version as its
 * ROM version. The report has no field for the app's version and topics.
 */
public class UserRegisterMessage {

    public static class Request extends RegistrationMessages.SetDeviceRequest {

        private final String versionName;
        private final List<String> topics;

        public Request(String deviceId, String versionName, String model, String osVersion,
                List<String> topics, String channel, String clientId) {
            super(channel, 0, "", model, new ArrayList<String>(Collections.singletonList(deviceId)),
                    clientId, osVersion);
            this.versionName = versionName;
            this.topics = topics;
        }

        @Override
        public String toString() {
            return "UserRegister{versionName='" + versionName + "', topics=" + topics + ", "
                    + super.toString() + "}";
        }
    }
}
