/*
 * Pairs two interfaces. MessageRepository2 declares the requests: loading a page and deleting by
 * position and id. MessageView declares how messages, removals and errors are shown, and is bound
 * to MessageRepository2 through Presenter.
 */
package cn.dradaria.neoshare.message.presenter;

import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

public class AtMessageContract {
    public interface MessageRepository2 extends PresenterView {
        void loadPage(int page);

        void deleteMessage(int pos, String id);

    }

    public interface MessageView extends Presenter<MessageRepository2> {

        void showLoadError();

        void removeItem(int pos);

        void showMessages(MessageListData<MessageItem> messages);

        void showDeleteError(int code);

    }
}
