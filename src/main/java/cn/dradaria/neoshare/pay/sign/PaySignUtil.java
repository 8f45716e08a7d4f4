/*
 * Builds a key=value&... string from a map, with the keys in sorted order.
 */
package cn.dradaria.neoshare.pay.sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PaySignUtil {

    public static String buildSortedQuery(Map<String, String> map) {

        StringBuffer sb = new StringBuffer();
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);

        boolean first = true;
        for (int i = 0; i < keys.size(); i++) {

            String key = keys.get(i);

            // sign and sign_type are left out, and null or empty values are dropped: {b=2, a=1,
            // sign=x, c=} gives a=1&b=2.
            if ("sign".equals(key) || "sign_type".equals(key)) {
                continue;
            }

            String value = map.get(key);
            if (value != null && value.length() > 0) {
                sb.append((first ? "" : "&") + key + "=" + value);
                first = false;
            }
        }
        return sb.toString();
    }
}
