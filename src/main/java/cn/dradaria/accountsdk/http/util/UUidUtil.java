package cn.dradaria.accountsdk.http.util;

import java.util.UUID;

/**
 * A fresh random token for each request, so that the server can refuse a replayed one.
 */
class UUidUtil {

    static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
