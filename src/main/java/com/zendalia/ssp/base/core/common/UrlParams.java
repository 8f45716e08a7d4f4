/*
 * Builds the common query-string tail for SDK requests from the cached device values in Config and
 * the current network type. Each pair begins with '&', so the result has no leading '?' and is
 * appended after existing parameters.
 */
package com.zendalia.ssp.base.core.common;

import com.zendalia.ssp.base.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class UrlParams {

    /**
     * Values from Config getters pass through encode, while channelId and sdkName are appended
     * without encoding. A null from any encoded getter makes URLEncoder.encode throw
     * NullPointerException.
     */
    public static String buildQuery() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append("&channel_id=").append(Config.channelId);
        sb.append("&device=").append(encode(Config.getScreenSize()));
        sb.append("&cuid=").append(encode(Config.getUuid()));
        sb.append("&client_id=").append(encode(Config.getAndroidId()));
        sb.append("&device_id=").append(encode(Config.getDeviceId()));
        sb.append("&os_level=").append(encode(Config.getOsVersion()));
        sb.append("&sn=").append(Config.sdkName);
        sb.append("&ovr=").append(encode(Config.getManufacturer()));
        sb.append("&svr=").append(encode(Config.sdkVersion));
        sb.append("&os_id=").append(encode(Config.getOsId()));
        sb.append("&net_type=").append(encode("" + NetworkUtils.getNetType()));
        return sb.toString();
    }

    /**
     * UTF-8 form encoding, in which spaces become '+': "Pixel 7" gives "Pixel+7".
     */
    public static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "utf-8");
    }

}
