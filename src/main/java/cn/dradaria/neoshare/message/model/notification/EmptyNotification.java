/*
 * Notice type 2 carries no extra data. Parsing ignores its input, and both the click intent and
 * the thumbnail are null, which callers must handle.
 */
package cn.dradaria.neoshare.message.model.notification;

import android.content.Intent;

public class EmptyNotification extends NotificationBase {

  public EmptyNotification() {
    super();
    this.setTypeId(2);
  }

  @Override
  public void parseExtra(String data) {

  }

  @Override
  public Intent makeClickJumpIntent() {
    return null;
  }

  @Override
  public String getThumbUrl() {
    return null;
  }
}
