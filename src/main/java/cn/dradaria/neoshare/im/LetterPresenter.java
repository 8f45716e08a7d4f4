/*
 * Drives a one-to-one private letter screen for the talker passed in the opening intent, covering
 * the message list, sending, and the follow, blacklist and paid-letter state. onReset must run
 * first: it creates the follow client, registers the blacklist observer, the lost-message observer
 * and a content observer on the message table, then loads the conversation or pulls missed
 * messages, and starts the customer-service lookup that leads into the permit check. Messages
 * reach the view as a database cursor whose size comes from a per-talker load count in
 * ImLoadCount. Every follow, pay and blacklist result edits the cached permit model, and the popup
 * menu is rebuilt from that model each time. onUpdate undoes the registrations, drops queued
 * handler messages and cancels the requests held in the registry.
 */
package cn.dradaria.neoshare.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseCallback;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.listener.TextActionListener;
import cn.dradaria.neoshare.message.data.ImLoadCount;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.UserRelation;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.network.message.ObtainMessageRequest;
import cn.dradaria.neoshare.observe.NeoObserver;
import cn.dradaria.neoshare.observe.NeoObserverCallback;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.ImRepository;
import cn.dradaria.neoshare.repository.LocalQueryRepository;
import cn.dradaria.neoshare.repository.MessageRepository;
import cn.dradaria.neoshare.repository.RepositoryCallback;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.db.MessageDao;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.service.http.MainThreadCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.view.MenuPopupWindow;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills three roles: the message-view contract, a text-action listener that receives the
 * lost-message pull results, and a data observer for blacklist broadcasts. The field named view is
 * the screen being driven; its isAttached() gates nearly every asynchronous callback, so results
 * that arrive after detach are mostly dropped.
 */
public class LetterPresenter implements MessageContract.MessageView, TextActionListener, NeoObserverCallback {
    private static final String TAG = LetterPresenter.class.getSimpleName();

    /**
     * Read from the "talker" parcelable extra in the constructor and dereferenced by almost every
     * method, so the intent must carry it.
     */
    private User talker;

    /**
     * Set only when the customer-service lookup succeeds while attached; while it is null,
     * refreshMenuItems leaves the blacklist entries out of the menu.
     */
    private User customerService;

    /**
     * Used only by loadLetters to query the message cursor; saveMessage builds its own instance
     * instead.
     */
    private LocalQueryRepository cursorRepository;
    /**
     * Supplies the conversation record plus the pending and total counts used to clear unread
     * badges.
     */
    private ImRepository conversationRepository;

    /**
     * Null until loadConversation gets a non-null result; a session id of 0 or more is treated as
     * an existing session by onReset and saveMessage, while scrollToBottom requires it to be
     * strictly positive.
     */
    private Conversation conversation;

    private Context context;
    private MessageContract.MessagePresenter view;

    /**
     * Reused list that refreshMenuItems clears and refills before each view.showItems call, so the
     * view always receives this same instance.
     */
    private List<MenuPopupWindow.MenuItem> menuItems;

    /**
     * Created in onReset, so the follow, unfollow and blacklist actions throw if they run before
     * onReset.
     */
    private UserFollowManager followRequest;

    /**
     * Holds the permit, payment and customer-service requests so that onUpdate can cancel them
     * together.
     */
    private CancelableRegistry requestHolder;

    protected NeoObserver neoObserver;

    /**
     * Last permit result from checkLetterPermit; the follow, unfollow, pay and blacklist handlers
     * edit its fields in place instead of asking the server again, and refreshMenuItems reads it.
     */
    private UserRelation letterCheckModel;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the presenter, so the
     * lost-message callbacks, which post 12 or 13, end up running on that thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both codes reload the cursor-backed list; onSecondAction posts 12 and onFirstAction
            // posts 13, each only for this talker.
            switch (msg.what) {
                // lost messages pulled successfully
                case 12:
                    // On this path both the view refresh and the local reload depend on the view
                    // still being attached.
                    if (view.isAttached()) {
                        view.loadMessages();
                        loadLetters();
                    }
                    break;
                // pulling lost messages failed
                case 13:
                    // The local reload runs even when the view is detached; only the view call is
                    // gated.
                    loadLetters();
                    if (view.isAttached()) {
                        view.loadMessages();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Watches MessageDao's content URI with descendants included, so any change to the message
     * table triggers a reload; its Handler is bound to the constructing thread's looper.
     */
    private final ContentObserver conversationObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            NeoLog.info(TAG, "onChange");
            // A null cursor means no list has been bound yet. With a known session the local
            // unread count is reset and letters load directly; otherwise the conversation is
            // fetched first, because loadLetters needs it.
            Cursor wm = view.getAdapter().getCursor();
            if (wm == null) {
                if (conversation != null && conversation.getSessionId() >= 0) {
                    // Only the in-memory count is zeroed; the stored counts are cleared through
                    // clearUnreadCount elsewhere.
                    conversation.setUnreadCount(0);
                    loadLetters();
                } else {
                    loadConversation();
                }
            } else {
                loadLetters();
            }
        }
    };

    /**
     * Only stores collaborators and builds empty containers; no observer or request starts until
     * onReset.
     */
    public LetterPresenter(Context context, MessageContract.MessagePresenter view, Intent intent) {
        talker = intent.getParcelableExtra("talker");
        this.context = context;
        conversationRepository = new ImRepository(this.context);
        cursorRepository = new LocalQueryRepository(this.context);
        this.view = view;
        requestHolder = new CancelableRegistry();
        menuItems = new ArrayList<>();
    }

    @Override
    public void onReset() {
        // A fresh follow client per reset, bound to the talker's id and the application context.
        followRequest = new UserFollowManager(talker.getUserId(), XApplication.getContext());

        // Observers are registered before any load starts, so the lost-message results and content
        // changes caused by the loads below reach this presenter.
        registerNeoObserver();

        MessageManager.INSTANCE.addLostMsgObserver(this);

        XApplication.getXContentResolver().registerContentObserver(MessageDao.getContentUri(),
                true, conversationObserver);

        // A conversation kept from an earlier reset skips the database lookup and goes straight to
        // clearing unread counts and pulling missed messages.
        if (conversation != null && conversation.getSessionId() >= 0) {
            clearUnreadCount();
            pullLostMessages();
        } else {
            loadConversation();
        }

        // The lookup's success and failure callbacks both call checkLetterPermit, so this also
        // starts the permit check and the first menu build.
        requestCustomerService();

        // Clears the R.string.letter_wait entry before any action is taken; the follow and
        // blacklist handlers do the same before sending their requests.
        view.deleteItem(R.string.letter_wait);

    }


    /**
     * Looks up the conversation by the talker's id. A null result leaves conversation null and
     * loads nothing, and errors are ignored, so the list then stays empty until the content
     * observer fires.
     */
    private void loadConversation() {
        NeoLog.error(TAG, "getConversationByTalkerId");
        conversationRepository.getMessage(talker.getUserId(), new DataCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation c) {
                conversation = c;
                if (conversation != null) {
                    NeoLog.error(TAG, "queryConversation result=" + conversation.toString());
                    // Records that lack a talker or talker id get the intent's talker, because
                    // clearUnreadCount and loadLetters read the id through
                    // conversation.getTalker().
                    if (conversation.getTalker() == null || TextUtils.isEmpty(conversation.getTalker().getUserId())) {
                        conversation.setTalker(talker);
                    }
                    // Runs asynchronously and does not change the in-memory unread count, so the
                    // check below still sees the stored value.
                    clearUnreadCount();
                    // Unread messages mean the server may hold messages not yet stored locally, so
                    // a remote pull is started; otherwise the local table is enough.
                    if (conversation.getUnreadCount() > 0) {
                        NeoLog.error(TAG, "getWmFromRemoteSource");
                        pullLostMessages();
                    } else {
                        NeoLog.error(TAG, "loadLocalWmData");
                        loadLetters();
                    }
                }
            }

            @Override
            public void onError(AccessError error) {
            }
        });
    }

    /**
     * Asks MessageManager for messages missing after a start id; the outcome comes back through
     * onFirstAction or onSecondAction, which post to uiHandler. With no network, the view is told
     * loading finished, a toast shows and local data loads when a conversation is known.
     */
    private void pullLostMessages() {
        if (!NetworkUtils.isNetworkAvailable()) {
            if (view.isAttached()) {
                view.loadMessages();
                ToastUtil.showToast(R.string.network_error);
                if (conversation != null) {
                    loadLetters();
                }
            }
        } else {
            // A pull needs both the conversation and the adapter to pick its start id; without
            // them the view only gets its loading call.
            if (conversation == null || view.getAdapter() == null) {
                if (view.isAttached()) {
                    view.loadMessages();
                }
                return;
            }
            int maxMsgId = 0;
            // With unread messages the start id is the conversation's max id; otherwise it is the
            // newest id already in the adapter. For example, 3 unread and a max id of 120 start
            // the pull from 120.
            if (conversation.getUnreadCount() > 0) {
                maxMsgId = conversation.getMaxMsgId();
                NeoLog.debug(TAG, "max msg id: " + maxMsgId);
            } else {
                maxMsgId = view.getAdapter().getLastMsgId();
                NeoLog.debug(TAG, "newest msg id: " + maxMsgId);
            }
            // A start id of exactly 1 is raised to 2 before the request, and the view gets its
            // loading call at once.
            if (maxMsgId == 1) {
                maxMsgId = 2;
                if (view.isAttached()) {
                    view.loadMessages();
                }
            }
            MessageManager.INSTANCE.startPullLostMsgs(maxMsgId, talker.getUserId());
        }
    }

    /**
     * A stored count of 0 for this talker becomes 5, and any other stored value is returned
     * unchanged, so 0 yields 5 and 20 yields 20.
     */
    private int getLoadCount() {
        int loadCount = ImLoadCount.INSTANCE.getLoadCount(talker.getUserId());
        if (loadCount == 0) {
            loadCount += 5;
        }
        return loadCount;
    }

    /**
     * Requires conversation and its talker to be non-null. The pending count fetched here is only
     * logged; its success simply chains into clearMessageCount, and errors end the chain silently.
     */
    private void clearUnreadCount() {
        conversationRepository.getPendingCount(conversation.getTalker().getUserId(), new DataCallback<Integer>() {
            @Override
            public void onSuccess(Integer pendingCount) {
                NeoLog.error("imtrace", "setConversationUnreadNumToZero " + pendingCount);
                clearMessageCount();
            }

            @Override
            public void onError(AccessError error) {

            }
        });
    }

    /**
     * The global new-private-message counter is cleared only when the repository's total count is
     * 0 or less; a count of 4, for example, leaves it alone.
     */
    private void clearMessageCount() {
        conversationRepository.getTotalCount(new DataCallback<Long>() {
            @Override
            public void onSuccess(Long count) {
                if (count <= 0) {
                    MessageManager.INSTANCE.clearMessageCount("key_new_private_message_count");
                }
            }

            @Override
            public void onError(AccessError error) {

            }
        });
    }


    /**
     * Reverses what onReset registered. Removing all callbacks and messages with a null token
     * drops any queued 12 or 13, so no reload runs after teardown. The follow client's requests
     * are not held in requestHolder and so are not cancelled here.
     */
    @Override
    public void onUpdate() {
        unregisterNeoObserver();
        XApplication.getXContentResolver().unregisterContentObserver(conversationObserver);
        MessageManager.INSTANCE.removeLostMsgObserver(this);
        uiHandler.removeCallbacksAndMessages(null);
        requestHolder.cancelAll();
    }

    /**
     * The userId argument must be non-null because equals is called on it; results for other
     * talkers are ignored.
     */
    @Override
    public void onFirstAction(String userId) {
        NeoLog.debug(TAG, "onLoadFail " + userId);
        if (userId.equals(talker.getUserId())) {
            uiHandler.sendEmptyMessage(13);
        }
    }

    @Override
    public void onSecondAction(String userId) {
        NeoLog.debug(TAG, "onLoadSuccess " + userId);
        if (userId.equals(talker.getUserId())) {
            uiHandler.sendEmptyMessage(12);
        }
    }

    /**
     * Grows this talker's load window by 5 and then pulls from the server; a stored count of 10
     * becomes 15, which the next loadLetters uses as its query size.
     */
    @Override
    public void clearInput() {
        int loadCount = ImLoadCount.INSTANCE.getLoadCount(talker.getUserId());
        ImLoadCount.INSTANCE.setLoadCount(talker.getUserId(), loadCount + 5);
        pullLostMessages();
    }

    /**
     * Requires conversation and its talker to be non-null. Queries the newest getLoadCount()
     * messages as a cursor and binds it to the view; the count is saved back only when the view is
     * still attached, so an initial 0 is stored as 5 after the first bind.
     */
    public void loadLetters() {
        final int loadCount = getLoadCount();
        cursorRepository.queryCursor(conversation.getTalker().getUserId(), loadCount, new DatabaseCallback<Cursor>() {
            @Override
            public void onSuccess(Cursor cursor) {
                NeoLog.debug(TAG, "success: " + cursor.getCount());
                if (view.isAttached()) {
                    ImLoadCount.INSTANCE.setLoadCount(talker.getUserId(), loadCount);
                    view.bindCursor(cursor);
                }
            }

            @Override
            public void onError(AccessError error) {
                NeoLog.debug(TAG, "error");
            }
        });
    }

    /**
     * Asks the server for messages starting from the larger of the conversation's max id and the
     * adapter's first id; for example 40 and 55 give 55. The request has no callback and is not
     * registered for cancellation, so its result arrives only through other channels such as the
     * content observer.
     */
    @Override
    public void scrollToBottom() {
        if (conversation != null) {
            if (conversation.getSessionId() > 0 && view.getAdapter() != null) {
                if (view.getAdapter().getFirstMsgId() > 0) {

                    int maxMsgId = conversation.getMaxMsgId() > view.getAdapter().getFirstMsgId() ?
                            conversation.getMaxMsgId() :
                            view.getAdapter().getFirstMsgId();

                    new ObtainMessageRequest(AccountPrefs.getAppTokenId(XApplication.getContext()),
                            maxMsgId, conversation.getSessionId(), null).execute();

                }
            }
        }
    }

    @Override
    public User getTalker() {
        return talker;
    }

    /**
     * Photo messages go straight to the send path without any login check.
     */
    @Override
    public void showPhoto(Photo photo) {
        savePhotoMessage(photo);
    }

    /**
     * Smiley codes are converted first. Sending happens only when checkLoginAndNotify returns
     * false and the converted text is not blank, and the cast requires the context given to the
     * constructor to be an Activity.
     */
    @Override
    public void showText(String source) {
        String text = SmileyUtils.replaceForumSmileyCodes(source);
        if (!AccountPrefs.checkLoginAndNotify((Activity) context) && !TextUtils.isEmpty(text.trim())) {
            saveTextMessage(text);
        }
    }

    /**
     * Synchronized on the presenter, like the other save methods; the text goes in as the snippet
     * with type 0.
     */
    private synchronized void saveTextMessage(String source) {
        if (!TextUtils.isEmpty(source)) {
            final WorkingMessage workingMessage = new WorkingMessage();
            workingMessage.setSnippet(source);
            workingMessage.setType(0);
            saveMessage(workingMessage);
        }
    }

    /**
     * When getCompress() is true the local compressed path is sent, otherwise the photo's URL, and
     * the origin flag is set to the opposite of that value. A null path fails the JUnit assertion
     * with AssertionFailedError before any message is built.
     */
    private synchronized void savePhotoMessage(Photo photo) {
        boolean isOriginal = photo.getCompress();
        String path = isOriginal ? photo.getCompressLocalPath() : photo.getUrl();
        Assert.assertNotNull(path);
        final WorkingMessage workingMessage = new WorkingMessage();
        workingMessage.setAttachUrl(path);
        workingMessage.setType(1);
        workingMessage.setPhoto(photo);
        workingMessage.setOriginPhoto(isOriginal ? false : true);
        saveMessage(workingMessage);
    }

    /**
     * Fills the fields shared by text and photo messages, then gets the message id asynchronously
     * from the repository count and enqueues the message in that callback. A repository error
     * drops the message without any notice.
     */
    private synchronized void saveMessage(final WorkingMessage workingMessage) {
        workingMessage.setComeMsg(false);
        workingMessage.setTalker(talker);
        workingMessage.setStatus(2);
        workingMessage.setMsgSourceType(2);
        workingMessage.setSessionLatestMsg(false);

        // A new repository per send, separate from the cursorRepository field used for list
        // loading.
        LocalQueryRepository repository = new LocalQueryRepository(context);
        repository.countByIdAndName(1, talker.getUserId(), new DatabaseCallback<Integer>() {
            @Override
            public void onSuccess(Integer msgId) {
                // Messages for a conversation with no known session are enqueued with session id
                // -1.
                if (conversation != null && conversation.getSessionId() >= 0) {
                    workingMessage.setSessionId(conversation.getSessionId());
                } else {
                    workingMessage.setSessionId(-1);
                }
                // The count result becomes the message id when positive; 0 or a negative value
                // falls back to 1, so 7 gives id 7 and 0 gives id 1.
                if (msgId > 0) {
                    workingMessage.setMsgId(msgId);
                } else {
                    workingMessage.setMsgId(1);
                }
                ImSendManager.getInstance().enqueue(workingMessage);
            }

            @Override
            public void onError(AccessError error) {
            }
        });

    }

    /**
     * Only a message whose status is 3 is enqueued again; every other status is ignored.
     */
    @Override
    public void showWorkingMessage(WorkingMessage workingMessage) {
        if (workingMessage.getStatus() == 3) {
            ImSendManager.getInstance().enqueue(workingMessage);
        }
    }

    /**
     * Posts a report for the message's id, session and talker. The response body's "code" string
     * is passed to view.updateTitle on success, and a failed request only ends the loading state.
     */
    @Override
    public void removeWorkingMessage(WorkingMessage workingMessage) {
        RequestManager.INSTANCE.reportPrivateMsga(workingMessage.getMsgId(),
                workingMessage.getSessionId(), workingMessage.getTalker().getUserId(), "report_private_msg",
                new MainThreadCallback() {
                    @Override
                    protected void handleSuccess(Object result, String body) {
                        notifySuccess((String) result, body);
                    }

                    @Override
                    protected Object parseResponse(String body) {
                        return extractCode(body);
                    }

                    // optString yields an empty string for a missing key, and a body that is not
                    // JSON also leaves the empty default, so a handled failure and an absent code
                    // look the same.
                    protected String extractCode(String body) {
                        String code = "";
                        try {
                            JSONObject json = new JSONObject(body);
                            code = json.optString("code");
                        } catch (JSONException e) {
                        }
                        return code;
                    }

                    protected void notifySuccess(String res, String body) {
                        if (view.isAttached()) {
                            view.updateTitle(res, body);
                        }
                    }

                    @Override
                    protected void handleError(RequestException exception, String response) {
                        if (view.isAttached()) {
                            view.onLoadFinished();
                        }
                    }
                });
    }

    /**
     * Fetches the permit relation between the logged-in user and the talker and registers the
     * request for cancellation. The result is stored and walked in a fixed order: silence, the
     * talker's silence, both blacklist flags, white-list status, deduction, then relation. At most
     * one view action fires per result, and unknown values are only logged.
     */
    public void checkLetterPermit() {
        CancelableRequest request = MessageRepository.INSTANCE.checkLetterPermitRequest(
                AccountPrefs.getAppTokenId(XApplication.getContext()), AccountPrefs.getAppUid(XApplication.getContext()),
                talker.getUserId(), new RepositoryCallback<UserRelation>() {
                    @Override
                    public void onSuccess3(UserRelation result) {
                        handleLetterPermit(result);
                    }

                    public void handleLetterPermit(UserRelation model) {
                        NeoLog.debug(TAG, "checkLetterPermit：" + model);
                        // Every branch, including the null model, is skipped once the view is
                        // detached, so neither the cached model nor the menu changes then.
                        if (view.isAttached()) {
                            if (model != null) {
                                // The model is cached before branching so that later follow, pay
                                // and menu code sees the same result even on paths that only log.
                                letterCheckModel = model;
                                // Silence values 2 and 1 end the walk here with their own view
                                // calls; only 0 goes on to the talker's silence value.
                                if (model.getSilence() == 2) {
                                    view.retryLoad();
                                } else if (model.getSilence() == 1) {
                                    view.clearList();
                                } else if (model.getSilence() == 0) {
                                    if (model.getSilenceDest() == 2) {
                                        view.showNetworkError();
                                    } else if (model.getSilenceDest() == 1) {
                                        view.onResume2();
                                    } else if (model.getSilenceDest() == 0) {
                                        // Reached only when both silence values are 0; the user's
                                        // own blacklist flag is checked before the talker's.
                                        if (model.getOnBlackList() == 1) {
                                            //拉黑
                                            view.onDestroy2();
                                        } else if (model.getOnBlackList() == 0) {
                                            //未拉黑
                                            if (model.getOnBlackListDest() == 1) {
                                                //被拉黑
                                                view.onPause2();
                                            } else if (model.getOnBlackListDest() == 0) {
                                                //未被拉黑
                                                if (model.getWhiteUser() == 1) {
                                                    //白名单用户
                                                    NeoLog.debug(TAG, "checkLetterPermit--白名单用户");
                                                } else if (model.getWhiteUser() == 0) {
                                                    //非白名单用户
                                                    if (model.getDeduct() == 1) {
                                                        //已扣除金币
                                                        NeoLog.debug(TAG, "checkLetterPermit--已支付金币");
                                                        // With the coins already deducted, relations 0 and 1
                                                        // both hide the keyboard, and any other relation
                                                        // only logs.
                                                        if (model.getRelation() == 0 || model.getRelation() == 1) {
                                                            //未关注、被关注
                                                            view.hideKeyboard();
                                                        } else {
                                                            // For example, a paid result with relation 3 lands
                                                            // here and changes nothing in the view.
                                                            NeoLog.debug(TAG, "checkLetterPermit--relation：" + model.getRelation());
                                                        }
                                                    } else if (model.getDeduct() == 0) {
                                                        //未扣除金币
                                                        if (model.getRelation() == 0) {
                                                            //未关注
                                                            view.showUnreadCount(model.getPrice());
                                                        } else if (model.getRelation() == 1) {
                                                            //被关注
                                                            view.hideKeyboard();
                                                        } else if (model.getRelation() == 4) {
                                                            //单方关注
                                                            view.setSelection(model.getPrice());
                                                        } else if (model.getRelation() == 3) {
                                                            //互相关注
                                                            NeoLog.debug(TAG, "checkLetterPermit--互相关注");
                                                        } else {
                                                            // In the unpaid branch, relation 0 shows the price
                                                            // through showUnreadCount, 4 passes the price to
                                                            // setSelection, 3 only logs, and any other value
                                                            // lands here.
                                                            NeoLog.debug(TAG, "checkLetterPermit--relation：" + model.getRelation());
                                                        }
                                                    } else {
                                                        // A deduction value other than 0 or 1 is logged and
                                                        // no view call is made.
                                                        NeoLog.debug(TAG, "checkLetterPermit--isDeduct：" + model.getDeduct());
                                                    }
                                                } else {
                                                    NeoLog.debug(TAG, "checkLetterPermit--isWhiteUser：" + model.getWhiteUser());
                                                }
                                            } else {
                                                NeoLog.debug(TAG, "checkLetterPermit--isOnBlackListDest：" + model.getOnBlackListDest());
                                            }
                                        } else {
                                            NeoLog.debug(TAG, "checkLetterPermit--isOnBlackList：" + model.getOnBlackList());
                                        }
                                    } else {
                                        NeoLog.debug(TAG, "checkLetterPermit--isSilenceDest：" + model.getSilenceDest());
                                    }
                                } else {
                                    NeoLog.debug(TAG, "checkLetterPermit--isSilence：" + model.getSilence());
                                }
                            } else {
                                NeoLog.debug(TAG, "checkLetterPermit--null");
                            }

                            // Runs for every attached result, including a null model, in which
                            // case the menu holds only the profile entry; loadMore always follows.
                            refreshMenuItems();
                            view.showItems(menuItems);
                            view.loadMore();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // On failure the model keeps its earlier value and the menu is not
                        // rebuilt.
                        NeoLog.debug(TAG, "checkLetterPermit-onFail");
                        if (view.isAttached()) {
                            view.loadMore();
                        }
                    }
                });
        requestHolder.register(request);
    }

    /**
     * Asks the server to deduct the letter price for this talker and registers the request. On
     * success the cached model is marked deducted, so later follow handling takes the paid branch.
     */
    public void payForLetter() {
        CancelableRequest request = MessageRepository.INSTANCE.payForLetterRequest(AccountPrefs.getAppTokenId(XApplication.getContext()),
                AccountPrefs.getAppUid(XApplication.getContext()), talker.getUserId(),
                new RepositoryCallback<JsonBaseParser>() {
                    @Override
                    public void onSuccess3(JsonBaseParser result) {
                        handlePayResult(result);
                    }

                    public void handlePayResult(JsonBaseParser parser) {
                        // Logs the parser's data, so a null result would throw here before the
                        // attached check.
                        NeoLog.debug(TAG, "payGoldCoin：" + parser.getData());
                        if (view.isAttached()) {
                            view.loadMore();
                            if (letterCheckModel != null) {
                                // Only the local copy changes; the server is not asked to confirm
                                // the new state.
                                letterCheckModel.setDeduct(1);
                                view.showRange(R.string.letter_pay_success, letterCheckModel.getPrice());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        NeoLog.debug(TAG, "payGoldCoin-onFail");
                        if (view.isAttached()) {
                            // Failure calls markAllRead before loadMore, unlike success, and
                            // leaves the model's deduction flag untouched.
                            view.markAllRead();
                            view.loadMore();
                        }
                    }
                });
        requestHolder.register(request);
    }

    /**
     * Follows the talker and then decides on payment. Relation 0 becomes 4; if still unpaid, a
     * balance below the price shows it through notifyItemChanged, otherwise payForLetter runs.
     * With a balance of 30 and a price of 50 the price is shown, and with a balance of 80 the
     * payment starts.
     */
    @Override
    public void refreshList() {
        followRequest.followUser(new ResultCallback<User>() {
            @Override
            public void onSuccess(User talker) {
                handleFollowResult(talker);
            }

            // The parameter shadows the field, which is why the stored talker is reached through
            // LetterPresenter.this.
            public void handleFollowResult(User talker) {
                NeoLog.debug(TAG, "followAndCheckToPay:" + talker);
                if (view.isAttached()) {
                    String relation = null;
                    // A null result skips the relation update and follow counter, yet showTitle
                    // still runs with a null relation.
                    if (talker != null) {
                        relation = talker.getRelation();
                        LetterPresenter.this.talker.setRelation(relation);
                        UserDao.updateRelation(XApplication.getContext(), LetterPresenter.this.talker.getUserId(), relation);
                        // The local follow counter is incremented whenever a non-null user comes
                        // back, whatever relation it carries.
                        AccountPrefs.incrementFollows(XApplication.getContext());
                    }
                    view.showTitle(relation);
                    // Without a cached permit model no payment decision can be made, so only the
                    // loading state ends and the menu is left unchanged.
                    if (letterCheckModel == null) {
                        view.loadMore();
                    } else {
                        if (letterCheckModel.getRelation() == 0) {
                            letterCheckModel.setRelation(4);
                            if (letterCheckModel.getDeduct() == 0) {
                                if (letterCheckModel.getBalance() < letterCheckModel.getPrice()) {
                                    view.notifyItemChanged(letterCheckModel.getPrice());
                                    view.loadMore();
                                } else {
                                    payForLetter();
                                }
                            } else if (letterCheckModel.getDeduct() == 1) {
                                view.setSendStatus(R.string.letter_follow_success);
                                view.loadMore();
                            } else {
                                NeoLog.debug(TAG, "followAndCheckToPay--isDeduct：" + letterCheckModel.getDeduct());
                                view.loadMore();
                            }
                        } else if (letterCheckModel.getRelation() == 1) {
                            // Relation 1 becomes 3 and needs no payment check.
                            letterCheckModel.setRelation(3);
                            view.setSendStatus(R.string.letter_follow_success);
                            view.loadMore();
                        } else {
                            // Relations other than 0 and 1 leave the model unchanged.
                            view.loadMore();
                        }

                        refreshMenuItems();
                        view.showItems(menuItems);
                    }
                }
            }

            @Override
            public void onFail(NetworkException e) {
                NeoLog.debug(TAG, "followAndCheckToPay-onFail");
                if (view.isAttached()) {
                    view.refreshUnread();
                    view.loadMore();
                }
            }
        });
    }

    /**
     * Uses the same balance check as refreshList: a balance below the price shows the price,
     * otherwise the wait entry is removed and the payment starts. Nothing happens before a permit
     * result is cached.
     */
    @Override
    public void showLoading() {
        if (letterCheckModel != null) {
            if (letterCheckModel.getBalance() < letterCheckModel.getPrice()) {
                view.notifyItemChanged(letterCheckModel.getPrice());
            } else {
                view.deleteItem(R.string.letter_wait);
                payForLetter();
            }
        }
    }

    /**
     * A blacklist on either side shows a failure message and sends no follow request. Otherwise it
     * follows and then moves relation 0 to 4 or 1 to 3 with no payment step. It does nothing while
     * no permit model is cached.
     */
    @Override
    public void hideLoading() {
        if (letterCheckModel != null) {
            if (letterCheckModel.getOnBlackList() == 1) {
                view.setSendStatus(R.string.letter_follow_failed_by_yourself);
            } else if (letterCheckModel.getOnBlackListDest() == 1) {
                view.setSendStatus(R.string.letter_follow_failed_by_talker);
            } else {
                view.deleteItem(R.string.letter_wait);
                followRequest.followUser(new ResultCallback<User>() {
                    @Override
                    public void onSuccess(User talker) {
                        handleFollow(talker);
                    }

                    public void handleFollow(User talker) {
                        NeoLog.debug(TAG, "follow:" + talker);
                        if (view.isAttached()) {
                            String relation = null;
                            if (talker != null) {
                                relation = talker.getRelation();
                                LetterPresenter.this.talker.setRelation(relation);
                                UserDao.updateRelation(XApplication.getContext(), LetterPresenter.this.talker.getUserId(), relation);
                                AccountPrefs.incrementFollows(XApplication.getContext());
                            }
                            view.showTitle(relation);
                            view.setSendStatus(R.string.letter_follow_success_2);
                            view.loadMore();
                            // The model is checked again because this callback can run after a
                            // later change to letterCheckModel.
                            if (letterCheckModel != null) {
                                if (letterCheckModel.getRelation() == 0) {
                                    letterCheckModel.setRelation(4);
                                } else if (letterCheckModel.getRelation() == 1) {
                                    letterCheckModel.setRelation(3);
                                }

                                refreshMenuItems();
                                view.showItems(menuItems);
                            }
                        }
                    }

                    @Override
                    public void onFail(NetworkException e) {
                        NeoLog.debug(TAG, "follow-onFail");
                        if (view.isAttached()) {
                            view.refreshUnread();
                            view.loadMore();
                        }
                    }
                });
            }
        }
    }

    /**
     * Unfollows the talker. Success requires the returned Integer to equal 1; any other value,
     * including null, shows the failure message.
     */
    @Override
    public void enableSend() {
        view.deleteItem(R.string.letter_wait);
        followRequest.unfollowUser(new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer relation) {
                handleCancelFollow(relation);
            }

            public void handleCancelFollow(Integer relation) {
                NeoLog.debug(TAG, "cancelFollow:" + relation);
                if (view.isAttached()) {
                    view.loadMore();

                    if (relation != null && relation.intValue() == 1) {
                        //取消关注成功
                        view.scrollToTop();
                        // A confirmed unfollow lowers the local follow count and stores relation
                        // "0" both on the talker and in UserDao.
                        AccountPrefs.decrementFollows(XApplication.getContext());
                        talker.setRelation("0");
                        UserDao.updateRelation(XApplication.getContext(), talker.getUserId(), "0");
                        view.setSendStatus(R.string.letter_cancel_follow_success);
                        if (letterCheckModel != null) {
                            // Undoes the follow transitions, 4 back to 0 and 3 back to 1, so the
                            // menu offers follow again.
                            if (letterCheckModel.getRelation() == 4) {
                                letterCheckModel.setRelation(0);
                            } else if (letterCheckModel.getRelation() == 3) {
                                letterCheckModel.setRelation(1);
                            }

                            refreshMenuItems();
                            view.showItems(menuItems);
                        }
                    } else {
                        //取消关注失败
                        view.setSendStatus(R.string.letter_cancel_follow_failed);
                    }
                }
            }

            @Override
            public void onFail(NetworkException e) {
                NeoLog.debug(TAG, "cancelFollow-onFail");
                if (view.isAttached()) {
                    view.setSendStatus(R.string.letter_cancel_follow_failed);
                    view.loadMore();
                }
            }
        });
    }

    /**
     * Adds the talker to the blacklist through followRequest.removeUser; the request result is the
     * string code returned by the server.
     */
    @Override
    public void openGallery() {
        view.deleteItem(R.string.letter_wait);
        followRequest.removeUser(new ResultCallback<String>() {
            @Override
            public void onSuccess(String code) {
                handleAddBlacklist(code);
            }

            public void handleAddBlacklist(String code) {
                NeoLog.debug(TAG, "addToBlacklist:" + code);
                if (view.isAttached()) {
                    view.loadMore();
                    // Success is the string "1". ADD_BLACKLIST_TYPE tells other screens the talker
                    // was blacklisted, and this screen's own observer updates the model the same
                    // way.
                    if (TextUtils.equals(String.valueOf(1), code)) {
                        //拉黑成功
                        NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(
                                NeoObserverManager.ADD_BLACKLIST_TYPE, talker.getUserId());
                        view.setSendStatus(R.string.letter_add_to_blacklist_success);
                        // Setting relation to 0 as well makes the rebuilt menu offer
                        // remove-from-blacklist and follow entries.
                        if (letterCheckModel != null) {
                            letterCheckModel.setOnBlackList(1);
                            letterCheckModel.setRelation(0);

                            refreshMenuItems();
                            view.showItems(menuItems);
                        }
                    } else {
                        //拉黑失败
                        view.setSendStatus(R.string.letter_add_to_blacklist_failed);
                    }
                }
            }

            @Override
            public void onFail(NetworkException e) {
                NeoLog.debug(TAG, "addToBlacklist: onFail");
                if (view.isAttached()) {
                    view.setSendStatus(R.string.letter_add_to_blacklist_failed);
                    view.loadMore();
                }
            }
        });
    }

    /**
     * Removes the talker from the blacklist through followRequest.shareStatus, again treating the
     * string "1" as success.
     */
    @Override
    public void showKeyboard() {
        view.deleteItem(R.string.letter_wait);
        followRequest.shareStatus(new ResultCallback<String>() {
            @Override
            public void onSuccess(String code) {
                handleRemoveBlacklist(code);
            }

            public void handleRemoveBlacklist(String code) {
                NeoLog.debug(TAG, "removeFromBlacklist:" + code);
                if (view.isAttached()) {
                    view.loadMore();
                    // REMOVE_BLACKLIST_TYPE broadcasts removal from the blacklist. Unlike adding,
                    // the relation is kept.
                    if (TextUtils.equals(String.valueOf(1), code)) {
                        //移出黑名单成功
                        NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(
                                NeoObserverManager.REMOVE_BLACKLIST_TYPE, talker.getUserId());
                        view.setSendStatus(R.string.letter_remove_from_blacklist_success);
                        if (letterCheckModel != null) {
                            letterCheckModel.setOnBlackList(0);

                            refreshMenuItems();
                            view.showItems(menuItems);
                        }
                    } else {
                        //移出黑名单失败
                        view.setSendStatus(R.string.letter_remove_from_blacklist_failed);
                    }
                }
            }

            @Override
            public void onFail(NetworkException e) {
                NeoLog.debug(TAG, "removeFromBlacklist: onFail");
                if (view.isAttached()) {
                    view.setSendStatus(R.string.letter_remove_from_blacklist_failed);
                    view.loadMore();
                }
            }
        });
    }

    /**
     * Reacts only to UPDATE_FOLLOWERS intents about this talker, and only once a permit model is
     * cached. A follow moves 0 to 4 and 1 to 3, an unfollow moves 4 to 0 and 3 to 1, and other
     * relations stay unchanged though the menu is rebuilt anyway.
     */
    @Override
    public void startIntent(Intent intent) {
        NeoLog.debug(TAG, "onReceive " + intent);
        if (intent != null) {
            if ("UPDATE_FOLLOWERS".equals(intent.getAction())) {
                String userId = intent.getStringExtra("userId");
                // A missing extra reads as false and is handled as an unfollow.
                boolean followed = intent.getBooleanExtra("followed", false);
                if (TextUtils.equals(talker.getUserId(), userId) && letterCheckModel != null) {
                    if (followed) {
                        if (letterCheckModel.getRelation() == 0) {
                            letterCheckModel.setRelation(4);
                        } else if (letterCheckModel.getRelation() == 1) {
                            letterCheckModel.setRelation(3);
                        }

                    } else {
                        if (letterCheckModel.getRelation() == 4) {
                            letterCheckModel.setRelation(0);
                        } else if (letterCheckModel.getRelation() == 3) {
                            letterCheckModel.setRelation(1);
                        }

                    }
                    refreshMenuItems();
                    view.showItems(menuItems);
                }
            }
        }
    }

    /**
     * Registered like the other repository requests. Success stores the account and failure leaves
     * customerService null, but both run checkLetterPermit while attached, so the permit check
     * still happens.
     */
    private void requestCustomerService() {
        CancelableRequest request = MessageRepository.INSTANCE.requestCustomerServiceAccount(
                AccountPrefs.getAppTokenId(XApplication.getContext()),
                new RepositoryCallback<User>() {
                    @Override
                    public void onSuccess3(User result) {
                        handleCustomerService(result);
                    }

                    public void handleCustomerService(User account) {
                        NeoLog.debug(TAG, "customerService: " + account);
                        if (view.isAttached()) {
                            customerService = account;
                            checkLetterPermit();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        NeoLog.debug(TAG, "onError");
                        if (view.isAttached()) {
                            checkLetterPermit();
                        }
                    }
                });
        requestHolder.register(request);
    }

    /**
     * The profile entry always comes first. A blacklist entry is added only when the
     * customer-service account is known and is not the talker, and a follow or unfollow entry
     * follows from the relation. For example, relation 4 with onBlackList 0 and a different
     * service account gives profile, add to blacklist and cancel follow.
     */
    private void refreshMenuItems() {
        menuItems.clear();
        MenuPopupWindow.MenuItem seeHomepage = new MenuPopupWindow.MenuItem(
                context.getString(R.string.ta_profile));
        menuItems.add(seeHomepage);
        if (letterCheckModel != null) {
            if (customerService != null) {
                // The customer-service account never gets blacklist entries, though it can still
                // get follow entries.
                if (!TextUtils.equals(customerService.getUserId(), talker.getUserId())) {
                    //不是客服
                    if (letterCheckModel.getOnBlackList() == 1) {
                        //拉黑
                        MenuPopupWindow.MenuItem removeFromBlacklist = new MenuPopupWindow.MenuItem(
                                context.getString(R.string.letter_remove_from_blacklist));
                        menuItems.add(removeFromBlacklist);
                    } else if (letterCheckModel.getOnBlackList() == 0) {
                        //未拉黑
                        MenuPopupWindow.MenuItem addToBlacklist = new MenuPopupWindow.MenuItem(
                                context.getString(R.string.letter_add_to_blacklist));
                        menuItems.add(addToBlacklist);
                    } else {
                        NeoLog.debug(TAG, "isOnBlackList：" + letterCheckModel.getOnBlackList());
                    }
                }
            } else {
                NeoLog.debug(TAG, "customerService is null");
            }
            //关注
            if (letterCheckModel.getRelation() == 0 || letterCheckModel.getRelation() == 1) {
                MenuPopupWindow.MenuItem follow = new MenuPopupWindow.MenuItem(
                        context.getString(R.string.letter_follow));
                menuItems.add(follow);
            } else if (letterCheckModel.getRelation() == 4 || letterCheckModel.getRelation() == 3) {
                MenuPopupWindow.MenuItem cancelFollow = new MenuPopupWindow.MenuItem(
                        context.getString(R.string.letter_cancel_follow));
                menuItems.add(cancelFollow);
            } else {
                NeoLog.debug(TAG, "relation：" + letterCheckModel.getRelation());
            }
        } else {
            NeoLog.debug(TAG, "checkModel is null");
        }
    }

    /**
     * Listens only for the add-blacklist and remove-blacklist types, combined as a bit mask.
     */
    public void registerNeoObserver() {
        // The listener is set after adding it to the manager, so an event in between finds no
        // listener.
        neoObserver = new NeoObserver(NeoObserverManager.ADD_BLACKLIST_TYPE
                | NeoObserverManager.REMOVE_BLACKLIST_TYPE);
        NeoObserverManager.INSTANCE.addNeoObserver(neoObserver);
        neoObserver.setListener(this);
    }

    /**
     * Requires registerNeoObserver to have run, because neoObserver is dereferenced here; the
     * listener is cleared before removal, so a late event finds no target.
     */
    public void unregisterNeoObserver() {
        neoObserver.setListener(null);
        NeoObserverManager.INSTANCE.removeNeoObserver(neoObserver);
    }

    /**
     * Additions need no handling, because the observer mask covers only blacklist updates.
     */
    @Override
    public void onDataAdd(int dataType, Object... obj) {

    }

    /**
     * Removals need no handling for the same reason.
     */
    @Override
    public void onDataRemove(int dataType, Object... obj) {

    }

    /**
     * The first argument must be the talker's id as a String, or the cast throws. An event about
     * another user, or one before any permit model exists, is ignored.
     */
    @Override
    public void onDataUpdate(int dataType, Object... obj) {
        if (dataType == NeoObserverManager.REMOVE_BLACKLIST_TYPE) {
            String userId = (String) obj[0];
            if (talker != null) {
                if (TextUtils.equals(talker.getUserId(), userId) && letterCheckModel != null) {
                    // Mirrors the local handler in showKeyboard: the blacklist flag is cleared and
                    // the relation is kept.
                    letterCheckModel.setOnBlackList(0);

                    refreshMenuItems();
                    view.showItems(menuItems);
                }
            }
        } else if (dataType == NeoObserverManager.ADD_BLACKLIST_TYPE) {
            String userId = (String) obj[0];
            if (talker != null) {
                if (TextUtils.equals(talker.getUserId(), userId) && letterCheckModel != null) {
                    // Mirrors openGallery's local update, clearing the relation together with
                    // setting the blacklist flag.
                    letterCheckModel.setOnBlackList(1);
                    letterCheckModel.setRelation(0);

                    refreshMenuItems();
                    view.showItems(menuItems);
                }
            }
        }
    }
}
