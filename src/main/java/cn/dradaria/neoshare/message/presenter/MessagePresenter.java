package cn.dradaria.neoshare.message.presenter;

import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.MessageRepository;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

/**
 * Loads @ messages page by page. No list is kept here; each page goes to the view as is.
 */
public class MessagePresenter implements AtMessageContract.MessageRepository2 {
    private AtMessageContract.MessageView view;
    private CancelableRegistry requestManager;

    public MessagePresenter(AtMessageContract.MessageView view) {
        this.view = view;
        this.view.setPresenter(this);
        requestManager = new CancelableRegistry();
    }

    /**
     * Nothing to reset; this presenter holds no list or state.
     */
    @Override public void onReset() {

    }

    @Override public void onUpdate() {
        requestManager.cancelAll();
    }

    @Override public void loadPage(int page) {
        CancelableRequest atMessages =
            MessageRepository.INSTANCE.getAtMessages(page, new DataCallback() {

                @Override public void onSuccess(Object result) {
                    onLoaded((MessageListData<MessageItem>) result);
                }

                @Override public void onFailure(Exception exception) {
                    if (view.isAttached()) {
                        view.showLoadError();
                    }
                    // Unread @ count and notification 123 are cleared even when loading fails.
                    clearAtUnread();
                }

                private void onLoaded(MessageListData<MessageItem> result) {
                    if (view.isAttached()) {
                        // result may be null here.
                        view.showMessages(result);
                    }
                    if (result != null && result.size() > 0) {
                        // The first item's id is stored as the latest on every page loaded, not
                        // just the first.
                        MessageManager.INSTANCE.setLastestMessageId("key_lastest_at_message_id",
                            result.getItems().get(0).getId());
                    }
                    clearAtUnread();
                }

            });
        requestManager.register(atMessages);
    }

    @Override public void deleteMessage(int position, String msgId) {
        CancelableRequest request = MessageRepository.INSTANCE.deleteMessage(msgId,
            Constant.RemoveType.AT, new DataCallback() {
                @Override public void onSuccess(Object result) {
                    onDeleteResult((JsonBaseParser) result);
                }

                // A failed delete is ignored; the view is not told.
                @Override public void onFailure(Exception exception) {

                }

                private void onDeleteResult(JsonBaseParser result) {

                    if (view.isAttached()) {
                        NeoLog.error("jdoe", "deleteItem JsonBaseParser " + result.getErrorCode());
                        if (result.getErrorCode() == 1) {
                            // The view alone removes the row, because this presenter holds no
                            // list.
                            view.removeItem(position);
                        } else {
                            view.showDeleteError(result.getErrorCode());
                        }
                    }
                }
            });
        requestManager.register(request);
    }

    private void clearAtUnread() {
        MessageManager.INSTANCE.clearMessageCount("key_at_message_count");
        MessageManager.INSTANCE.cancelNotify(123);
    }
}
