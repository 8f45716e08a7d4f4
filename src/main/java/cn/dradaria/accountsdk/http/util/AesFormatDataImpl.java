/*
 * Converts a request parameter map into one encrypted field, and reverses that on response text.
 * encodeParms stamps the map with the current time and flattens it into a URL-encoded query string
 * via packageParms. It then encrypts that string through the nested Aes128 helper and rewrites the
 * caller's map to hold only the ciphertext and auth_token_id. decodeOuput decrypts a response and
 * drops its first eight characters. In both directions the key and IV strings are first forced to
 * exactly 16 characters.
 */
package cn.dradaria.accountsdk.http.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AesFormatDataImpl implements FormatData {

    @Override
    public void encodeParms(Map<String, Object> parms, String au_key, String au_iv) {
        // This method writes both reserved keys itself, so finding either one means the map was
        // already encoded, and passing the same map to a second encode throws.
        if (parms.containsKey("format_data_timestamp") || parms.containsKey("format_data_result")) {
            throw new SecureClientException(1);
        }

        // Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
        long curtime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        parms.put("format_data_timestamp", curtime);

        String str_package = packageParms(parms);

        // keep auth_token_id
        String auth_token_id = (String)parms.get("auth_token_id");

        parms.clear();

        // On any cipher failure Aes128 returns an empty string, which is then sent as the result.
        String after_aes = Aes128.encode(str_package, au_key, au_iv);
        parms.put("format_data_result", after_aes);
        
        // restore auth_token_id
        parms.put("auth_token_id",auth_token_id);
        
    }

    @Override
    public String decodeOuput(String output, String au_key, String au_iv) {
        String after_aes = Aes128.decode(output, au_key, au_iv);
        // A failed decrypt yields an empty string and lands here. Otherwise "12345678{}" returns
        // "{}".
        if (after_aes.length() < 8) {
            throw new SecureClientException(2);
        }
        return after_aes.substring(8);
    }

    /**
     * Joins entries in the map's iteration order and URL-encodes only the values, so {a=[1,2],
     * b=null} packs as "a=1&a=2&b=". A collection gives one pair per element, and a null scalar
     * gives an empty value.
     */
    private static String packageParms(Map<String, Object> parms) {
        Iterator<Map.Entry<String, Object>> iter = parms.entrySet().iterator();

        StringBuilder sb = new StringBuilder();

        while (iter.hasNext()) {

            Map.Entry<String, Object> entry = iter.next();
            String key = entry.getKey();
            Object val = entry.getValue();


            try {
                if (val instanceof Collection) {
                    boolean first_item = true;
                    Iterator vi = ((Collection)val).iterator();

                    while (vi.hasNext()) {
                        Object vali = vi.next();

                        if(first_item) {
                            first_item = false;
                        } else {
                            sb.append("&");
                        }
                        sb.append(key).append("=").append(URLEncoder.encode(vali.toString(), "UTF-8"));

                    }

                } else {

                    if (null == val) {
                        val = "";
                    }

                    sb.append(key).append("=").append(URLEncoder.encode(val.toString(), "UTF-8"));

                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            if(iter.hasNext()) {
                sb.append("&");
            }

        }

        return sb.toString();
    }

    private static class Aes128
    {
        private static final AesCbc128 aes = new AesCbc128();
        private static final int AUTH_SUFFIX_CODE = 0;
        private static final int AUTH_INFO_LENGTH = 16;

        static String encode(String org, String au_key, String au_iv)
        {
            au_key = formatAuthInfo(au_key);
            au_iv = formatAuthInfo(au_iv);

            String data = "";

            try
            {
                data = aes.cbcEncrypt(au_key, au_iv, org);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        static String decode(String out, String au_key, String au_iv) {
            au_key = formatAuthInfo(au_key);
            au_iv = formatAuthInfo(au_iv);

            String data = "";

            try
            {
                data = aes.cbcDecrypt(au_key, au_iv, out);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

    /**
     * Truncates to 16 characters or right-pads with zeros: "abc" builds the format "%013d", which
     * renders 0 as thirteen zeros, so the result is "abc0000000000000". The argument must be
     * non-null.
     */
    private static String formatAuthInfo(String ain)
    {        
        int len = ain.length();

        // big is cut
        if (len > AUTH_INFO_LENGTH)
        {
            return ain.substring(0, AUTH_INFO_LENGTH);
        }

        // small is padding
        if (len < AUTH_INFO_LENGTH)
        {
            String format_str = "%0" + (AUTH_INFO_LENGTH - len) + "d";
            return ain + String.format(format_str, AUTH_SUFFIX_CODE);
        }

        return ain;
    }

    }

}
