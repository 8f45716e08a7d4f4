/*
 * Parses a JSON array text into a list of PostInfo objects, giving each array element to
 * PostInfo.parseJson as its own JSON string. getParsedResult and getItems both return that list.
 */
package cn.dradaria.neoshare.service.parser;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import cn.dradaria.neoshare.discovery.model.PostInfo;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class DiscoveryListParser2 extends JsonBaseParser {
    private static final String TAG = DiscoveryListParser2.class.getSimpleName();

    /**
     * Null until parseData runs, and replaced by a fresh list on each call.
     */
    ArrayList<PostInfo> items;

    @Override
    public Object getParsedResult() {
        return getItems();
    }

    public ArrayList<PostInfo> getItems() {
        return items;
    }

    @Override
    public void parseData(String data) {
        NeoLog.info(TAG, "parseData:" + data);
        // The list is reset first, so a parse that fails keeps only the posts read before the bad
        // element and none from an earlier call.
        items = new ArrayList<PostInfo>();
        try {
            JSONArray root = new JSONArray(data);
            for (int i = 0; i < root.length(); i++) {
                JSONObject elem = root.getJSONObject(i);
                // The element is turned back into text so that PostInfo can parse it by itself.
                String jsonString = (elem instanceof JSONObject) ? JSONObjectInstrumentation.toString(elem) : elem.toString();

                PostInfo post = new PostInfo();
                post.parseJson(jsonString);
                items.add(post);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
