package cn.dradaria.neoshare.message.model;

import cn.dradaria.neoshare.message.model.notification.AwardNotification;
import cn.dradaria.neoshare.message.model.notification.ContestNotification;
import cn.dradaria.neoshare.message.model.notification.EmptyNotification;
import cn.dradaria.neoshare.message.model.notification.FeedNotification;
import cn.dradaria.neoshare.message.model.notification.MedalNotification;
import cn.dradaria.neoshare.message.model.subtype.LinkMessage;
import cn.dradaria.neoshare.message.model.subtype.UnlockSetWallpaperMessage;
import cn.dradaria.neoshare.message.model.subtype.UserLevelIncreaseMessage;

/**
 * Makes the message object for a pushed message's "type" (createMessage) and the handler for a
 * system message's "sub_type" (createHandler); null for a code that the app does not handle.
 */
public class MessageFactory {

    public static NeoMessage createMessage(int type) {
        for (NeoMessage.MessageType messageType : NeoMessage.MessageType.values()) {
            if (messageType.getTypeCode() != type) {
                continue;
            }
            switch (messageType) {
                case NEO_SYSTEM:
                case NEO_NEW_SYSTEM:
                    return new SystemMessage2(messageType);
                case NEO_UPDATE_VERSION:
                    return new UpdateMessage(messageType);
                case NEO_TOKEN_ERROR:
                    return new AccountErrorMessage(messageType);
                case NEO_WORKING_MESSAGE:
                    return new NeoWorkingMessage(messageType);
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Sub types 1 to 5 are the notification kinds (feed, plain, award, medal, contest); 8 is a
     * link, or with leaderboard_type 1 a wallpaper link.
     */
    public static SystemMessage createHandler(int subType, int leaderboardType) {
        switch (subType) {
            case 1:
                return new FeedNotification();
            case 2:
                return new EmptyNotification();
            case 3:
                return new AwardNotification();
            case 4:
                return new MedalNotification();
            case 5:
                return new ContestNotification();
            case 6:
                return new AlbumMessage();
            case 7:
                return new CircleMessage2();
            case 8:
                return leaderboardType == 1 ? new UnlockSetWallpaperMessage() : new LinkMessage();
            case 9:
                return new CircleTopicMessage();
            case 10:
                return new H5WebMessage();
            case 11:
                return new UserLevelIncreaseMessage();
            default:
                return null;
        }
    }
}
