/*
 * Medal notice (type 4) that keeps only the level string from its extra. A click opens the medal
 * info web page with no extras, and there is no thumbnail.
 */
package cn.dradaria.neoshare.message.model.notification;

import android.content.Intent;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.profile.view.MedalInfoWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MedalNotification extends NotificationBase {

  private String level;

  public MedalNotification() {
    super();
    this.setTypeId(4);
  }

  @Override
  public void parseExtra(String data) {
    try {
      JSONObject jsonObject = new JSONObject(data);
      // optString gives "" when level is absent. getLevel returns null only if parsing never
      // succeeds.
      level = jsonObject.optString("level");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Intent makeClickJumpIntent() {
    return new Intent(XApplication.getContext(), MedalInfoWebViewActivity.class);
  }

  @Override
  public String getThumbUrl() {
    return null;
  }

  public String getLevel() {
    return level;
  }
}
