/*
 * Reads a single membership reply into one CircleTopicPreview. Circle id, circle name, user id,
 * nickname and role go into its title, cover URL, description, icon URL and sort order fields, and
 * toResult then sets the type from the reply status.
 */
package cn.dradaria.neoshare.network.circle.parser;

import cn.dradaria.neoshare.circle.model.CircleTopicPreview;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleMemberParser extends JsonBaseParser {

    /**
     * Created along with the parser, so toResult returns a non-null object even if parseData never
     * ran.
     */
    private CircleTopicPreview member = new CircleTopicPreview();

    @Override
    public Object getParsedResult() {
        return toResult();
    }

    @Override
    protected void parseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        member.setTitle(json.optString("circle_id"));
        member.setCoverUrl(json.optString("circle_name"));
        member.setDescription(json.optString("user_id"));
        member.setIconUrl(json.optString("user_nickname"));
        member.setSortOrder(json.optInt("role"));
    }

    public CircleTopicPreview toResult() {
        // Result code 1 gives type 0; any other code stores the error code, as an Integer, as the
        // type.
        if (1 == getResultCode()) {
            member.setType(0);
        } else {
            member.setType(Integer.valueOf(getErrorCode()));
        }
        return member;
    }

}
