/*
 * Defines the interfaces that link the conversation list screen to its presenter: the view only
 * receives a Cursor of conversations, while the presenter fetches, counts, cleans and clears
 * conversations and starts message pulling.
 */
package cn.dradaria.neoshare.message.presenter;

import android.database.Cursor;

import cn.dradaria.neoshare.im.Conversation;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

public class NonSystemMessageContract {
    public interface NonSystemMessageViewApi extends Presenter<NonSystemMessagePresenterApi> {
        void showConversations(Cursor cursor);
    }

    public interface NonSystemMessagePresenterApi extends PresenterView {
        void startPullMessages();
        void loadUnreadConversations();
        void queryUnreadCount();
        void syncCleanSessions();
        void clearConversation(Conversation conversation);
    }
}
