/*
 * Parses a label or topic detail response into a NeoLabel plus the list of users active under it,
 * and wraps itself in an HttpRequest as the parsed result. The whole response text goes to
 * label.parse, then each entry of the optional activeUsers array becomes an ActiveUser.
 */
package cn.dradaria.neoshare.discovery.model;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.service.http.HttpRequest;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签、话题详情数据结构
 * 
 */
public class LabelDetail extends JsonBaseParser {

    public NeoLabel label = new NeoLabel();
    public ArrayList<ActiveUser> activeUsers = new ArrayList<ActiveUser>();

    /**
     * Each call builds a new HttpRequest carrying this parser with its error code and message.
     */
    @Override
    public Object getParsedResult() {
        return buildRequest();
    }
    
    @Override
    public void parseData(String res) {
        LogUtil2.logDebug("ct--> NeoLabelDetail =  " + res);
        try {
            JSONObject jsonObject = new JSONObject(res);
            label.parse(res);
            if (jsonObject.has("activeUsers")) {
                JSONArray activeUserArray = jsonObject.getJSONArray("activeUsers");
                int len = activeUserArray.length();
                // Each element is read back as a string and handed to ActiveUser.onRawResponse,
                // which parses it again. Users are appended, so parsing twice on one instance
                // doubles the list, and users added before a JSONException stay in it.
                for (int i = 0; i < len; i++) {
                    ActiveUser activeUser = new ActiveUser();
                    activeUser.onRawResponse(activeUserArray.getString(i));
                    activeUsers.add(activeUser);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HttpRequest buildRequest() {
        return new HttpRequest(getErrorCode(), this, getMessage());
    }

}
