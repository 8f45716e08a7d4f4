/*
 * Turns the JSON extra of an award notice into a label (id, cover, type, inner groups) and a feed
 * id, then uses them for the click intent and the thumbnail. parseExtra must run first; until then
 * awardFeedId is 0, so a click goes to the contest page. Malformed JSON is caught and printed,
 * which keeps every value set before the failure.
 */
package cn.dradaria.neoshare.message.model.notification;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.contest.ContestAwardDetailActivity;
import cn.dradaria.neoshare.contest.model.InnerGroup;
import cn.dradaria.neoshare.discovery.model.NeoLabel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardNotification extends NotificationBase {

  private NeoLabel label = null;
  private ArrayList<InnerGroup> innerGroups = new ArrayList<>();
  private int awardFeedId;

  public AwardNotification() {
    super();
    this.setTypeId(3);
    label = new NeoLabel();
  }

  @Override
  public void parseExtra(String data) {
    try {
      JSONObject obj = new JSONObject(data);

      // the label id is the last path segment of a content uri
      String uri = obj.optString("uri");
      if (!TextUtils.isEmpty(uri)) {
        int index = uri.indexOf("content");
        // The check only looks for the text "content" anywhere in the string. The long returned by
        // parseId is then narrowed to int.
        if (index > -1) {
          Uri uri1 = Uri.parse(uri);
          int parsedId = (int) ContentUris.parseId(uri1);
          label.setId(parsedId);
        }
      }

      String baseUrl = obj.optString("thumburl");
      label.setCover(baseUrl);

      int tagType = obj.optInt("tagType");
      // Any value other than 1 or 2 leaves the label type unset, including the 0 that optInt gives
      // for a missing key.
      if (tagType == 1) {
        label.setType("activity");
      } else if (tagType == 2) {
        label.setType("external_activity");
      }

      if (obj.has("tagGroup")) {
        JSONArray array = obj.getJSONArray("tagGroup");
        for (int i = 0; i < array.length(); i++) {
          JSONObject groupObject = array.getJSONObject(i);
          InnerGroup group = new InnerGroup();
          // Only JSONException is caught, so each group id must be numeric text. A missing id
          // yields "" and Integer.parseInt throws.
          group.setId(Integer.parseInt(groupObject.optString("id")));
          group.setName(groupObject.optString("name"));
          innerGroups.add(group);
        }
      }
      label.setInnerGroups(innerGroups);
      awardFeedId = obj.optInt("photo_id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Intent makeClickJumpIntent() {
    Intent intent;
    // optInt gives 0 for a missing photo_id. So no key, or {"photo_id": 0}, opens ContestActivity,
    // while {"photo_id": 42} opens the award detail with feed id 42 and award type 1.
    if (awardFeedId != 0) {
      intent = new Intent(XApplication.getContext(), ContestAwardDetailActivity.class);
      intent.putExtra("award_object_id", label.getId());
      intent.putExtra("award_feed_id", awardFeedId);
      intent.putExtra("award_type", 1);
    } else {
      intent = new Intent(XApplication.getContext(), ContestActivity.class);
      intent.putExtra("action_id", label.getId());
      intent.putExtra("from_sys_notification", true);
    }
    return intent;
  }

  @Override
  public String getThumbUrl() {
    return label.getCover();
  }
}
