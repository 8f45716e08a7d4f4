/*
 * Exposes message, conversation and private-letter calls as cancellable requests. Each method
 * wraps the caller's DataCallback in a MessageResultCallback and passes it as the ResultCallback
 * to a data-layer call. It attaches the returned request with setRequest and returns the wrapper
 * for cancellation. Most methods go through MessageDataApi.getInstance(), but the letter
 * permission, letter payment and customer-service calls go through
 * UserMessageRepository.getInstance(). The enum constant INSTANCE holds no state, so every call is
 * independent.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.Conversation;
import cn.dradaria.neoshare.message.data.MessageDataApi;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.message.model.SystemMessage;
import cn.dradaria.neoshare.message.model.UserRelation;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.List;

public enum MessageRepository {
    INSTANCE;

    /**
     * Takes only a page number and passes no token; getAtMeMessages gets the page as given.
     */
    public CancelableRequest getAtMessages(int page, DataCallback<MessageListData<MessageItem>> callback) {
        MessageResultCallback<MessageListData<MessageItem>> resultCallback =
                new MessageResultCallback<MessageListData<MessageItem>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getAtMeMessages(page, resultCallback));
        return resultCallback;
    }

    /**
     * type is forwarded with the page to getCommentMessages, again without a token.
     */
    public CancelableRequest getCommentMessages(int page, int type,
                                                DataCallback<MessageListData<MessageItem>> callback) {
        MessageResultCallback<MessageListData<MessageItem>> resultCallback =
                new MessageResultCallback<MessageListData<MessageItem>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getCommentMessages(page, type, resultCallback));
        return resultCallback;
    }

    /**
     * start and current go to getConversations unchanged, and the callback gets a plain list of
     * conversations.
     */
    public CancelableRequest getConversionMessages(String token, int start, int current, DataCallback<List<Conversation>> callback) {
        MessageResultCallback<List<Conversation>> resultCallback = new MessageResultCallback<List<Conversation>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getConversations(token, start, current, resultCallback));
        return resultCallback;
    }

    /**
     * Unlike the page-based calls, this one passes a direction and a long timestamp to
     * getRecentMessages.
     */
    public CancelableRequest getCircleMessages(String token, int direction, long timestamp,
                                               DataCallback<MessageListData<CircleMessage>> callback) {
        MessageResultCallback<MessageListData<CircleMessage>> resultCallback = new MessageResultCallback<MessageListData<CircleMessage>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getRecentMessages(token,
                direction, timestamp, resultCallback));
        return resultCallback;
    }

    /**
     * circle_id goes to getMessageItems with the token; the result is a plain list, not a
     * MessageListData.
     */
    public CancelableRequest getNeoCircleMessages(String token, String circle_id, DataCallback<List<CircleMessage>> callback) {
        MessageResultCallback<List<CircleMessage>> resultCallback = new MessageResultCallback<List<CircleMessage>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getMessageItems(token, circle_id, resultCallback));
        return resultCallback;
    }

    /**
     * type is a String here and goes to getMessageGroups; the result is a list of SystemMessage.
     */
    public CancelableRequest getSystemMessages(String token, String type, DataCallback<List<SystemMessage>> callback) {
        MessageResultCallback<List<SystemMessage>> resultCallback = new MessageResultCallback<List<SystemMessage>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getMessageGroups(token, type, resultCallback));
        return resultCallback;
    }

    /**
     * submitMessage receives circle_id, apply_user_id, status and message_id in that order; the
     * caller gets the raw JsonBaseParser.
     */
    public CancelableRequest getCircleMasterApplyResult(String token, String circle_id, String apply_user_id, int status,
                                                        String message_id, DataCallback<JsonBaseParser> callback) {
        MessageResultCallback<JsonBaseParser> resultCallback = new MessageResultCallback<JsonBaseParser>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().submitMessage(
                token, circle_id, apply_user_id,status, message_id, resultCallback));
        return resultCallback;
    }

    /**
     * The RemoveType value is passed to removeMessages as is.
     */
    public CancelableRequest deleteMessage(String token, Constant.RemoveType type, DataCallback<JsonBaseParser> callback) {
        MessageResultCallback<JsonBaseParser> resultCallback = new MessageResultCallback<JsonBaseParser>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().removeMessages(token, type, resultCallback));
        return resultCallback;
    }

    /**
     * type and date go to getMessageDetail with the token; getAllFavorMessage2 takes only a page
     * instead.
     */
    public CancelableRequest getAllFavorMessage(String token, String type, String date,
                                                DataCallback<MessageListData<MessageItem>> callback) {
        MessageResultCallback<MessageListData<MessageItem>> resultCallback = new MessageResultCallback<MessageListData<MessageItem>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getMessageDetail(
                token, type, date, resultCallback));
        return resultCallback;
    }

    /**
     * Page-only variant that calls getReplyMessages with no token.
     */
    public CancelableRequest getAllFavorMessage2(int page, DataCallback<MessageListData<MessageItem>> callback) {
        MessageResultCallback<MessageListData<MessageItem>> resultCallback =
                new MessageResultCallback<MessageListData<MessageItem>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getReplyMessages(page, resultCallback));
        return resultCallback;
    }

    /**
     * user_id, type and page_size go to getFollowMessages; the items are MessageHolder rather than
     * MessageItem.
     */
    public CancelableRequest getAllFollowMessage(String token, String user_id, int type, int page_size, DataCallback<MessageListData<MessageHolder>> callback) {
        MessageResultCallback<MessageListData<MessageHolder>> resultCallback = new MessageResultCallback<MessageListData<MessageHolder>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getFollowMessages(token, user_id, type, page_size, resultCallback));
        return resultCallback;
    }

    /**
     * Page-only variant that goes through getFeedMessages.
     */
    public CancelableRequest getAllFollowMessage2(int page, DataCallback<MessageListData<MessageHolder>> callback) {
        MessageResultCallback<MessageListData<MessageHolder>> resultCallback = new MessageResultCallback<MessageListData<MessageHolder>>(callback);
        resultCallback.setRequest(MessageDataApi.getInstance().getFeedMessages(page, resultCallback));
        return resultCallback;
    }

    /**
     * From here on the data layer is UserMessageRepository; fetchMessage receives user_id and
     * target_id and yields a UserRelation.
     */
    public CancelableRequest checkLetterPermitRequest(String token, String user_id, String target_id,
                                                      DataCallback<UserRelation> callback) {
        MessageResultCallback<UserRelation> resultCallback = new MessageResultCallback<UserRelation>(callback);
        resultCallback.setRequest(UserMessageRepository.getInstance().fetchMessage(token, user_id, target_id, resultCallback));
        return resultCallback;
    }

    /**
     * Goes through fetchMessageSummary with the same three arguments and returns the raw
     * JsonBaseParser.
     */
    public CancelableRequest payForLetterRequest(String token, String user_id, String target_id,
                                                 DataCallback<JsonBaseParser> callback) {
        MessageResultCallback<JsonBaseParser> resultCallback = new MessageResultCallback<JsonBaseParser>(callback);
        resultCallback.setRequest(UserMessageRepository.getInstance().fetchMessageSummary(token, user_id, target_id, resultCallback));
        return resultCallback;
    }

    /**
     * Only a token is needed; fetchUser supplies the User.
     */
    public CancelableRequest requestCustomerServiceAccount(String token, DataCallback<User> callback) {
        MessageResultCallback<User> resultCallback = new MessageResultCallback<User>(callback);
        resultCallback.setRequest(UserMessageRepository.getInstance().fetchUser(token, resultCallback));
        return resultCallback;
    }

    /**
     * Wrapper handed to the data layer: onSuccess forwards to notifySuccess and onFail to
     * onFailure, both inherited from RequestCallback.
     */
    private class MessageResultCallback<T> extends RequestCallback<T> implements ResultCallback<T> {
        MessageResultCallback(DataCallback<T> dataCallback) {
            super(dataCallback);
        }

        @Override
        public void onSuccess(T response) {
            notifySuccess(response);
        }

        @Override
        public void onFail(NetworkException exception) {
            onFailure(exception);
        }
    }
}
