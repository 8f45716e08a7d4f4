/*
 * Declares the contract between the circle message presenter and its screen.
 * CircleMessagesPresenter2 exposes the list, paging, apply decisions and deletion.
 * CircleMessagesView shows the results and, through getCount, supplies the index of the message an
 * accept or reject applies to.
 */
package cn.dradaria.neoshare.message.presenter;

import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.presentation.Presenter;
import cn.dradaria.neoshare.presentation.PresenterView;

import java.util.List;

public class CircleMessagesContract {
    public interface CircleMessagesPresenter2 extends PresenterView {
        List<CircleMessage> getMessages();

        void refresh();

        void loadMore();

        void acceptApply();

        void rejectApply();

        boolean isNoPendingApply();

        void deleteMessage(int pos);

    }

    public interface CircleMessagesView extends Presenter<CircleMessagesPresenter2> {

        void showLoadError();

        void showLoadResult(int status);

        int getCount();

        void showApplyError(int code);

        void removeItem(int pos);

        void showDeleteError(int code);
    }
}
