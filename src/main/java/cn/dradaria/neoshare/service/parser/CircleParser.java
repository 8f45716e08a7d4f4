/*
 * Maps one circle JSON object onto a new Circle: id, name, intro as the description, cover and
 * create time. An absent key leaves the matching Circle field untouched, and each call replaces
 * the circle returned by getCircle and getParsedResult.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.circle.model.Circle;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleParser extends JsonBaseParser {
    private Circle circle;

    @Override
    public Object getParsedResult() {

        return getCircle();
    }

    public Circle getCircle() {
        return circle;
    }

    @Override
    public void parseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        circle = new Circle();
        if (json.has("id")) {
            circle.setCircleId(json.getString("id"));
        }
        if (json.has("name")) {
            circle.setName(json.getString("name"));
        }
        if (json.has("intro")) {
            circle.setDescription(json.getString("intro"));
        }
        if (json.has("cover")) {
            circle.setCover(json.getString("cover"));
        }
        if (json.has("create_time")) {
            // getLong throws JSONException when create_time is not numeric.
            circle.setCreateTime(json.getLong("create_time"));
        }
    }
}
