/*
 * Drives the non-system conversation list by combining a server fetch, a local database and an
 * AsyncQueryHandler that delivers the list Cursor to the view. Fetched conversations are saved
 * locally, and once the save succeeds the cursor query is restarted so the view picks up the new
 * rows. Unread counts are also added to ImLoadCount per talker. Server-side session clean
 * instructions are submitted as database tasks. onReset and onUpdate start and stop MessageManager
 * watching, and onUpdate cancels the registry's requests, which do not include the clean-session
 * or ObtainMessageRequest calls.
 */
package cn.dradaria.neoshare.message.presenter;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.im.Conversation;
import cn.dradaria.neoshare.message.data.ImLoadCount;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.SessionInfo;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.message.ChatListRequest;
import cn.dradaria.neoshare.network.message.ObtainMessageRequest;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.ImRepository;
import cn.dradaria.neoshare.repository.LocalQueryRepository;
import cn.dradaria.neoshare.repository.MessageRepository;
import cn.dradaria.neoshare.service.db.ConversationDao;
import cn.dradaria.neoshare.service.db.MessageDao;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class NonSystemMessagePresenter implements NonSystemMessageContract.NonSystemMessagePresenterApi {

    private Context context;
    private NonSystemMessageContract.NonSystemMessageViewApi view;

    /**
     * Used only by clearConversation, for countByKey.
     */
    private LocalQueryRepository imRepository;
    /**
     * Used to save fetched conversations and to read a talker's unread count.
     */
    private ImRepository conversationDao;
    private CancelableRegistry subscriptions;

    /**
     * Kept so that a new syncCleanSessions call cancels the previous one. It is not in
     * subscriptions, so onUpdate leaves it running.
     */
    private ChatListRequest sessionCleanRequest;
    /**
     * Built on the context's ContentResolver. queryUnreadCount restarts its query, and the results
     * arrive in onQueryComplete.
     */
    private CursorQueryHandler queryHandler;

    public NonSystemMessagePresenter(Context context, NonSystemMessageContract.NonSystemMessageViewApi view) {
        this.context = context;

        conversationDao = new ImRepository(this.context);
        imRepository = new LocalQueryRepository(this.context);

        this.view = view;
        this.view.setPresenter(this);

        queryHandler = new CursorQueryHandler(this.context.getContentResolver());
        subscriptions = new CancelableRegistry();
    }

    /**
     * AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the thread
     * that created the handler, which here is the thread that built the presenter.
     */
    private class CursorQueryHandler extends AsyncQueryHandler {
        public CursorQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // Only an attached view receives the cursor.
            if (view.isAttached()) {
                view.showConversations(c);
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
        }
    }

    @Override
    public void onReset() {
        MessageManager.INSTANCE.startWatching();
    }

    @Override
    public void onUpdate() {
        MessageManager.INSTANCE.stopWatching();
        subscriptions.cancelAll();
    }

    @Override public void loadUnreadConversations() {
        fetchUnreadConversations();
    }

    @Override
    public void startPullMessages() {
        MessageManager.INSTANCE.startPullMsgs();
    }

    private void fetchUnreadConversations() {
        NeoLog.debug("NonSystemMessagePresenter", "getUnreadConversationImpl");
        String userId = AccountPrefs.getAppTokenId(XApplication.getContext());

        // Requests conversations for the current token id with the arguments 0 and 50. The
        // callback does the persisting and the counting.
        CancelableRequest request =
                MessageRepository.INSTANCE.getConversionMessages(userId, 0, 50,
                new DataCallback<List<Conversation>>() {

                    @Override public void onSuccess3(List<Conversation> data) {
                        NeoLog.debug("NonSystemMessagePresenter", "getUnreadConversationImpl-onComplete：" + data);
                        // The save is asynchronous, and only a true result restarts the cursor
                        // query, so a failed save leaves the displayed list as it was.
                        conversationDao.saveMessages(data, new cn.dradaria.neoshare.database.DataCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean result) {
                                NeoLog.debug("NonSystemMessagePresenter", "bulkInsertConvsersations-onAccessSuccess：" + result);

                                if (result) queryUnreadCount();
                            }

                            @Override
                            public void onError(AccessError error) {
                                NeoLog.debug("NonSystemMessagePresenter", "bulkInsertConvsersations-onAccessFail");
                            }
                        });

                        // Runs right after the save is started, not after it finishes. Each
                        // conversation with unread messages adds its count to the talker's load
                        // count: a talker with 3 unread adds 3, while 0 adds nothing.
                        if (data != null) {
                            for (Conversation conversation : data) {
                                if (conversation.getUnreadCount() > 0) {
                                    ImLoadCount
                                            .INSTANCE
                                            .incrementLoadCount(conversation.getTalker().getUserId(),
                                                    conversation.getUnreadCount());
                                }
                            }
                        }
                    }

                    @Override public void onFailure(Exception e) {
                        NeoLog.debug("NonSystemMessagePresenter", "getUnreadConversationImpl-onError");
                    }
                });

        subscriptions.register(request);
    }

    @Override
    public void queryUnreadCount() {
        try {
            // Restarts the handler's cursor query under a fixed token. An SQLiteException is
            // logged, and the view keeps its current cursor.
            ConversationDao.restartQuery(queryHandler, 1701);
        } catch (SQLiteException e) {
            NeoLog.error("llxie", e.getMessage());
        }
    }

    @Override
    public void syncCleanSessions() {
        // Only one clean request is in flight, because a pending one is cancelled before the
        // replacement is built.
        if (sessionCleanRequest != null) {
            sessionCleanRequest.cancel();
        }

        sessionCleanRequest = new ChatListRequest(new ResultCallback<List<SessionInfo>>() {
            @Override
            public void onSuccess(List<SessionInfo> sessions) {

                NeoLog.debug("NonSystemMessagePresenter", "queryCleanSessions onSuccess" + sessions);
                // A null or empty list does nothing.
                if (sessions != null && sessions.size() != 0) {
                    for (final SessionInfo sessionInfo : sessions) {
                        NeoLog.debug("NonSystemMessagePresenter", "queryCleanSessions sessionClean: " + sessionInfo);
                        // Clean code 1 deletes the session's messages and clears its unread count,
                        // code 2 deletes the conversation row, and any other code is ignored. Both
                        // kinds of work are submitted to TaskDispatcher rather than run here.
                        if (sessionInfo.cleanCode == 1) {
                            TaskDispatcher.getInstance().submit(new DatabaseTask() {
                                @Override
                                protected void doInBackground() {
                                    NeoLog.debug("NonSystemMessagePresenter", "cleanCode=1, sessionId=" + sessionInfo.sessionId);
                                    MessageDao.deleteBySession(sessionInfo.sessionId);
                                    ConversationDao.clearUnreadBySessionId(XApplication.getContext(), sessionInfo.sessionId);
                                }
                            });
                        } else if (sessionInfo.cleanCode == 2) {
                            TaskDispatcher.getInstance().submit(new DatabaseTask() {
                                @Override
                                protected void doInBackground() {
                                    NeoLog.debug("NonSystemMessagePresenter", "cleanCode=2, sessionId=" + sessionInfo.sessionId);
                                    ConversationDao.deleteBySessionId(sessionInfo.sessionId);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFail(NetworkException e) {
                e.printStackTrace();
            }
        });
        sessionCleanRequest.execute();
    }

    @Override
    public void clearConversation(Conversation data) {
        // The unread-count read serves only as a trigger: whatever count comes back, a successful
        // read restarts the cursor query so the list refreshes. Errors are ignored.
        conversationDao.getUnreadCount(data.getTalker().getUserId(),
                new cn.dradaria.neoshare.database.DataCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        queryUnreadCount();
                    }

                    @Override
                    public void onError(AccessError error) {
                    }
                });

        imRepository.countByKey(data.getTalker().getUserId(), null);
        sendReadReceipt(data);

        // Resets the talker's load count that fetchUnreadConversations added to.
        ImLoadCount.INSTANCE.clearLoadCount(data.getTalker().getUserId());
    }

    /**
     * Sends an ObtainMessageRequest with the token id, the conversation's highest message id and
     * its session id, and no callback. It is skipped when that id is 0 or less, and it is not
     * registered, so onUpdate cannot cancel it.
     */
    private void sendReadReceipt(Conversation data) {
        if (data.getMaxMsgId() > 0) {
            ObtainMessageRequest obtainMessageRequest =
                    new ObtainMessageRequest(AccountPrefs.getAppTokenId(XApplication.getContext()), data.getMaxMsgId(),
                            data.getSessionId(), null);
            obtainMessageRequest.execute();
        }
    }
}
