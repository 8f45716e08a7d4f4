/*
 * Fills a Circle from a circle push's extra JSON, then builds the intent that opens the circle
 * detail screen on click. The Circle exists from construction, so getThumbUrl and
 * makeClickJumpIntent also work without parseExtra and pass on whatever the Circle holds.
 */
package cn.dradaria.neoshare.message.model;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleMessage2 extends SystemMessage {
    private Circle circle = new Circle();

    @Override
    public void parseExtra(String model) {
        try {
            JSONObject object = new JSONObject(model);
            String albumUri = object.optString("uri");
            // A uri without "content" leaves the circle id unset; otherwise the numeric last path
            // segment becomes the id, so .../17 gives "17".
            if (!TextUtils.isEmpty(albumUri) && albumUri.indexOf("content") > -1) {
                long id = ContentUris.parseId(Uri.parse(albumUri));
                String circleId = id + "";
                circle.setCircleId(circleId);
            }
            // optString stores "" as the cover when thumburl is absent.
            circle.setCover(object.optString("thumburl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Intent makeClickJumpIntent() {
        Intent intent = new Intent(XApplication.getContext(), CircleDetailActivity.class);
        intent.putExtra("circle_id", circle.getCircleId());
        intent.putExtra("source", "notification");
        return intent;
    }
    
    @Override
    public String getThumbUrl() {
        return circle.getCover();
    }
}
