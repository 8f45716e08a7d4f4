/*
 * Parses a contest notice's JSON extra into a label (id from objectId, cover, type, inner groups).
 * A click always opens the contest page for that label id, with the notification flag set. A parse
 * failure is printed and leaves the label partly filled.
 */
package cn.dradaria.neoshare.message.model.notification;

import android.content.Intent;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.contest.model.InnerGroup;
import cn.dradaria.neoshare.discovery.model.NeoLabel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestNotification extends NotificationBase {

  private NeoLabel label = null;
  private ArrayList<InnerGroup> innerGroups = new ArrayList<>();

  public ContestNotification() {
    super();
    this.setTypeId(5);
    label = new NeoLabel();
  }

  @Override
  public void parseExtra(String data) {
    try {
      JSONObject obj = new JSONObject(data);

      if (obj.has("objectId")) {
        // objectId is read as text and then parsed, so it must be numeric. Only JSONException is
        // caught around this parse.
        int id = Integer.parseInt(obj.optString("objectId"));
        label.setId(id);
      }
      String baseUrl = obj.optString("thumburl");
      label.setCover(baseUrl);
      // The mapping of 1 and 2 matches the award notice. Any other value leaves the type unset.
      int tagType = obj.optInt("tagType");
      if (tagType == 1) {
        label.setType("activity");
      } else if (tagType == 2) {
        label.setType("external_activity");
      }
      // A missing tagGroup leaves innerGroups empty, but the list is still attached to the label
      // below.
      if (obj.has("tagGroup")) {
        JSONArray array = obj.getJSONArray("tagGroup");
        for (int i = 0; i < array.length(); i++) {
          JSONObject groupObject = array.getJSONObject(i);
          InnerGroup group = new InnerGroup();
          group.setId(Integer.parseInt(groupObject.optString("id")));
          group.setName(groupObject.optString("name"));
          innerGroups.add(group);
        }
      }
      label.setInnerGroups(innerGroups);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Intent makeClickJumpIntent() {
    Intent intent = new Intent(XApplication.getContext(), ContestActivity.class);
    intent.putExtra("action_id", label.getId());
    intent.putExtra("from_sys_notification", true);
    return intent;
  }

  @Override
  public String getThumbUrl() {
    return label.getCover();
  }
}
