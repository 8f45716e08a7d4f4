/*
 * Holds the numeric type that each subclass sets in its constructor and reports it as the message
 * type.
 */
package cn.dradaria.neoshare.message.model.notification;

import cn.dradaria.neoshare.message.model.SystemMessage;

public abstract class NotificationBase extends SystemMessage {

  private int typeId;

  public void setTypeId(int typeId) {
    this.typeId = typeId;
  }

  @Override
  public int getMessageType() {
    return typeId;
  }
}
