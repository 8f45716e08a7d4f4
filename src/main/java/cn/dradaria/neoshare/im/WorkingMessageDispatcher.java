/*
 * Drains a shared queue of working messages on its own thread, writes each one into the local
 * conversation and message tables, and sends the outgoing ones. run takes each message and routes
 * it: conversation-latest summaries go to receiveLatestConversationMsg, incoming messages and
 * outgoing ones with status 1 go to the receive or save path, and other outgoing ones go to
 * sendWorkingMessage. Conversation rows are created or updated first, and depending on the row
 * count returned, those steps call saveWorkingMessage, which inserts the message and hands
 * outgoing ones to doSend. Text is sent with a server request at once, while photos first pass
 * through OtherPhotoUploadManager and the upload listener, which calls sendToServer once the file
 * is up. Each send result sets the row's status and tells the upload manager to move to its next
 * item.
 */
package cn.dradaria.neoshare.im;

import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.model.NeoWorkingMessage;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.message.SendMessageRequest;
import cn.dradaria.neoshare.service.db.ConversationDao;
import cn.dradaria.neoshare.service.db.MessageDao;
import cn.dradaria.neoshare.service.db.PhotoDao;
import cn.dradaria.neoshare.service.db.UnsendPhotoDao;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.service.fileupload.FileUploadRequest;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.SenderAuthParser;
import cn.dradaria.neoshare.share.feedsender.FeedUploadHelper;
import cn.dradaria.neoshare.share.model.FileRecord;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.concurrent.LinkedBlockingQueue;

import junit.framework.Assert;

import org.json.JSONObject;

/**
 * 本线程从队列拿取消息进行处理
 */
public class WorkingMessageDispatcher extends Thread {

    /**
     * Supplied and filled by the constructor's caller; run() removes items from it with a blocking
     * take().
     */
    private final LinkedBlockingQueue<WorkingMessage> queue;

    /**
     * Stop flag: quit() sets it to true, and run() returns only when it catches an exception while
     * the flag is true. It is volatile so the loop thread sees the write made by the quitting
     * thread.
     */
    private volatile boolean running = false;
    private Context context;

    /**
     * The context comes from the application, not from the caller.
     */
    public WorkingMessageDispatcher(LinkedBlockingQueue<WorkingMessage> queue) {
        this.queue = queue;
        this.context = XApplication.getContext();
    }

    /**
     * The interrupt wakes a blocked take() with InterruptedException. The flag must already be
     * true by then, so the catch block in run() returns instead of looping back to take().
     */
    public void quit() {
        running = true;
        interrupt();
    }

    @Override
    public void run() {
        // Loops until quit(). An exception from one message is printed and the loop goes on to the
        // next message, so a single bad message does not stop dispatching.
        for (; ; ) {
            try {
                WorkingMessage newMsg = queue.take();
                if (newMsg != null) {
                    LogUtil2.logErrorTag("WorkingMessageDispatcher", "------------->run " + newMsg.toString());
                    // Routing order matters: the session-latest check comes before the direction
                    // check, so such a message is handled as a conversation summary whether it is
                    // incoming or outgoing.
                    if (newMsg.isSessionLatestMsg()) {
                        NeoLog.debug("WorkingMessageDispatcher", "----------->run：1");
                        receiveLatestConversationMsg(newMsg);
                    } else if (!newMsg.isComeMsg()) {
                        NeoLog.debug("WorkingMessageDispatcher", "----------->run：2");
                        // An outgoing message with status 1 is not sent. It is stored through
                        // saveWorkingMessage when a pending row already exists for its session and
                        // msgId, otherwise it is handled like a received one, and doSend skips
                        // status 1 in either case. Any other status goes to the send path.
                        if (newMsg.getStatus() == 1) {
                            NeoLog.debug("WorkingMessageDispatcher", "----------->run：3");
                            if (MessageDao.hasPendingMessage(newMsg.getSessionId(), newMsg.getMsgId())) {
                                NeoLog.debug("WorkingMessageDispatcher", "----------->run：4");
                                saveWorkingMessage(newMsg);
                            } else {
                                NeoLog.debug("WorkingMessageDispatcher", "----------->run：5");
                                receiveWorkingMessage(newMsg);
                            }
                        } else {
                            NeoLog.debug("WorkingMessageDispatcher", "----------->run：6");
                            sendWorkingMessage(newMsg);
                        }
                    } else {
                        NeoLog.debug("WorkingMessageDispatcher", "----------->run：7");
                        receiveWorkingMessage(newMsg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (running) {
                    return;
                }
            }
        }
    }

    /**
     * 接收消息
     */
    private synchronized void receiveWorkingMessage(WorkingMessage newMsg) {
        // Synchronized on the dispatcher like the other handlers, so only one of them runs at a
        // time on this instance, whether it is called from the queue thread or from a send or
        // upload callback.
        LogUtil2.logInfoTag("WorkingMessageDispatcher", "receiveWorkingMessage=" + newMsg.toString());
        UserDao.insertUserSummary(context, newMsg.getTalker());
        // Matched by talker id here, unlike receiveLatestConversationMsg, which matches by session
        // id.
        Conversation conversation = ConversationDao.getConversationByTalkerId(context, newMsg.getTalker().getUserId());
        if (conversation != null) {
            // Unread grows by exactly one, and only when all four conditions hold: the talker is
            // not the open chat, the message is not stored yet, it is pending, and its msgId is
            // above the conversation's max. Example: with stored unread 2, max 100 and a new
            // pending msgId 101 from another talker, the result is 3; a repeat delivery of 101 is
            // already stored and keeps the count at 2.
            int newUnRead = conversation.getUnreadCount();
            NeoLog.debug("WorkingMessageDispatcher", "unRead--1--: " + newUnRead);
            // 接收到转换对象的非当前正在对话的消息并且这条消息为未读消息
            if (isNotCurrentTalker(newMsg)
                    && !MessageDao.hasMessage(newMsg.getMsgId(), newMsg.getSessionId())
                    && newMsg.isPending()
                    && newMsg.getMsgId() > conversation.getMaxMsgId()) {
                newUnRead += 1;
            }
            NeoLog.debug("WorkingMessageDispatcher", "unRead--2--: " + newUnRead);
            updateCurrentConversation(newMsg, newUnRead); // 接收到他人消息，未读数自增
        } else {
            // -1 leaves the new conversation's unread count unset, because createNewConversation
            // applies only values above zero. An incoming message for the open chat therefore adds
            // no unread.
            int unRead = -1;
            if (isNotCurrentTalker(newMsg)) {  // 非当前转换对象,未读数为1
                unRead = 1;
            }
            NeoLog.debug("WorkingMessageDispatcher", "unRead--5--: " + unRead);
            createNewConversation(newMsg, unRead); // 创建新的配置对象
        }
    }

    /**
     * 处理其他会话的最后一条消息（非当前转换对象的消息）
     */
    private synchronized void receiveLatestConversationMsg(WorkingMessage newMsg) {
        // Stays -1 when the talker is the open chat, so no unread value is computed for that chat.
        int newUnRead = -1;
        LogUtil2.logInfoTag("WorkingMessageDispatcher", "receiveLatestConversationMsg:" + newMsg.toString());
        UserDao.insertUserSummary(context, newMsg.getTalker());
        // Looked up by session id. The message carries its own unread count, which is added in one
        // step rather than incremented by one: a stored 3 plus a carried 2 gives 5. This happens
        // only if the msgId and session pair is not stored yet, so a repeat summary does not count
        // twice.
        Conversation conversation = ConversationDao.getConversationBySessionId(context, newMsg.getSessionId());
        if (conversation != null) {
            if (isNotCurrentTalker(newMsg)) {
                newUnRead = conversation.getUnreadCount();
                NeoLog.debug("WorkingMessageDispatcher", "unRead--1--: " + newUnRead);
                // 接收到转换对象的非当前正在对话的消息并且这条消息为未读消息
                if (!MessageDao.hasMessage(newMsg.getMsgId(), newMsg.getSessionId())) {
                    newUnRead += newMsg.getUnRead();
                    NeoLog.debug("WorkingMessageDispatcher", "unRead--2--: " + newUnRead);
                }
            }
            updateCurrentConversation(newMsg, newUnRead); // 接收到他人消息，未读数自增
        } else {
            if (isNotCurrentTalker(newMsg)) { // 非当前转换对象,未读数为 newMsg.getUnRead()
                newUnRead = newMsg.getUnRead();
            }
            NeoLog.debug("WorkingMessageDispatcher", "unRead--3--: " + newUnRead);
            createNewConversation(newMsg, newUnRead); // 创建新的配置对象
        }
    }

    /**
     * 是否不是当前转换对象
     */
    private boolean isNotCurrentTalker(WorkingMessage newMsg) {
        // Compares the message's talker id with the user whose chat MessageManager reports as
        // open. Messages from that user never raise unread counts in the handlers above.
        return !newMsg.getTalker().getUserId().equals(MessageManager.INSTANCE.getTalkingUserId());
    }

    /**
     * 发送消息
     */
    private synchronized void sendWorkingMessage(WorkingMessage newMsg) {
        // A positive id means the message already has a local row, set by saveWorkingMessage from
        // the insert result, so it is only re-marked and resent. Otherwise the conversation is
        // found or created, and that path inserts the row and sends it.
        LogUtil2.logInfoTag("WorkingMessageDispatcher", "sendWorkingMessage=" + newMsg.toString());
        if (newMsg.getId() > 0) {// 已经存储有记录ID
            markAsSending(newMsg);
        } else {
            if (newMsg.getSessionId() > 0) {// 已知会话ID, 直接更新当前会话
                updateCurrentConversation(newMsg, -1);
            } else {// 未知会话ID, 需要查询DB
                // Without a session id, the talker's stored session is looked up. A found id is
                // copied onto the message so that its row is saved under that session.
                int sessionId = ConversationDao.getSessionId(context, newMsg.getTalker().getUserId());
                if (sessionId > 0) { // 更新本地会话ID,刷新当前会话
                    newMsg.setSessionId(sessionId);
                    updateCurrentConversation(newMsg, -1); // 不增加未读数
                } else {
                    // A conversation created by an earlier outgoing message has no session id
                    // until a send succeeds and ConversationDao.updateSessionId runs, so the
                    // talker may still have a row here. That row is updated rather than a second
                    // one created.
                    if (ConversationDao.hasConversation(context, newMsg.getTalker().getUserId())) {// 更新当前会话
                        updateCurrentConversation(newMsg, -1);
                    } else {// 创建新的配置对象
                        createNewConversation(newMsg, -1); // 不设置未读数
                    }
                }
            }
        }
    }

    /**
     * 创建新的会话
     *
     * @param unRead 未读数，大于0时才设置
     */
    private synchronized void createNewConversation(WorkingMessage newMsg, int unRead) {
        Conversation conversation = new Conversation();
        // The row's date is the creation time, not the message's date, while snippet and max msgId
        // come from the message. Type 1 gets a fixed photo label instead of text.
        conversation.setDate(System.currentTimeMillis());
        if (newMsg.getType() == 1) {
            conversation.setSnippet(XApplication.getXResource().getString(R.string.conversion_photo));
        } else {
            conversation.setSnippet(newMsg.getSnippet());
        }
        conversation.setTalker(newMsg.getTalker());
        conversation.setSessionId(newMsg.getSessionId());

        if (unRead > 0) {

            conversation.setUnreadCount(unRead);
        }
        conversation.setMaxMsgId(newMsg.getMsgId()); // 设置本地会话最大消息ID
        // The message itself is stored only when the conversation insert reports a positive count,
        // so a failed save leaves the message with no row and no send.
        int count = ConversationDao.saveConversation(context, conversation);
        LogUtil2.logInfoTag("WorkingMessageDispatcher", "createNewConversation:" + conversation.toString());
        if (count > 0) { // 存入私信
            saveWorkingMessage(newMsg);
        }
    }

    /**
     * 更新当前会话配置表
     *
     * @param newUnRead 设置未读数
     */
    private synchronized void updateCurrentConversation(WorkingMessage newMsg, int newUnRead) {
        // The latest stored msgId for this talker decides whether the new message becomes the
        // conversation's newest entry.
        int maxMsgId = MessageDao.getLatestMsgIdByTalker(0, context,
                newMsg.getTalker().getUserId()); // 获取最大的消息ID
        String snippet = "";
        long date = -1;
        // Only a message at or above the stored max updates the snippet, date and max; an older
        // one passes an empty snippet and date -1 with the old max. Example: with stored max 40,
        // msgId 42 passes its snippet, its date and max 42, while msgId 38 passes "", -1 and 40.
        if (newMsg.getMsgId() >= maxMsgId) { // 消息ID为最新消息ID
            if (newMsg.getType() != 1) {
                snippet = newMsg.getSnippet();
            } else {
                snippet = XApplication.getXResource().getString(R.string.conversion_photo);
            }
            date = newMsg.getDate();
            maxMsgId = newMsg.getMsgId();
        }
        LogUtil2.logInfoTag("WorkingMessageDispatcher", "updateCurrentConversation:" + newMsg.toString());
        int count = ConversationDao.updateConversationFields(newMsg.getTalker().getUserId(), context,
                snippet, date, newUnRead, maxMsgId);
        LogUtil2.logInfoTag("WorkingMessageDispatcher", "updateCurrentConversation count=" + count
                + ";IsSessionLatestMsg=" + newMsg.isSessionLatestMsg());
        // A count of -1 leads to saving the message. A positive count also saves it, except for a
        // session-latest summary, which is saved only on -1. A count of 0 saves nothing.
        if (count == -1) {
            saveWorkingMessage(newMsg);
        } else if (count > 0 && !newMsg.isSessionLatestMsg()) {
            saveWorkingMessage(newMsg);
        }
    }

    /**
     * 标记为发送中
     */
    private synchronized void markAsSending(WorkingMessage newMsg) {
        // Status is set in memory as well as in the table, so doSend, which reads the in-memory
        // status, does not skip the message. The send starts only if the row was found and
        // updated.
        newMsg.setStatus(2);
        int count = MessageDao.updateStatus(context, newMsg.getId(), 2);
        if (count > 0) {
            doSend(newMsg);
        }
    }

    /**
     * 保存发送的信息到本地数据库
     */
    private synchronized void saveWorkingMessage(WorkingMessage workingMessage) {
        if (workingMessage == null) {
            NeoLog.error("WorkingMessageDispatcher", "working message canot be null");
            return;
        }
        NeoLog.debug("WorkingMessageDispatcher", "working message:" + workingMessage.toString());
        // Incoming messages are deduplicated by msgId and session id and never sent. Each outgoing
        // call inserts a new row without a duplicate check and then sends it.
        boolean receive = workingMessage.isComeMsg();
        if (receive) {
            if (MessageDao.hasMessage(workingMessage.getMsgId(), workingMessage.getSessionId())) {
                NeoLog.debug("WorkingMessageDispatcher", "working message already exist："
                        + workingMessage.getMsgId());
            } else {
                long date = workingMessage.getDate();
                // A date of zero or below becomes the current time and is written back to the
                // message before the insert.
                if (date <= 0) {
                    date = System.currentTimeMillis();
                    workingMessage.setDate(date);
                }
                // For type 1 messages the photo is recorded before the message row is inserted.
                if (workingMessage.getType() == 1) {
                    savePhoto(workingMessage);
                }
                int count = MessageDao.insertMessage(context, workingMessage);
                if (count <= 0) {
                    NeoLog.error("WorkingMessageDispatcher", "receive--create working " +
                            "message failed");
                }
            }
        } else {
            long date = workingMessage.getDate();
            if (date <= 0) {
                date = System.currentTimeMillis();
                workingMessage.setDate(date);
            }
            if (workingMessage.getType() == 1) {
                savePhoto(workingMessage);
            }
            int count = MessageDao.insertMessage(context, workingMessage);
            if (count > 0) {
                // The insert's positive return value becomes the message's local id. Later status
                // updates, markSent and the auth-id update use that id to find the row.
                workingMessage.setId(count);
                doSend(workingMessage);
            } else {
                NeoLog.error("WorkingMessageDispatcher", "send--create working " +
                        "message failed");
            }
        }
    }

    /**
     * Incoming photos, and outgoing ones without a URL, are marked done. An outgoing photo with a
     * URL is saved as pending.
     */
    private void savePhoto(WorkingMessage workingMessage) {
        Photo photo = workingMessage.getPhoto();
        boolean receive = workingMessage.isComeMsg();
        if (receive) {
            PhotoDao.markSendDone(context, photo);
        } else {
            if (TextUtils.isEmpty(photo.getUrl())) {
                PhotoDao.markSendDone(context, photo);
            } else {
                PhotoDao.savePendingPhoto(context, photo);
            }
        }
    }

    private synchronized void doSend(WorkingMessage workingMessage) {
        LogUtil2.logErrorTag("WorkingMessageDispatcher", "---------->doSend isCome: " + workingMessage.isComeMsg());
        // Status 1 is never sent. Type 1 messages get an upload listener and join the photo upload
        // queue, and they reach sendToServer only from that listener's onSuccess; other types are
        // sent at once.
        int status = workingMessage.getStatus();
        if (status != 1) {
            if (workingMessage.getType() == 1) {
                workingMessage.setListener(createUploadListener(workingMessage));
                OtherPhotoUploadManager.getInstance().postEnqueue(workingMessage);
            } else {
                sendToServer(workingMessage);
            }
        }
    }

    private synchronized void sendToServer(final WorkingMessage workingMessage) {
        NeoLog.debug("WorkingMessageDispatcher", "WorkingMessage: " + workingMessage);
        // The callback closes over workingMessage, and the local id read from it identifies the
        // row to mark sent or failed.
        SendMessageRequest request = new SendMessageRequest(AccountPrefs.getAppTokenId(XApplication.getContext()),
                workingMessage, new ResultCallback() {

            /**
             * 私信的响应解析
             */
            @Override
            public void onSuccess(Object model) {
                String response = (String) model;
                NeoLog.debug("WorkingMessageDispatcher", "onSuccess: " + response);
                NeoWorkingMessage neoMsg = null;
                int messageId = workingMessage.getId();
                String talkerId = workingMessage.getTalker().getUserId();
                try {
                    JSONObject json = new JSONObject(response);
                    // A non-zero code shows a toast chosen by the code and then throws, so neoMsg
                    // stays null and the finally block marks the row failed. The code is read
                    // again as a string because JSONObject.getString returns a number as its text,
                    // which lets it be compared with the string constants.
                    if (json.getInt("code") != 0) {
                        String errorCode = json.getString("code");
                        if ("2012".equals(errorCode)) {
                            ToastUtil.showToast(json.optString("message"));
                        } else if ("2011".equals(errorCode)) {
                            // For 2011, the is_silence_me field decides the outcome: 0 shows the
                            // server message, 1 sends the account-block broadcast, and nothing is
                            // shown if the field is absent.
                            if (json.has("is_silence_me")) {
                                int silenceMe = json.getInt("is_silence_me");
                                if (silenceMe == 0) {
                                    ToastUtil.showToast(json.optString("message"));
                                } else if (1 == silenceMe) {
                                    CommonUtils.sendAccountBlockBroadcast(XApplication.getContext());
                                }
                            }
                        } else if ("7102".equals(errorCode)) {
                            ToastUtil.showToast(R.string.me_in_user_blacklist_im);
                        } else if ("7101".equals(errorCode)) {
                            ToastUtil.showToast(R.string.user_in_me_blacklist_im);
                        } else if ("7200".equals(errorCode) || "7201".equals(errorCode)
                                || "7204".equals(errorCode)) {
                            ToastUtil.showToast(R.string.letter_need_mutual_follow);
                        } else if ("900016".equals(errorCode)) {
                            ToastUtil.showToast(R.string.repeat_request_in_one_minute);
                        } else {
                            ToastUtil.showToast(XApplication.getContext().getString(R.string.error_code)
                                    + errorCode);
                        }
                        throw new Exception();
                    }
                    // A zero code without a data object also counts as a failure.
                    if (!json.has("data")) {
                        throw new Exception();
                    }
                    JSONObject dataObj = json.getJSONObject("data");
                    neoMsg = new NeoWorkingMessage(NeoMessage.MessageType.NEO_WORKING_MESSAGE);
                    neoMsg.parse(dataObj);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path through the try, including after the throws above. Only a
                    // parsed reply with a positive msgId marks the row sent; anything else, such
                    // as a JSON error before parsing, sets status 3. If parse throws after neoMsg
                    // is created, the msgId it holds decides.
                    if (neoMsg != null && neoMsg.getWorkingMessage().getMsgId() > 0) {
                        // The local msgId is bumped before markSent writes the server's date,
                        // msgId and session id to the row. The conversation takes the server's
                        // session id only when markSent updated a row.
                        updateSendedMessageId(talkerId, neoMsg.getWorkingMessage().getMsgId(), messageId);
                        int count = MessageDao.markSent(
                                context, messageId, neoMsg.getWorkingMessage().getDate(),
                                neoMsg.getWorkingMessage().getMsgId(), neoMsg.getWorkingMessage().getSessionId());
                        if (count > 0) {
                            NeoLog.debug("WorkingMessageDispatcher", "updateConversationSessionId" +
                                    " talkerId=" + talkerId + ",sessionId=" + neoMsg.getWorkingMessage().getSessionId());
                            ConversationDao.updateSessionId(context, talkerId, neoMsg.getWorkingMessage().getSessionId());// 更新会话Id
                        }
                    } else {
                        MessageDao.updateStatus(context, messageId, 3);
                    }
                }
                // Called after both success and failure, so the photo upload queue advances after
                // every reply.
                notifyConversationChanged();
            }

            @Override
            public void onFail(NetworkException e) {
                // A network failure writes status 3, the same value markSendFailed writes.
                NeoLog.debug("WorkingMessageDispatcher", "onFail: " + e.getMessage());
                int messageId = workingMessage.getId();
                MessageDao.updateStatus(context, messageId, 3);
                notifyConversationChanged();
            }

        });
        request.execute();
    }

    /**
     * 发送成功后，以本地最大消息ID（大于1时）或服务器返回的消息ID更新已发送消息的ID
     */
    private synchronized void updateSendedMessageId(String talkerId, int maxMsgId, int messageId) {
        // Called with -1 as the first argument, unlike the 0 passed in updateCurrentConversation.
        // The local latest id wins when it is above 1, otherwise the server's id is used: local 57
        // with server 90 gives 57, and local 0 or 1 with server 90 gives 90. The chosen id goes to
        // bumpMsgIdOfPending together with the local row id.
        int currentMsgId = MessageDao.getLatestMsgIdByTalker(-1, context, talkerId); // 查询本地最大的消息ID
        NeoLog.debug("WorkingMessageDispatcher", "talkerId=" + talkerId + ",maxMsgId=" + currentMsgId
                + ",messageId=" + maxMsgId + ",currentSendedId=" + messageId);
        int newMsgId = currentMsgId > 1 ? currentMsgId : maxMsgId;
        MessageDao.bumpMsgIdOfPending(context, newMsgId, messageId);
    }


    private void notifyConversationChanged() {
        // Marks the upload manager ready and asks it to send its next item.
        OtherPhotoUploadManager.getInstance().setReady(true);
        OtherPhotoUploadManager.getInstance().sendNext();
    }

    private void shareInBackground(final Photo photo) {
        // Deletes the photo's temporary file on a new thread so the upload callback does not wait
        // on file I/O. It runs after both upload success and upload error.
        new Thread() {
            @Override
            public void run() {
                FeedUploadHelper.deleteTmpFile(photo);
            }

        }.start();
    }

    private UploadListener createUploadListener(final WorkingMessage workingMessage) {
        // Handles upload events for one photo message. Auth replies are handled only for the
        // request_get_feed_sender_auth_info tag, and other tags are ignored.
        return new UploadListener() {

            @Override
            public void onProgress(FileUploadRequest request, long uploadedBytes) {
                updateUploadProgress(workingMessage, uploadedBytes);
            }

            @Override
            public void onSuccess(FileUploadRequest request) {
                NeoLog.debug("WorkingMessageDispatcher", "onUploadComplete");
                // Once the upload is done, the photo is marked SEND_DONE in memory and in
                // UnsendPhotoDao and its temp file is removed, and then the message itself goes to
                // the server.
                workingMessage.getPhoto().setState(Photo.State.SEND_DONE);
                UnsendPhotoDao.updatePhotoState(request.getPhoto().getPhotoId(), Photo.State.SEND_DONE);
                shareInBackground(request.getPhoto());
                sendToServer(workingMessage);
            }


            @Override
            public void onError(FileUploadRequest request, RequestException error) {
                NeoLog.error("WorkingMessageDispatcher", "onUploadError");
                // An upload error still removes the temp file, then marks the message failed and
                // advances the upload queue.
                shareInBackground(request.getPhoto());
                markSendFailed(workingMessage);
            }


            @Override
            public void onSuccess(String url, String tag) {
                // The url parameter carries the raw auth response, which SenderAuthParser parses.
                // Error code 1 is the success case: the FileRecord path becomes the message's auth
                // id in memory and in its row, and then sendNow starts the upload at once.
                if ("request_get_feed_sender_auth_info".equals(tag)) {
                    NeoLog.debug("WorkingMessageDispatcher", "getAuth = " + url);
                    SenderAuthParser authParser = new SenderAuthParser();
                    authParser.onRawResponse(url);
                    if (authParser.getErrorCode() == 1) {
                        FileRecord fileRecord = (FileRecord) authParser.getParsedResult();
                        workingMessage.setAuthId(fileRecord.getPath());
                        MessageDao.updateAuthId(context, fileRecord.getPath(), workingMessage.getId());
                        OtherPhotoUploadManager.getInstance().sendNow(workingMessage);
                    } else {
                        NeoLog.error("WorkingMessageDispatcher", "onGetAuthError");
                        // On auth failure, the parser's message decides the notice. 2012, and 2011
                        // when silenceMe is 0, show the server text; 9010 sends the account-block
                        // broadcast to the current activity; anything else shows the error code.
                        // Every case ends in markSendFailed.
                        if ("2012".equals(authParser.getMessage())) {
                            ToastUtil.showToast(authParser.getErrorMessage());
                        } else if ("2011".equals(authParser.getMessage()) && authParser.getSilenceMe() == 0) {
                            ToastUtil.showToast(authParser.getErrorMessage());
                        } else if ("9010".equals(authParser.getMessage())) {
                            CommonUtils.sendAccountBlockBroadcast(ActivityStack.getInstance().getCurrentActivity());
                        } else {
                            ToastUtil.showToast(XApplication.getContext().getString(R.string.error_code)
                                    + authParser.getErrorCode());
                        }
                        markSendFailed(workingMessage);
                    }
                }
            }

            @Override
            public void onError(RequestException error, String tag) {
                // Auth request errors mark the message failed; errors for other tags are ignored.
                if ("request_get_feed_sender_auth_info".equals(tag)) {
                    NeoLog.error("WorkingMessageDispatcher", "onGetAuthError");
                    markSendFailed(workingMessage);
                }
            }
        };
    }

    public synchronized void updateUploadProgress(WorkingMessage workingMessage, long uploadedBytes) {
        // Assert.assertNotNull throws for a message without a photo.
        Photo photo = workingMessage.getPhoto();
        Assert.assertNotNull(photo);
        long totalSize = photo.getTotalSize();
        // Progress is saved in steps of at least five percent, and 100 is skipped because
        // onSuccess handles completion. Example: with total 1000 and saved 100 (10%), 140 bytes
        // gives 14%, a gap of 4, so it is skipped; 150 gives 15% and is stored as the new sent
        // size. A total of zero or below skips everything and avoids division by zero.
        if (totalSize > 0) {
            int percent = (int) ((uploadedBytes * 100) / totalSize);
            if (percent - (int) ((photo.getSendedSize() * 100) / totalSize) >= 5 && percent < 100) {
                photo.setSendedSize(uploadedBytes);
                // Original-photo messages track progress under the photo id, and others under the
                // compressed photo id.
                String photoId = workingMessage.isOriginPhoto() ? photo.getPhotoId() : photo
                        .getCompressPhotoId();
                UnsendPhotoDao.updateSendedSize(uploadedBytes, photoId);
                // Listeners are notified only when progress was written, so list refreshes follow
                // the five-percent steps.
                MessageDao.notifyMessagesChanged(context);
            }
        }
    }

    public void markSendFailed(WorkingMessage workingMessage) {
        // Not synchronized. It writes status 3 to the message row and advances the upload queue,
        // the same end state as a failed server reply.
        MessageDao.updateStatus(context, workingMessage.getId(), 3);
        notifyConversationChanged();
    }

}
