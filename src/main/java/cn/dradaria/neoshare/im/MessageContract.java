/*
 * Defines the contract between a message screen and its presenter. MessageView lists the calls a
 * screen exposes, and MessagePresenter extends Presenter typed with MessageView, so any
 * implementation is bound to that view type. Only method signatures are declared here, so
 * behavior, call order and threading are set by the implementing classes.
 */
package cn.dradaria.neoshare.im;

import android.content.Intent;
import android.database.Cursor;

import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.view.MenuPopupWindow;

import java.util.List;

public class MessageContract {

    /**
     * Extends PresenterView. getTalker is the only method here that returns a value, and two
     * methods take WorkingMessage items so the screen can show or remove a single queued message.
     */
    public interface MessageView extends PresenterView {

        User getTalker();

        void openGallery();

        void startIntent(Intent intent);

        void enableSend();

        void showText(String strFilter);

        void showKeyboard();

        void clearInput();

        void refreshList();

        void showPhoto(Photo photo);

        void scrollToBottom();

        void showLoading();

        void hideLoading();

        void removeWorkingMessage(WorkingMessage message);

        void showWorkingMessage(WorkingMessage message);
    }

    /**
     * getAdapter is the only method here that returns a value, a WorkingMessageListAdapter.
     * bindCursor takes an android.database.Cursor, and the int parameters are list positions or
     * counts.
     */
    public interface MessagePresenter extends Presenter<MessageView> {

        void loadMessages();

        void refreshUnread();

        void markAllRead();

        void onResume2();

        void loadMore();

        void onPause2();

        void scrollToTop();

        void onDestroy2();

        void showUnreadCount(int unread);

        void showRange(int startPos, int countToScroll);

        void bindCursor(Cursor cursor);

        void showTitle(String name);

        void updateTitle(String oldTitle, String newTitle);

        void showItems(List<MenuPopupWindow.MenuItem> items);

        WorkingMessageListAdapter getAdapter();

        void setSelection(int pos);

        void onLoadFinished();

        void deleteItem(int pos);

        void hideKeyboard();

        void setSendStatus(int sendStatus);

        void retryLoad();

        void notifyItemChanged(int pos);

        void showNetworkError();

        void clearList();
    }
}
