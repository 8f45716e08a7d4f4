/*
 * Loads circle messages page by page into one list, handles accept or reject decisions on messages
 * in it, and deletes messages, reporting each outcome to the view. A three-value State guards
 * loading: refresh and loadMore start only from Idle, and handleMessages or a load failure sets it
 * back to Idle. onReset must run before other calls, because it creates the list and sets Idle.
 * Load, accept and delete requests are registered with a CancelableRegistry so onUpdate can cancel
 * them, and callbacks check view.isAttached() before touching the view.
 */
package cn.dradaria.neoshare.message.presenter;

import android.content.Context;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.MessageRepository;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

public class CircleMessagesPresenter implements
    CircleMessagesContract.CircleMessagesPresenter2 {
    private CircleMessagesContract.CircleMessagesView view;
    /**
     * Tracks in-flight requests so onUpdate can cancel them together.
     */
    private CancelableRegistry requestManager;
    private Context             context;
    private List<CircleMessage> messages;
    /**
     * Null until onReset runs. refresh and loadMore do nothing unless it is Idle.
     */
    private State               state;

    public CircleMessagesPresenter(Context context, CircleMessagesContract.CircleMessagesView view) {
        this.context = context;
        this.view = view;
        this.view.setPresenter(this);
        requestManager = new CancelableRegistry();
    }

    @Override public void onReset() {
        // Replaces the list instead of clearing it, so a list obtained earlier from getMessages is
        // no longer the live one.
        messages = new ArrayList<>();
        state = State.Idle;
    }

    @Override public void onUpdate() {
        requestManager.cancelAll();
    }

    private void loadMessages(String lastMessageId) {
        String token = AccountPrefs.getAppTokenId(XApplication.getContext());
        // An empty lastMessageId is sent by refresh. Otherwise it is the page cursor of the last
        // message held. On success the result is treated as a List<CircleMessage>. On failure only
        // the state is reset and an error is shown, leaving messages untouched.
        CancelableRequest cancelable = MessageRepository.INSTANCE.getNeoCircleMessages(token, lastMessageId, new DataCallback() {
            @Override public void onSuccess(Object result) {
                handleMessages((List<CircleMessage>) result);
            }

            @Override public void onFailure(Exception exception) {
                state = State.Idle;
                if (view.isAttached()) {
                    view.showLoadError();
                }
            }
        });
        requestManager.register(cancelable);
    }

    @Override public List<CircleMessage> getMessages() {
        return messages;
    }

    /**
     * Merges a page into messages according to state and tells the view which paging status to
     * show. A null page leaves the list unchanged. In refresh an empty page clears the list, and
     * in loadMore an empty page adds nothing. Whenever the list is non-empty, the first message's
     * id is saved as the latest circle message id.
     */
    public void handleMessages(List<CircleMessage> newMessages) {
        if (newMessages != null) {
            if (state == State.refresh) {
                messages.clear();
                if (newMessages.size() > 0) {
                    messages.addAll(newMessages);
                }
            } else if (state == State.loadMore) {
                if (newMessages.size() > 0) {
                    messages.addAll(newMessages);
                }
            }
        }
        int size = messages.size();
        int newMessageSize = newMessages != null ? newMessages.size() : 0;
        if (size > 0) {
            MessageManager.INSTANCE.setLastestMessageId("key_lastest_circle_message_id",
                messages.get(0).getMsgId2());
        }
        if (view.isAttached()) {
            NeoLog.info("CircleMessageActivity", "size:" + newMessageSize);
            // 0: nothing to show, 1: last page reached, 2: more pages may follow
            if (size == 0) {
                view.showLoadResult(0);
            } else if (newMessageSize < 18) {
                view.showLoadResult(1);
            } else
                view.showLoadResult(2);
            state = State.Idle;
        }
    }

    /**
     * Resets unread state first, then loads with an empty cursor. A second call while a load is
     * running is ignored.
     */
    @Override public void refresh() {
        if (state == State.Idle) {
            state = State.refresh;
            clearCircleUnread();
            loadMessages("");
        }
    }

    @Override public void loadMore() {
        if (state == State.Idle) {
            state = State.loadMore;
            // The cursor comes from the last message's getPageCursor, not its message id. An empty
            // list sends "", the same cursor refresh uses.
            String lastId = messages.size() > 0 ? messages.get(messages.size() - 1).getPageCursor() : "";
            loadMessages(lastId);
        }
    }

    /**
     * Called only from refresh, so starting a fresh load resets the stored count even if that load
     * then fails.
     */
    private void clearCircleUnread() {
        MessageManager.INSTANCE.clearMessageCount("key_circle_message_count");
        MessageManager.INSTANCE.cancelNotify(133);
    }

    /**
     * Returns false as soon as any message has kind ROLE_MEMBER, and true for an empty list.
     * acceptApply and rejectApply set that kind on the handled message before sending.
     */
    @Override public boolean isNoPendingApply() {
        for (CircleMessage message : messages) {
            if (message.getKind() == CircleMessage.ROLE_MEMBER) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends decision 1 for the message at view.getCount() and maps the reply to a code for
     * showApplyError.
     */
    @Override public void acceptApply() {
        // view.getCount() is the index of the message being handled. The callbacks update that
        // message itself. The kind is set before the request is sent.
        messages.get(view.getCount()).setKind(CircleMessage.ROLE_MEMBER);

        final CircleMessage message = messages.get(view.getCount());
        CancelableRequest cancelable = MessageRepository.INSTANCE.getCircleMasterApplyResult(
            message.getCircleId(), message.getSender().getUserId(), "", 1, message.getMsgId2(), new
                DataCallback() {
                @Override public void onSuccess(Object result) {
                    onApplyResult((JsonBaseParser) result);
                }

                private void onApplyResult(JsonBaseParser result) {
                    int errorCode;
                    // An error code of 1 is success: the message becomes ROLE_VISITOR and the view
                    // gets 17. Otherwise the status string picks the code, and each listed status
                    // marks the message KIND_SPECIAL. The exception is 900010, which sends a token
                    // error broadcast, reports 0 and keeps the kind set before sending. An
                    // unlisted status gives 18.
                    if (result.getErrorCode() == 1) {
                        errorCode = 17;
                        updateMessageState(message, CircleMessage.ROLE_VISITOR);
                    } else {
                        String status = result.getMessage();
                        if ("900004".equals(status)) {
                            errorCode = 21;
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);

                        } else if ("900002".equals(status)) {
                            errorCode = 19;
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);

                        } else if ("900005".equals(status)) {
                            errorCode = 20;
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);

                        } else if ("1002".equals(status)) {
                            errorCode = 22;
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);
                        } else if ("900010".equals(status)) {

                            CommonUtils.sendTokenErrorBroadcast(
                                context.getApplicationContext(),
                                "fetch_circle_square_all_circle");

                            errorCode = 0;
                        } else if ("900012".equals(status)) {
                            errorCode = 23;
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);

                        } else {

                            errorCode = 18;
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);
                        }
                    }

                    if (view.isAttached()) {
                        view.showApplyError(errorCode);
                    }
                }

                // A request failure is reported like an unlisted status: the message becomes
                // KIND_SPECIAL and the code is 18.
                @Override public void onFailure(Exception exception) {
                    updateMessageState(message, CircleMessage.KIND_SPECIAL);
                    if (view.isAttached()) {
                        view.showApplyError(18);
                    }
                }
            });
        requestManager.register(cancelable);
    }

    /**
     * Same flow as acceptApply but with decision 2. Here 900002 and 900012 are not listed, so they
     * fall through to code 18.
     */
    @Override public void rejectApply() {
        messages.get(view.getCount()).setKind(CircleMessage.ROLE_MEMBER);

        final CircleMessage message = messages.get(view.getCount());
        CancelableRequest cancelable = MessageRepository.INSTANCE.getCircleMasterApplyResult(
            message.getCircleId(), message.getSender().getUserId(), "", 2, message.getMsgId2(), new
                DataCallback() {
                @Override public void onSuccess(Object result) {
                    onApplyResult((JsonBaseParser) result);
                }

                private void onApplyResult(JsonBaseParser result) {
                    int errorCode;
                    if (result.getErrorCode() == 1) {
                        updateMessageState(message, CircleMessage.ROLE_VISITOR);
                        errorCode = 17;

                    } else {
                        String status = result.getMessage();
                        if ("900004".equals(status)) {
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);
                            errorCode = 21;

                        } else if ("900005".equals(status)) {
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);
                            errorCode = 20;

                        } else if ("1002".equals(status)) {
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);
                            errorCode = 22;
                        } else if ("900010".equals(status)) {
                            CommonUtils.sendTokenErrorBroadcast(
                                context.getApplicationContext(),
                                "fetch_circle_square_all_circle");
                            errorCode = 0;
                        } else {
                            updateMessageState(message, CircleMessage.KIND_SPECIAL);
                            errorCode = 18;
                        }
                    }
                    if (view.isAttached()) {
                        view.showApplyError(errorCode);
                    }
                }

                @Override public void onFailure(Exception exception) {
                    updateMessageState(message, CircleMessage.KIND_SPECIAL);
                    if (view.isAttached()) {
                        view.showApplyError(18);
                    }
                }
            });
    }

    /**
     * Does nothing while the view is detached. A null list or an out-of-range position gives
     * showDeleteError(-1) without sending a request. On success the message is removed from both
     * the list and the view; a failed request reports nothing.
     */
    @Override public void deleteMessage(final int position) {
        if (view.isAttached()) {
            if (messages == null || position < 0 || position >= messages.size()) {
                view.showDeleteError(-1);
                return;
            } else {
                final CircleMessage target = messages.get(position);
                String id = target.getMsgId2();
                CancelableRequest cancelable = MessageRepository.INSTANCE.deleteMessage(id,
                    Constant.RemoveType.CIRCLE, new DataCallback() {
                        @Override public void onSuccess(Object result) {
                            onDeleteResult((JsonBaseParser) result);
                        }

                        @Override public void onFailure(Exception exception) {
                        }

                        private void onDeleteResult(JsonBaseParser result) {
                            NeoLog.error("jdoe", "deleteItem JsonBaseParser " + result.getErrorCode());
                            if (result.getErrorCode() == 1) {
                                // Removes the message captured when the request was sent, at its
                                // current index.
                                int index = messages.indexOf(target);
                                if (index >= 0) {
                                    messages.remove(index);
                                    if (view.isAttached()) {
                                        view.removeItem(index);
                                    }
                                }
                            } else if (view.isAttached()) {
                                view.showDeleteError(result.getErrorCode());
                            }
                        }

                    });
                requestManager.register(cancelable);
            }
        }
    }

    /**
     * The state parameter is a kind value, not the State enum.
     */
    private void updateMessageState(CircleMessage message, int state) {
        message.setKind(state);
    }

    /**
     * Idle allows a new load. refresh and loadMore tell handleMessages whether to replace the list
     * or append to it.
     */
    private enum State {
        Idle, refresh, loadMore;
    }
}
