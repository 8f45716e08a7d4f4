/*
 * Turns an account-error push into a notification. prepare sets id 130, a localized title and an
 * intent with no target, and execute shows the notification when the key made of the type plus
 * "key_notify_message_id" is not yet handled, then marks that key.
 */
package cn.dradaria.neoshare.message.model;

import android.content.Intent;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountErrorMessage extends NeoMessage {

    public AccountErrorMessage(MessageType type) {
        super(type);
    }

    @Override
    public void execute() {
        if (!isAlreadyHandled(getType() + "key_notify_message_id")) {
            showNotification();
            markHandled(getType() + "key_notify_message_id");
        }
    }

    @Override
    public void prepare() {
        notificationId = 130;
        notificationTitle = XApplication.getContext().getString(R.string.account_error);
        intent = new Intent();
    }

    @Override
    public void parse(JSONObject object) throws JSONException {
        super.parse(object);
    }

    @Override
    public void release() {
    }

}
