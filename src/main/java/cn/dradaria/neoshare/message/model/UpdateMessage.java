/*
 * Turns an app-update push into a notification with id 131, whose click opens FragmentTabsActivity
 * with the NOTIFY_VERDION action. execute shows it when the type's notify key is not yet handled
 * and system reminders are enabled.
 */
package cn.dradaria.neoshare.message.model;

import android.content.Intent;

import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessage extends NeoMessage {
	public UpdateMessage(MessageType type) {
		super(type);
	}

	@Override
	public void prepare() {
		notificationId = 131;
		notificationTitle = XApplication.getContext().getString(R.string.notify_update_content);

		intent = new Intent(XApplication.getContext(), FragmentTabsActivity.class);
		intent.setAction("NOTIFY_VERDION");
	}

	@Override
	public void execute() {
		if (!isAlreadyHandled(getType() + "key_notify_message_id")) {
			if (Settings.INSTANCE.getReminderSystemMsg()) {
				showNotification();
			}
			// The key is marked even when the reminder setting hides the notification.
			markHandled(getType() + "key_notify_message_id");
		}
	}

	@Override
	public void parse(JSONObject object) throws JSONException {
		super.parse(object);
	}

	@Override
	public void release() {
	}

}
