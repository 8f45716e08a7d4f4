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
            highlightPattern(spannable, pattern, 0);
        }
        NeoLog.debug(TAG, "spannable: " + spannable);
        return spannable;
    }

    /**
     * st is the offset from which new matches count. Matches before st were already covered by a
     * deeper recursive call and are skipped.
     */
    private static void highlightPattern(SpannableString spannable, Pattern pattern, int st) {
        NeoLog.debug(TAG, "dealPattern");

        Matcher matcher = pattern.matcher(spannable);
        int new_st;
        while (matcher.find()) {
            String spanString = matcher.group();
            if (matcher.start() < st) {   //如果出现之前处理过的span，则跳过对于这个span的处理
                continue;
            }
            new_st = matcher.start() + spanString.length();
            //没有DynamicDrawableSpan的处理
            AtUserForegroundColorSpan clickableSpan = new AtUserForegroundColorSpan(XApplication.getContext().getResources().getColor(R.color.color_light_red));
            spannable.setSpan(clickableSpan, matcher.start(), new_st, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Recurses after each span to search the rest of the text; when the match reaches the
            // end there is nothing left to search.
            if (new_st < spannable.length()) {
                //如果出现处理后的span的，则跳过这个处理后的span
                //依旧不符合规则的span继续进行检索
                highlightPattern(spannable, pattern, new_st);
                break;
            } else {
                break;
            }
        }
    }

    // stringMap为用户@的哪个用户对应的的信息
    public static String toJson(Map<String, Integer> stringMap) {
        // A null map gives null, while an empty map gives "{}".
        if (stringMap == null) {
            NeoLog.debug(TAG, "map is null");
            return null;
        }
        JSONObject object = null;
        Iterator<Map.Entry<String, Integer>> iterator = stringMap.entrySet().iterator();
        object = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (org.json.JSONException e) {
                NeoLog.debug(TAG, "JSONException" + e.getMessage());
            }
        }
        NeoLog.debug(TAG, object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
        return object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString();
    }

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
                    // Values may be JSON numbers or numeric strings. A value that is not an
                    // integer throws NumberFormatException, which is not caught here.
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
