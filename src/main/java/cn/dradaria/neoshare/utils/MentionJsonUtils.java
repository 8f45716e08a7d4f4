/*
 * Helpers for @-mentions: they highlight given names in styled text and convert a name-to-integer
 * map to and from a JSON object string. Highlighting runs one pattern per name over the whole text
 * and adds a light-red colour span to every match, so names are found anywhere, not only after an
 * '@'. parseJsonMap reads back what toJson writes, taking each number through its string form.
 */
package cn.dradaria.neoshare.utils;

import android.text.Spannable;
import android.text.SpannableString;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.view.AtUserForegroundColorSpan;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@Instrumented
public class MentionJsonUtils {
    private static final String TAG = MentionJsonUtils.class.getSimpleName();

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Each name is matched as literal text, so characters such as '.', '+' or '(' have no special
     * meaning. Matching ignores case.
     */
    public static SpannableString highlightAtUsers(SpannableString spannable, List<String> nameList) {
        NeoLog.debug(TAG, "getAtUserSpan: " + spannable + "\nuserList: " + nameList.size());
        // 高亮所有的@的用户
        for (String userName : nameList) {
            Pattern pattern = Pattern.compile(Pattern.quote(userName), Pattern.CASE_INSENSITIVE);
            highlightPattern(spannable, pattern);
        }
        NeoLog.debug(TAG, "spannable: " + spannable);
        return spannable;
    }

    private static void highlightPattern(SpannableString spannable, Pattern pattern) {
        NeoLog.debug(TAG, "dealPattern");

        Matcher matcher = pattern.matcher(spannable);
        // Each match gets its own new span and spans already present stay, so a name inside a
        // longer word is coloured as well, e.g. "ann" inside "channel".
        while (matcher.find()) {
            //没有DynamicDrawableSpan的处理
            AtUserForegroundColorSpan clickableSpan = new AtUserForegroundColorSpan(XApplication.getContext().getResources().getColor(R.color.color_light_red));
            spannable.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // stringMap为用户@的哪个用户对应的的信息
    public static String toJson(Map<String, Integer> stringMap) {
        // A null map gives null, not a JSON string.
        if (stringMap == null) {
            NeoLog.debug(TAG, "map is null");
            return null;
        }
        JSONObject object = null;
        Iterator<Map.Entry<String, Integer>> iterator = stringMap.entrySet().iterator();
        object = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            // An entry that the JSON object rejects is logged and left out, so the result may hold
            // fewer keys than the map.
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (org.json.JSONException e) {
                NeoLog.debug(TAG, "JSONException" + e.getMessage());
            }
        }
        NeoLog.debug(TAG, object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
        // The object is never null at this point, so the instrumentation helper's toString always
        // produces the result.
        return object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString();
    }

    /**
     * Never returns null. Each value is read as a string and then parsed, so 3 and "3" both give
     * 3. Malformed JSON gives an empty map, while a non-integer value such as 3.5 throws
     * NumberFormatException out of the method.
     */
    public static Map<String, Integer> parseJsonMap(String jsonString) {
        Map<String, Integer> stringMap = new HashMap<String, Integer>();
        org.json.JSONObject object = null;
        try {
            object = new org.json.JSONObject(jsonString);
            org.json.JSONArray names = object.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    NeoLog.debug("ldd", "name==" + name);
                    int value = Integer.parseInt(object.getString(name));
                    NeoLog.debug("ldd", "value==" + value);
                    stringMap.put(name, value);
                }
            }

        } catch (org.json.JSONException e) {
            NeoLog.debug(TAG, "JSONException" + e.getMessage());
        }
        return stringMap;
    }
}
