package cn.dradaria.neoshare.message.data;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.service.parser.NeoMessageParser;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls the unread-message counts (ApiUrls.unreadMessageUrl) for the message categories other than
 * private letters. requestUnreadUpdate(true) sends a pull now; requestUnreadUpdate(false), sent when
 * the app goes to the background, cancels a pull that is still under way. The reply's "data" holds
 * the new messages in the push form; each is released (counted) and executed (notified).
 */
public class MessageDataManager {
    static final String TAG_UNREAD_UPDATE = "message_unread_update";

    private static final String[] LAST_ID_KEYS = {"key_lastest_comment_message_id",
            "key_lastest_favorite_message_id", "key_lastest_at_message_id", "key_lastest_system_id",
            "key_lastest_fans_message_id", "key_lastest_album_comment_message_id"};

    public static void requestUnreadUpdate(boolean update) {
        if (!update) {
            RequestManager.INSTANCE.cancelAllVolleyApi(TAG_UNREAD_UPDATE);
            return;
        }
        Map<String, String> lastIds = new HashMap<String, String>();
        for (String key : LAST_ID_KEYS) {
            lastIds.put(key, MessageManager.INSTANCE.getLastestMessageId(key));
        }
        RequestManager.INSTANCE.pullMessagesExcludePrivate(XApplication.getContext(), lastIds,
                TAG_UNREAD_UPDATE, new RequestCallback() {
                    @Override
                    public void onSuccess(String responseText, String task) {
                        handleMessages(responseText);
                    }

                    @Override
                    public void onError(RequestException e, String task) {
                    }
                });
    }

    static void handleMessages(String responseText) {
        try {
            JSONArray messages = new JSONObject(responseText).optJSONArray("data");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                NeoMessageParser parser = new NeoMessageParser();
                parser.parseData(messages.getJSONObject(i).toString());
                NeoMessage message = parser.parseMessage();
                if (message != null) {
                    message.release();
                    message.execute();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
