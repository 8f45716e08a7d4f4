/*
 * Fills a CircleTopic from a topic push's extra JSON and builds the intent that opens the topic
 * detail screen, passing the topic id as the "subject" extra. The topic object exists from
 * construction, so the click intent and the thumbnail can be read even before parseExtra runs.
 */
package cn.dradaria.neoshare.message.model;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleTopicMessage extends SystemMessage {
    private CircleTopic circleTopic = new CircleTopic();

    @Override
    public void parseExtra(String model) {
        try {
            JSONObject object = new JSONObject(model);
            // Uses has plus getString, so a missing uri or thumburl leaves the topic's field
            // untouched instead of setting "". A uri without "content" is skipped too.
            if (object.has("uri")) {
                String uri = object.getString("uri");
                if (uri.indexOf("content") > -1) {
                    long id = ContentUris.parseId(Uri.parse(uri));
                    String topicId = id + "";
                    circleTopic.setTopicId(topicId);
                }
            }
            if (object.has("thumburl")) {
                circleTopic.setCover(object.getString("thumburl"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Intent makeClickJumpIntent() {
        Intent intent = new Intent(XApplication.getContext(), CircleTopicDetailActivity.class);
        intent.putExtra("subject", circleTopic.getTopicId());
        intent.putExtra("source", "notification");
        return intent;
    }
    
    @Override
    public String getThumbUrl() {
        return circleTopic.getCover();
    }
}
