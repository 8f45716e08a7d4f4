package cn.dradaria.neoshare.message.data;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.db.MessageDao;

/**
 * Fetches the private letters that a push announces but does not carry: every letter of the
 * conversation newer than the newest one stored here, through MessageManager's lost-message pull
 * (whose observers, such as an open chat, hear the result).
 */
public class MessagePuller {

    public void notifyListener(int letterId, String talkerId) {
        if (talkerId == null) {
            return;
        }
        int newest = MessageDao.getLatestMsgIdByTalker(letterId - 1, XApplication.getContext(), talkerId);
        MessageManager.INSTANCE.startPullLostMsgs(Math.min(newest, letterId - 1), talkerId);
    }
}
