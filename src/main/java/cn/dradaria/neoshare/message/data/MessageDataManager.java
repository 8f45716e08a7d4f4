package cn.dradaria.neoshare.message.data;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;

import java.util.HashMap;
import java.util.Map;

/**
 * Pulls the unread-message counts (ApiUrls.unreadMessageUrl) for the message categories other than
 * private letters. requestUnreadUpdate(true) sends a pull now; requestUnreadUpdate(false), sent when
 * the app goes to the background, cancels a pull that is still under way.
 */
public class MessageDataManager {
    static final String TAG_UNREAD_UPDATE = "message_unread_update";

    private static final Map<String, String> lastIds = new HashMap<String, String>();

    public static void requestUnreadUpdate(boolean update) {
        if (!update) {
            RequestManager.INSTANCE.cancelAllVolleyApi(TAG_UNREAD_UPDATE);
            return;
        }
        RequestManager.INSTANCE.pullMessagesExcludePrivate(XApplication.getContext(), lastIds,
                TAG_UNREAD_UPDATE, new RequestCallback() {
                    @Override
                    public void onSuccess(String responseText, String task) {
                    }

                    @Override
                    public void onError(RequestException e, String task) {
                    }
                });
    }
}
