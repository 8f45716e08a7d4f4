/*
 * Declares the comment message presenter and its view. View2 names the presentation Presenter by
 * its full path, because the nested interface Presenter would otherwise shadow it.
 */
package cn.dradaria.neoshare.message.presenter;

import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public class CommentMessagesContract {
    public interface Presenter extends PresenterView {
        void loadComments(boolean fromStart);

        void deleteComment(int pos);

        void refresh(boolean up);
    }

    public interface View2 extends cn.dradaria.neoshare.presentation.Presenter<CommentMessagesContract.Presenter> {

        void showLoadError();

        void showComments(List<MessageItem> comments);

        void showStatus(int status);

        void removeItem(int pos);

        void showDeleteError(int code);
    }
}
