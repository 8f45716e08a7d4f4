package cn.dradaria.accountsdk.http.util;

import java.util.Map;

/**
 * How request parameters are sealed and responses opened with the client's key and iv.
 */
interface FormatData {

    void encodeParms(Map<String, Object> parms, String au_key, String au_iv);

    String decodeOuput(String output, String au_key, String au_iv);
}
