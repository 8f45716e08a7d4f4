/*
 * Turns an ErrorInfo into a flat JSON error report that also carries the protocol version and the
 * IMEI values from Config. build simply delegates to toJson.
 */
package com.zendalia.ssp.base.core.ad.request2;

import com.zendalia.ssp.base.core.common.Config;

import org.json.JSONException;
import org.json.JSONStringer;

public class ErrorJsonBuilder {

    public static String build(ErrorInfo info) {
        return toJson(info);
    }

    private static String toJson(ErrorInfo info) {
        JSONStringer jsonStringer = new JSONStringer();
        // On JSONException the stack trace is printed and whatever the stringer holds so far is
        // returned.
        try {
            jsonStringer.object();
            {
                jsonStringer.key("api_version").value("1.3.2");
                jsonStringer.key("imei").value(Config.getImei());
                jsonStringer.key("imei_md5").value(Config.getEncryptedImei());
                jsonStringer.key("campaign_id").value(info.campaignId);
                jsonStringer.key("adslot_id").value(info.adSlotId);
                jsonStringer.key("reason").value(info.reason);
                jsonStringer.key("message").value(info.message);
            }
            jsonStringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }
}
