/*
 * Reads the command name and the feed operation type from a request Bundle. A missing key gives
 * "invalid_cmd" or -1.
 */
package cn.dradaria.neoshare.sdk.helper;

import android.os.Bundle;

public class RequestParser {

    public static String getCommand(Bundle req) {
        return req.getString("cmd", "invalid_cmd");
    }

    public static int getFeedOperType(Bundle req) {
        return req.getInt("feed_oper_type", -1);
    }
}
