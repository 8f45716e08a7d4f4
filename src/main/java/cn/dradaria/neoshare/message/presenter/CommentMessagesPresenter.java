/*
 * Loads comment messages into one list and deletes comments by position. A refresh starts from the
 * beginning, while paging continues after the last comment held. Each load response, success or
 * failure, sets a paging status on the view and clears the comment unread count and notification.
 * Requests are registered so onUpdate can cancel them. onReset does nothing, since the list is
 * created in the constructor.
 */
package cn.dradaria.neoshare.message.presenter;

import android.text.TextUtils;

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

import java.util.ArrayList;
import java.util.List;

public class CommentMessagesPresenter implements CommentMessagesContract.Presenter {

    private CommentMessagesContract.View2 view;
    private List<MessageItem> comments;
    /**
     * Page number sent with every load. refresh(true) sets 0 and refresh(false) sets 1;
     * loadComments itself never changes it.
     */
    private int page = 0;
    private CancelableRegistry requestManager;

    public CommentMessagesPresenter(CommentMessagesContract.View2 view) {
        this.view = view;
        this.view.setPresenter(this);
        requestManager = new CancelableRegistry();
        comments = new ArrayList<>();
    }

    @Override public void onReset() {

    }

    @Override public void onUpdate() {
        requestManager.cancelAll();
    }

    /**
     * True sends lastId 0; false sends the numeric id of the last comment held.
     */
    @Override public void loadComments(boolean refresh) {
        int lastId = 0;
        if (!refresh) {
            lastId = getLastCommentId();
        }
        CancelableRequest commentMessages = MessageRepository.INSTANCE.getCommentMessages(lastId,
            page, new DataCallback() {
                @Override public void onSuccess(Object result) {
                    onCommentsLoaded((MessageListData<MessageItem>) result);
                }

                @Override public void onFailure(Exception exception) {
                    if (view.isAttached()) {
                        // On failure, fewer than 18 held comments gives status 3. With 18 or more,
                        // only a paging load, not a refresh, gives 4.
                        if (comments.size() < 18) {
                            view.showStatus(3);
                        } else if (!refresh) {
                            view.showStatus(4);
                        }
                        view.showLoadError();
                    }
                    clearCommentUnread();

                }

                private void onCommentsLoaded(MessageListData<MessageItem> result) {
                    if (view.isAttached()) {
                        if (result != null && result.getItems() != null) {
                            List<MessageItem> items = result.getItems();

                            // A refresh clears the list only when the new page has items, so an
                            // empty refresh keeps what was shown.
                            if (refresh && items.size() > 0) {
                                comments.clear();
                            }
                            for (MessageItem message : items) {
                                // Items with an empty id are dropped, as are items List.contains
                                // already finds, so overlapping pages do not add a comment twice.
                                if (!TextUtils.isEmpty(message.getId()) && !comments.contains
                                    (message)) {
                                    comments.add(message);
                                }
                            }
                            // Status 1 marks the end: fewer than 18 items and hasNextPage false,
                            // such as 10 items with no next page. A page of 18 items, or any page
                            // flagged with a next page, gives 2.
                            if (items.size() < 18 && !result.isHasNextPage()) {
                                view.showStatus(1);
                            } else {
                                view.showStatus(2);
                            }
                        } else {
                            if (comments.size() < 18) {
                                view.showStatus(3);
                            } else if (!refresh)
                                view.showStatus(4);
                        }
                        view.showComments(comments);
                    }
                    // Runs even when the view is detached.
                    clearCommentUnread();
                }


            });
        requestManager.register(commentMessages);
    }

    @Override public void refresh(boolean up) {
        if (up) {
            page = 0;
        } else {
            page = 1;
        }
        loadComments(true);
    }

    /**
     * position must be a valid index into comments at call time. The callback later removes by id,
     * so it still finds the right comment if the list changed meanwhile. A failed request reports
     * nothing.
     */
    @Override public void deleteComment(final int position) {
        final String id = comments.get(position).getId();
        CancelableRequest request = MessageRepository.INSTANCE.deleteMessage(id, Constant.RemoveType
            .COMMENT, new DataCallback() {
            @Override public void onSuccess(Object result) {
                onDeleteResult((JsonBaseParser) result);
            }

            @Override public void onFailure(Exception exception) {

            }

            private void onDeleteResult(JsonBaseParser result) {

                NeoLog.error("jdoe", "deleteItem JsonBaseParser " + result.getErrorCode());
                if (result.getErrorCode() == 1) {
                    // Removes the deleted comment wherever it now sits, without checking that the
                    // view is attached.
                    for (int i = 0; i < comments.size(); i++) {
                        if (TextUtils.equals(id, comments.get(i).getId())) {
                            comments.remove(i);
                            view.removeItem(i);
                            break;
                        }
                    }
                } else {
                    view.showDeleteError(result.getErrorCode());
                }
            }
        });
        requestManager.register(request);
    }

    /**
     * Comment ids must be numeric text, since Integer.parseInt reads them. An empty list gives 0,
     * the same value a refresh sends.
     */
    private int getLastCommentId() {
        return !comments.isEmpty() ? Integer.parseInt(comments.get(comments.size() - 1).getId())
            : 0;
    }

    private void clearCommentUnread() {
        MessageManager.INSTANCE.clearMessageCount("key_comment_message_count");
        MessageManager.INSTANCE.cancelNotify(125);
    }
}
