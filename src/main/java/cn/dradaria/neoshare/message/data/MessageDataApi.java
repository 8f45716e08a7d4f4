/*
 * Exposes one process-wide entry point for message-related server calls: each method builds a
 * specific ApiRequest subclass from its arguments, starts it with execute, and returns that same
 * request object, while results reach the caller only through the supplied ResultCallback. Only
 * the comment and at-me list calls tag their requests and clear earlier ones under that tag first.
 * All other calls are fire-and-forget, so overlapping calls of the same kind all run. No state is
 * kept besides the singleton itself.
 */
package cn.dradaria.neoshare.message.data;

import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.im.Conversation;
import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.message.model.SystemMessage;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.message.TokenMessageRequest;
import cn.dradaria.neoshare.network.message.FavorMessageListRequest;
import cn.dradaria.neoshare.network.message.UserMessageListRequest;
import cn.dradaria.neoshare.network.message.AllFollowMessageRequest;
import cn.dradaria.neoshare.network.message.SystemMessageListRequest;
import cn.dradaria.neoshare.network.message.MessageListRequest;
import cn.dradaria.neoshare.network.message.SinceMessageRequest;
import cn.dradaria.neoshare.network.message.CommentMessageRequest;
import cn.dradaria.neoshare.network.message.CircleReportRequest;
import cn.dradaria.neoshare.network.message.DeleteMessageRequest;
import cn.dradaria.neoshare.network.message.CircleMessageListRequest;
import cn.dradaria.neoshare.network.message.MessageListRequest2;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import java.util.List;

public class MessageDataApi {
  /**
   * Created lazily by getInstance and stays null until first use.
   */
  private static MessageDataApi mInstance = null;

  private MessageDataApi() {
  }

  /**
   * Synchronized so two threads racing on the first call cannot each construct an instance; later
   * calls just return the stored one.
   */
  public synchronized static MessageDataApi getInstance() {
    if (mInstance == null) {
      mInstance = new MessageDataApi();
    }
    return mInstance;
  }

  public ApiRequest<MessageListData<MessageItem>> getCommentMessages(int index, int mNumber,
      ResultCallback<MessageListData<MessageItem>> listener) {
    // The tag handed to cancelAllVolleyApi here must match the one given to setTag below,
    // otherwise this call no longer reaches requests created by its own earlier calls.
    RequestManager.INSTANCE.cancelAllVolleyApi("get_comment_msg");
    ApiRequest<MessageListData<MessageItem>> messageList =
        new CommentMessageRequest(index, mNumber, listener);
    // The tag is set before execute, so the request already carries it when the next call of this
    // method clears the tag.
    messageList.setTag("get_comment_msg");
    messageList.execute();
    return messageList;
  }

  public ApiRequest<MessageListData<MessageItem>> getAtMeMessages(int index,
      ResultCallback<MessageListData<MessageItem>> listener) {
    // Uses its own tag, so clearing at-me requests leaves comment requests untouched and vice
    // versa.
    RequestManager.INSTANCE.cancelAllVolleyApi("get_at_me_msg");
    ApiRequest<MessageListData<MessageItem>> messageList =
        new MessageListRequest(index, listener);
    messageList.setTag("get_at_me_msg");
    messageList.execute();
    return messageList;
  }


  /**
   * lastGroupId is forwarded unchanged; with no tag or cancellation, a caller paging quickly can
   * receive several result lists in turn.
   */
  public ApiRequest<List<SystemMessage>> getMessageGroups(String msgType, String lastGroupId,
      ResultCallback<List<SystemMessage>> listener) {
    ApiRequest<List<SystemMessage>> messageGroups =
        new SystemMessageListRequest(msgType, lastGroupId, listener);
    messageGroups.execute();
    return messageGroups;
  }

  public ApiRequest<List<Conversation>> getConversations(String groudId, int page, int size,
      ResultCallback<List<Conversation>> listener) {
    ApiRequest<List<Conversation>> messageGroups =
        new MessageListRequest2(groudId, page, size, listener);
    messageGroups.execute();
    return messageGroups;
  }

  /**
   * Returns a request that is already executing; a caller that wants to stop it must keep this
   * reference, since nothing here tags it.
   */
  public ApiRequest<MessageListData<CircleMessage>> getRecentMessages(String msgFollow, int index,
      long lastMsgId, ResultCallback<MessageListData<CircleMessage>> listener) {
    ApiRequest<MessageListData<CircleMessage>> messageList =
        new SinceMessageRequest(msgFollow, index, lastMsgId, listener);
    messageList.execute();
    return messageList;
  }

  public ApiRequest<List<CircleMessage>> getMessageItems(String groupId, String callerId,
      ResultCallback<List<CircleMessage>> result) {
    ApiRequest<List<CircleMessage>> messageList =
        new CircleMessageListRequest(groupId, callerId, result);
    messageList.execute();
    return messageList;
  }

  /**
   * Every argument, including token and content, is forwarded as-is; no validation or null checks
   * happen here.
   */
  public ApiRequest<JsonBaseParser> submitMessage(String okey, String token, String msgId, int pos,
      String content, ResultCallback<JsonBaseParser> result) {
    ApiRequest<JsonBaseParser> reportTask =
        new CircleReportRequest(okey, token, msgId, pos, content, result);
    reportTask.execute();
    return reportTask;
  }

  public ApiRequest<MessageListData<MessageItem>> getMessageDetail(String uid, String msgId,
      String callerId, ResultCallback<MessageListData<MessageItem>> result) {
    ApiRequest<MessageListData<MessageItem>> itemTask = new TokenMessageRequest(uid, msgId,
        callerId, result);
    itemTask.execute();
    return itemTask;
  }

  public ApiRequest<MessageListData<MessageItem>> getReplyMessages(int index,
      ResultCallback<MessageListData<MessageItem>> listener) {
    ApiRequest<MessageListData<MessageItem>> replyList = new FavorMessageListRequest(index, listener);
    replyList.execute();
    return replyList;
  }

  /**
   * path, msgId, index and num go straight to UserMessageListRequest; this list wraps
   * MessageHolder, unlike the MessageItem lists above.
   */
  public ApiRequest<MessageListData<MessageHolder>> getFollowMessages(String path, String msgId, int index,
      int num, ResultCallback<MessageListData<MessageHolder>> listener) {
    ApiRequest<MessageListData<MessageHolder>> myFeedList =
        new UserMessageListRequest(path, msgId, index, num, listener);
    myFeedList.execute();
    return myFeedList;
  }

  public ApiRequest<MessageListData<MessageHolder>> getFeedMessages(int index,
      ResultCallback<MessageListData<MessageHolder>> listener) {
    ApiRequest<MessageListData<MessageHolder>> feedList = new AllFollowMessageRequest(index, listener);
    feedList.execute();
    return feedList;
  }

  /**
   * The outcome arrives as a JsonBaseParser in the callback; the returned request is already
   * running.
   */
  public ApiRequest<JsonBaseParser> removeMessages(String category, Constant.RemoveType type,
      ResultCallback<JsonBaseParser> result) {
    ApiRequest<JsonBaseParser> removeTask = new DeleteMessageRequest(category, type, result);
    removeTask.execute();
    return removeTask;
  }

}
