/*
 * Runs a one-to-one message screen with a single talker. The talker and optional preset texts or a
 * card image path arrive as Intent extras. A LetterPresenter built from that Intent is stored in
 * the field named presenter. The activity passes user actions to it: sending text, picking a
 * photo, pull-to-refresh, long-press menu actions and profile menu items. The presenter calls back
 * through the MessageContract methods to bind a Cursor to the adapter, show toasts and loading
 * states, or open the follow, pay and coin dialogs. A follower-update receiver and a delayed
 * scroll message are active during the session and are removed in onDestroy.
 */
package cn.dradaria.neoshare.im;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.ListView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.feed.adapter.ShareMenuAdapter;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.presentation.widget.Dialog;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.share.feedsender.FeedUploadHelper;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.DialogUtils2;
import cn.dradaria.neoshare.utils.FollowersBroadcaster;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.view.CommentEditor;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.MenuPopupWindow;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class WorkingMessageListActivity extends AbstractActivity implements OnClickListener,
        OnLongClickListener, MessageContract.MessagePresenter {
    private static final String TAG = WorkingMessageListActivity.class.getSimpleName();
    private PullToRefreshListView listView;
    private CommentEditor commentEditor;
    private WorkingMessageListAdapter messageAdapter;
    private LoadingView loadingView;

    private Dialog needFollowDialog;
    private Dialog notEnoughCoinDialog;
    private Dialog payGoldCoinDialog;
    private Dialog sendGoldCoinDialog;
    private Dialog cancelFollowDialog;
    private Dialog addBlacklistDialog;
    private ShareMenuAdapter menuAdapter;
    /**
     * Typed as MessageContract.MessageView and set only through setPresenter in onCreate. It stays
     * null when onCreate sends the user to the login screen, and almost every other method
     * dereferences it without a check.
     */
    private MessageContract.MessageView presenter;
    private MenuPopupWindow profileMenu;
    /**
     * Pull-down only, because initViews sets PULL_FROM_START, so onLoadMore has nothing to do. The
     * refresh spinner keeps running until the presenter calls loadMessages, which posts the
     * refresh-complete.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            presenter.clearInput();
        }

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * Every entry point stores the User under "talker". The presenter gets the same Intent in
     * onCreate, and the screen finishes with a param_error toast when getTalker() comes back null.
     */
    public static void start(Activity context, User user) {
        Intent intent = new Intent(context, WorkingMessageListActivity.class);
        intent.putExtra("talker", user);
        context.startActivity(intent);
    }

    public static void startFromFragment(Fragment fragment, User user) {
        Intent intent = new Intent(fragment.getActivity(), WorkingMessageListActivity.class);
        intent.putExtra("talker", user);
        fragment.startActivity(intent);
    }

    /**
     * onCreate hands both strings to presenter.showText in turn, msg1 first. Any null extra is
     * passed through unchanged.
     */
    public static void startFromNeoshare(Activity context, User user, String extraMsg1,
            String extraMsg2) {
        Intent intent = new Intent(context, WorkingMessageListActivity.class);
        intent.putExtra("from_neoshare", true);
        intent.putExtra("extra_neoshare_msg1", extraMsg1);
        intent.putExtra("extra_neoshare_msg2", extraMsg2);
        intent.putExtra("talker", user);
        context.startActivity(intent);
    }

    /**
     * The path key is spelled "from_crad_path" both here and where onCreate reads it, so both
     * spellings must change together.
     */
    public static void startFromNeoshareCard(Activity context, User user, String cardPath) {
        Intent intent = new Intent(context, WorkingMessageListActivity.class);
        intent.putExtra("from_neoshare_card", true);
        intent.putExtra("from_crad_path", cardPath);
        intent.putExtra("talker", user);
        context.startActivity(intent);
    }

    /**
     * Builds the Intent but does not start it, so it uses the application context instead of an
     * activity. The "from_notification" flag later triggers the tracking events in onCreate and
     * changes back navigation to open FragmentTabsActivity.
     */
    public static Intent createNotificationIntent(User user, int session) {
        Intent intent = new Intent(XApplication.getContext(), WorkingMessageListActivity.class);
        intent.setAction("cn.dradaria.neoshare.from_notification");
        intent.putExtra("talker", user);
        intent.putExtra("session", session);
        intent.putExtra("from_notification", true);
        return intent;
    }

    /**
     * Order matters here. The layout must exist before initViews looks up views. The presenter
     * must be set before getTalker is checked. Views must be built before onReset, so any cursor
     * the presenter binds finds messageAdapter already created.
     */
    @Override
    protected void onCreate(Bundle instance) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(instance);
        // This branch never sets presenter or registers the receiver. That is why onDestroy checks
        // both for null.
        if (AccountPrefs.isAppUidDefault(this)) {
            startActivity(new Intent(this, NubiaLoginActivity.class));
            finish();
        } else {
            setContentView(R.layout.working_message_list);

            setPresenter(new LetterPresenter(this, this, getIntent()));
            // The trace is ended here because the early return skips the endTraceActivity call at
            // the bottom of the method.
            if (presenter.getTalker() == null) {
                ToastUtil.showToast(R.string.param_error);
                NeoLog.debug(TAG, "参数为空");
                finish();
                ActivityInfo.endTraceActivity(this.getClass().getName());
                return;
            }
            initViews();
            presenter.onReset();
            if(getIntent().getBooleanExtra("from_notification", false)){
                UmengEventTracker.MessageNotificationEvents.clickPrivateLetterAlert();
                EventTracker.MessageEvents.trackBrowseImMessage(XApplication.getContext(), "notification");
            }
            // The "from_neoshare" and "from_neoshare_card" flags are checked separately, so an
            // Intent carrying both would send the texts and also process the card image.
            if (getIntent().getBooleanExtra("from_neoshare", false)) {
                String extraMsg1 = getIntent().getStringExtra("extra_neoshare_msg1");
                String extraMsg2 = getIntent().getStringExtra("extra_neoshare_msg2");
                NeoLog.debug(TAG, "extraMsg1: " + extraMsg1);
                NeoLog.debug(TAG, "extraMsg2: " + extraMsg2);
                presenter.showText(extraMsg1);
                presenter.showText(extraMsg2);
            }
            if (getIntent().getBooleanExtra("from_neoshare_card", false)) {
                Intent intent = getIntent();
                if (intent != null) {
                    String crad_path = intent.getStringExtra("from_crad_path");
                    // The card image is always compressed. The work runs on PhotoProcessThread, so
                    // onCreate returns without waiting for it.
                    processPhoto(crad_path, true);
                }

            }
            // Registered only on the successful path, so updateReceiver stays null when onCreate
            // exits early.
            registerUpdateReceiver();
        }
        ActivityInfo.endTraceActivity(this.getClass().getName());

    }

    /**
     * Compression and temp-file creation run off the main thread. presenter.showPhoto is then
     * called on this worker thread, not on the main thread.
     */
    private class PhotoProcessThread extends Thread {
        private Photo photo;

        PhotoProcessThread(Photo photo) {
            this.photo = photo;
        }

        @Override
        public void run() {
            if (photo.getCompress()) {
                boolean result = FeedUploadHelper.compressPhoto(photo);
                // If compression fails, the original url is used as the compressed path.
                // createTmpFile and showPhoto still get a usable path instead of an empty one.
                if (!result) {
                    photo.setCompressLocalPath(photo.getUrl());
                }
            }
            FeedUploadHelper.createTmpFile(photo);
            presenter.showPhoto(photo);
        }
    }

    /**
     * Each call creates a new Photo and starts a new thread; the threads are not pooled or
     * tracked. A null path is passed through unchanged.
     */
    private void processPhoto(String path, boolean compress) {
        NeoLog.info(TAG, "processPhoto path=" + path + ";compress=" + compress);
        Photo photoModel = new Photo();
        photoModel.setUrl(path);
        photoModel.setCompress(compress);
        new PhotoProcessThread(photoModel).start();
    }

    private BroadcastReceiver updateReceiver;

    private void registerUpdateReceiver() {
        // Each "UPDATE_FOLLOWERS" broadcast received while the activity lives is forwarded as a
        // whole Intent to presenter.startIntent.
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                presenter.startIntent(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_FOLLOWERS");
        registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onNextClick() {
        // The next button is the user icon set up in initViews, and tapping it opens the profile
        // popup menu.
        showProfileMenu();
    }

    private void initViews() {
        showBackView();
        showNext2View(R.drawable.ic_menu_user);

        User user = presenter.getTalker();
        // onCreate has already finished the activity for a null talker. This check is a second
        // guard for the same case.
        if (user == null) {
            this.finish();
        } else {
            setTitleText(user.getDisplayName());
            listView = (PullToRefreshListView) findViewById(R.id.list);
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.setOnRefreshListener(refreshListener);
            // The adapter starts with no cursor. Rows appear only after the presenter calls
            // bindCursor.
            messageAdapter = new WorkingMessageListAdapter(this, null, user);
            messageAdapter.setClickListener(this);
            messageAdapter.setLongClickListener(this);
            listView.setAdapter(messageAdapter);
            initCommentEditor();
            loadingView = (LoadingView) findViewById(R.id.working_message_load);
            initProfileMenu();
        }
    }

    private void initCommentEditor() {
        commentEditor = (CommentEditor) findViewById(R.id.comment_editor);
        commentEditor.setOnEditorListener(editorListener);
        commentEditor.hideAtPeople();
        commentEditor.removeSnippetView();
        commentEditor.setHint(R.string.comment_som_words);
        commentEditor.setOnSendPhotoClickListener(new CommentEditor.OnSendPhotoListener() {
            @Override
            public void onSendPhoto() {
                Intent intent = new Intent(WorkingMessageListActivity.this,
                        WmImageSelectionActivity.class);
                // Request code 1 is the only case onActivityResult handles, so both numbers must
                // stay in step.
                WorkingMessageListActivity.this.startActivityForResult(intent, 1);
            }

        });
        commentEditor.setOnEditorPopListener(new CommentEditor.OnEditorPopListener() {

            @Override
            public void onEditorPop() {
                // Scrolls to the last row when the editor opens. With an empty adapter, getCount()
                // - 1 passes -1 to setSelection.
                if (listView != null && messageAdapter != null) {
                    listView.setSelected(true);
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            }
        });
    }

    private CommentEditor.OnEditorListener editorListener = new CommentEditor.OnEditorListener() {

        @Override
        public void onSend(String text, Photo photo) {
            // Smiley codes are replaced before the emptiness test, and the test uses the trimmed
            // text. Input of only spaces sends nothing and leaves the editor content as it is. The
            // photo argument is not used on this path.
            String newText = SmileyUtils.replaceForumSmileyCodes(text);
            if (!TextUtils.isEmpty(newText.trim())) {
                presenter.showText(newText);
                commentEditor.clearContent();
                // Called right after clearContent, so the editor is normally empty and the hint is
                // reset.
                setHintAndClear(XApplication.getXResource().getString(R.string.comment_som_words));
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float y = ev.getRawY();
                // A tap the editor claims, judged only by its raw Y position, is consumed here and
                // never reaches the views below.
                if (commentEditor.handleTouchOutside(y)) {
                    return true;
                }
            // No break above is intended. When the editor does not claim an ACTION_DOWN, control
            // falls into default and the event is dispatched as usual.
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getName());
        super.onStart();
        // Marks this talker as the active conversation while the screen is visible. onStop sets
        // the id back to null.
        MessageManager.INSTANCE.setTalkingUserId(presenter.getTalker().getUserId());
        // Any notification posted for this talker is removed every time the screen comes to the
        // front.
        cancelNotification(presenter.getTalker());

        ActivityInfo.endStartTrace(this.getClass().getName());
    }

    @Override
    protected void onStop() {
        ActivityInfo.stopActivity();
        super.onStop();
        MessageManager.INSTANCE.setTalkingUserId(null);
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        // The popup is closed on pause so it is not left attached to a window that is going to the
        // background.
        if (profileMenu != null && profileMenu.isShowing()) {
            profileMenu.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // All six dialogs are dismissed with state loss allowed, because onDestroy can run after
        // state has been saved. Each field is then nulled so its show method would build a new
        // instance.
        if (needFollowDialog != null) {
            needFollowDialog.dismissAllowingStateLoss();
            needFollowDialog = null;
        }
        if (payGoldCoinDialog != null) {
            payGoldCoinDialog.dismissAllowingStateLoss();
            payGoldCoinDialog = null;
        }
        if (sendGoldCoinDialog != null) {
            sendGoldCoinDialog.dismissAllowingStateLoss();
            sendGoldCoinDialog = null;
        }
        if (notEnoughCoinDialog != null) {
            notEnoughCoinDialog.dismissAllowingStateLoss();
            notEnoughCoinDialog = null;
        }
        if (cancelFollowDialog != null) {
            cancelFollowDialog.dismissAllowingStateLoss();
            cancelFollowDialog = null;
        }
        if (addBlacklistDialog != null) {
            addBlacklistDialog.dismissAllowingStateLoss();
            addBlacklistDialog = null;
        }

        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }

        // Drops any pending delayed scroll message from bindCursor. Without this, its 500 ms
        // callback could touch listView and the adapter after destroy.
        handler.removeCallbacksAndMessages(null);

        if (messageAdapter != null) {
            // Replacing the cursor with null separates the adapter from the last cursor the
            // presenter bound.
            messageAdapter.changeCursor(null);
        }

        // the presenter is never set when the login screen was opened instead
        if (presenter != null) {
            presenter.onUpdate();
        }
        super.onDestroy();
    }

    /**
     * The menu depends on direction and type. Incoming type 0 uses ShareMenuAdapter mode 5,
     * incoming type 1 uses mode 2, and outgoing type 0 uses mode 3. Any other combination shows no
     * menu. The method returns true even then, so a long press is always consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        NeoLog.debug(TAG, "1");
        WorkingMessage holder = (WorkingMessage) v.getTag();
        // menuAdapter is a field that MenuItemClickListener reads when an item is tapped. It is
        // reset first so the null check below depends only on this press.
        menuAdapter = null;
        if ((holder != null)) {
            NeoLog.debug(TAG, "2");
            ListView menuView = (ListView) LayoutInflater.from(this).inflate(R.layout.share_menu,
                    null);
            if (holder.isComeMsg()) {
                NeoLog.debug(TAG, "3");
                if (holder.getType() == 0) {
                    NeoLog.debug(TAG, "4");
                    menuAdapter = new ShareMenuAdapter(this.getContext(), 5);
                } else if (holder.getType() == 1) {
                    NeoLog.debug(TAG, "5");
                    menuAdapter = new ShareMenuAdapter(this.getContext(), 2);
                }
            } else {
                NeoLog.debug(TAG, "6");
                if (holder.getType() == 0) {
                    NeoLog.debug(TAG, "7");
                    menuAdapter = new ShareMenuAdapter(this.getContext(), 3);
                }
            }

            if (menuAdapter != null) {
                NeoLog.debug(TAG, "8");
                menuView.setAdapter(menuAdapter);

                DialogUtils.newListDialog(getContext(), null, null, menuView, null,
                        null, null, null, new MenuItemClickListener(v));
            }
        }
        return true;
    }

    /**
     * Only the resend control is handled. Its tag must hold the WorkingMessage to resend.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.right_resend:
                presenter.showWorkingMessage((WorkingMessage) v.getTag());
                break;
            default:
                break;
        }
    }

    /**
     * Captures the long-pressed view and the WorkingMessage in its tag when the menu is built. The
     * action then applies to that message even if the list changes while the dialog is open.
     */
    @Instrumented
    private class MenuItemClickListener implements OnItemClickListener {
        private View view;
        private WorkingMessage holder;

        public MenuItemClickListener(View view) {
            this.view = view;
            holder = (WorkingMessage) this.view.getTag();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CrashTrail.getInstance().onItemClickEnter(view, position, WorkingMessageListActivity.class);
            ShareMenuAdapter.MenuItem item = (ShareMenuAdapter.MenuItem) menuAdapter
                    .getItem(position);
            // Action 8 copies text only when the pressed view is a CustomTextView, and other views
            // are ignored. Action 12 asks for confirmation first and calls removeWorkingMessage
            // only on OK.
            switch (item.actionType) {
                case 8:
                    if (this.view instanceof CustomTextView) {
                        CommonUtils.copyToClipboard(getContext(),
                                ((CustomTextView) this.view).getText().toString());
                    }
                    break;
                case 12:
                    DialogUtils.newResourceDialog(WorkingMessageListActivity.this,
                            R.string.identify_report_private_msg,
                            R.string.ok, R.string.cancel, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                            presenter.removeWorkingMessage(holder);
                        }
                    }, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The hint is reset only when the editor text is empty. Otherwise the current text is kept and
     * an error line is logged.
     */
    private void setHintAndClear(String hint) {
        if (TextUtils.isEmpty(commentEditor.getEditor().getText().toString())) {
            commentEditor.setHint(hint);
            commentEditor.setContentText("");
        } else {
            NeoLog.error("comment", "is not empty");
        }
    }

    /**
     * The notification id is the talker's numeric user id, so "10025" cancels id 10025. An id that
     * is not numeric, or does not fit in an int, throws NumberFormatException and falls back to
     * the fixed id 124. A null id throws the same exception.
     */
    private void cancelNotification(User talker) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId;
        try {
            notificationId = Integer.parseInt(talker.getUserId());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            notificationId = 124;
        }
        manager.cancel(notificationId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 1 is handled. data is then expected to carry a Photo
        // under "photo_detail", and it is passed on to showPhoto before the editor mode is reset.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Photo photoModel = (Photo) data.getParcelableExtra("photo_detail");
                    presenter.showPhoto(photoModel);
                    commentEditor.resetMode(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isAttached() {
        // Reports whether the activity can still take fragment transactions, using the base
        // class's isCommittable check.
        return isCommittable();
    }

    @Override
    public void setPresenter(MessageContract.MessageView presenter) {
        this.presenter = presenter;
    }

    /**
     * A null cursor is ignored. The scroll decision is made before changeCursor, because it
     * compares the new cursor with the ids the adapter still holds from the old one.
     */
    @Override
    public void bindCursor(Cursor cursor) {
        if (cursor != null) {
            updateTitleFromCursor(cursor);
            NeoLog.error(TAG, "QUERY_MESSAGE_LIST_TOKEN " + cursor.getCount());
            boolean shouldScrollToBottom = shouldScrollToBottom(cursor);
            messageAdapter.changeCursor(cursor);
            messageAdapter.notifyDataSetChanged();
            // Message code 3 is MESSAGE_LIST_DELAY_TOKEN. The 500 ms delay lets the list lay out
            // the new rows before the handler changes the selection.
            Message msg = handler.obtainMessage(3);
            msg.obj = shouldScrollToBottom;
            handler.sendMessageDelayed(msg, 500);
        }
    }

    private void updateTitleFromCursor(Cursor cursor) {
        // Reads talker_id from the first row, looks up the stored user, and renames the talker to
        // that display name. The title is left alone when no user is found.
        if (cursor != null && cursor.moveToFirst()) {
            User user = UserDao.queryUserById(XApplication.getContext(),
                    cursor.getString(cursor.getColumnIndex("talker_id")));

            if (user != null) {
                presenter.getTalker().setNickname(user.getDisplayName());
                setTitleText(presenter.getTalker().getDisplayName());
            }
        }
    }

    /**
     * Starts at true, so an empty cursor scrolls to the bottom. For example, new first msg_id 12
     * against the adapter's 10 gives true, because newer messages arrived. A value of 8 against 10
     * gives false, because older messages were loaded above. When the msg_ids are equal, the _id
     * values decide: a larger new _id gives true, otherwise false.
     */
    private boolean shouldScrollToBottom(Cursor cursor) {
        boolean shouldScrollToBottom = true;
        if (cursor != null && cursor.moveToFirst()) {
            int firstMsgId = cursor.getInt(cursor.getColumnIndex("msg_id"));
            int msgId = messageAdapter.getFirstMsgId();
            if (firstMsgId <= msgId) {
                shouldScrollToBottom = false;
                if (firstMsgId >= msgId) {
                    firstMsgId = cursor.getInt(cursor.getColumnIndex("_id"));
                    msgId = messageAdapter.getFirstId();
                    if (firstMsgId <= msgId) {
                        shouldScrollToBottom = false;
                    } else {
                        shouldScrollToBottom = true;
                    }
                }
            }
        }
        return shouldScrollToBottom;
    }

    /**
     * Must match the literal 3 passed to obtainMessage in bindCursor.
     */
    private final static int MESSAGE_LIST_DELAY_TOKEN = 3;

    /**
     * Created with the no-argument constructor, so it runs on the thread that builds the activity,
     * which is the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LIST_DELAY_TOKEN:
                    // The list jumps to the last row only when the flag is set.
                    // presenter.scrollToBottom is called in both cases.
                    boolean shouldScrollToBottom = ((Boolean) msg.obj).booleanValue();
                    listView.setSelected(true);
                    if (shouldScrollToBottom) {
                        listView.setSelection(messageAdapter.getCount() - 1);
                    }
                    presenter.scrollToBottom();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void loadMessages() {
        // Ends the pull-to-refresh animation that refreshListener started.
        listView.postRefreshComplete();
    }

    @Override
    public WorkingMessageListAdapter getAdapter() {
        return messageAdapter;
    }

    /**
     * Maps result codes to toasts: "0" to report success, "5101" to already reported, "2012" to
     * the silent notice and "2011" to the block notice. Any other code, such as "9999", shows the
     * report_error text followed by ":9999".
     */
    @Override
    public void updateTitle(String code, String msg) {
        if ("0".equals(code)) {
            ToastUtil.showToast(R.string.report_private_msg_succ);
        } else if ("5101".equals(code)) {
            ToastUtil.showToast(R.string.private_msg_has_been_reported);
        } else if ("2012".equals(code)) {
            ToastUtil.showToast(R.string.account_set_silent_deal);
        } else if ("2011".equals(code)) {
            ToastUtil.showToast(R.string.account_set_block_deal);
        } else {
            ToastUtil.showToast(XApplication.getXResource().getString(R.string.report_error) + ":"
                    + code);
        }
    }

    @Override
    public void onLoadFinished() {
        ToastUtil.showToast(R.string.network_exception_report_error);
    }

    @Override
    public void showUnreadCount(int count) {
        // Opens the pay-gold-coin dialog with count as the amount.
        showNeedPayDialog(count);
    }

    @Override
    public void hideKeyboard() {
        // Opens the need-follow dialog; it does not touch the keyboard.
        showNeedFollowDialog();
    }

    @Override
    public void setSelection(int position) {
        // Opens the send-gold dialog with position as the coin amount.
        showSendGoldDialog(position);
    }

    @Override
    public void retryLoad() {
        ToastUtil.showToast(R.string.letter_be_silenced);
    }

    @Override
    public void showNetworkError() {
        ToastUtil.showToast(R.string.letter_talker_be_silenced);
    }

    @Override
    public void clearList() {
        // Sends the account-block broadcast through the application context.
        CommonUtils.sendAccountBlockBroadcast(XApplication.getContext());
    }

    @Override
    public void onResume2() {
        ToastUtil.showToast(R.string.letter_talker_be_sealed_account);
    }

    @Override
    public void onPause2() {
        ToastUtil.showToast(R.string.letter_be_added_black_list);
    }

    @Override
    public void onDestroy2() {
        ToastUtil.showToast(R.string.letter_talker_be_added_black_list);
    }

    @Override
    public void showTitle(String relation) {
        // A null relation does nothing. Otherwise it sets an OK result that marks the talker as
        // followed and broadcasts a follower update with true.
        if (relation != null) {
            Intent intent = new Intent();
            intent.putExtra("userId", presenter.getTalker().getUserId());
            intent.putExtra("followed", true);
            intent.putExtra("relation", relation);
            setResult(Activity.RESULT_OK, intent);

            FollowersBroadcaster.sendFollowersUpdate(presenter.getTalker().getUserId(), true);
        }
    }

    @Override
    public void refreshUnread() {
        ToastUtil.showToast(R.string.letter_follow_failed);
    }

    @Override
    public void showRange(int id, int rangeResId) {
        // Formats the string resource id with rangeResId boxed as its only format argument.
        ToastUtil.showToast(getString(id, new Object[] {
                Integer.valueOf(rangeResId)
        }));
    }

    @Override
    public void markAllRead() {
        ToastUtil.showToast(R.string.letter_pay_failed);
    }

    @Override
    public void deleteItem(int position) {
        // Here position is a string resource id shown as the loading text. The dialogs pass
        // R.string.letter_wait.
        loadingView.setText(position);
        loadingView.showLoading();
    }

    @Override
    public void loadMore() {
        // Hides the loading view shown by deleteItem.
        loadingView.hideLoading();
    }

    @Override
    public void setSendStatus(int msg) {
        ToastUtil.showToast(msg);
    }

    @Override
    public void notifyItemChanged(int coinCount) {
        // Opens the not-enough-coins dialog with coinCount as the amount.
        showNotEnoughCoinDialog(coinCount);
    }

    @Override
    public void showItems(List<MenuPopupWindow.MenuItem> menuItems) {
        // Replaces the profile menu entries. The click listener in initProfileMenu matches items
        // by their exact text, so only the string resources listed there trigger an action.
        if (profileMenu != null) {
            profileMenu.setItems(menuItems);
        }
    }

    @Override
    public void scrollToTop() {
        // Sets an OK result that marks the talker as not followed and broadcasts a follower update
        // with false. Unlike showTitle, it sends no relation extra.
        Intent intent = new Intent();
        intent.putExtra("userId", presenter.getTalker().getUserId());
        intent.putExtra("followed", false);
        setResult(Activity.RESULT_OK, intent);

        FollowersBroadcaster.sendFollowersUpdate(presenter.getTalker().getUserId(), false);
    }

    @Override
    protected void onBackClick() {
        // An entry from a notification may have no screen below it, so back opens the main tabs
        // screen instead of just closing.
        if (getIntent().getBooleanExtra("from_notification", false)) {
            startActivity(new Intent(this, FragmentTabsActivity.class));
            finish();
        } else {
            super.onBackClick();
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("from_notification", false)) {
            startActivity(new Intent(this, FragmentTabsActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void showNeedFollowDialog() {
        // Each dialog is created on first use and reused after that. On later calls, the showing
        // instance is dismissed and the same dialog is shown again.
        if (needFollowDialog == null) {
            needFollowDialog = DialogUtils2.createCheckBoxDialog(this,
                    -1, R.string.letter_need_follow_him,
                    R.string.letter_follow_him, false, false,
                    R.string.letter_send, R.string.cancel,
                    new DialogUtils2.CheckedClickListener() {
                        @Override
                        public void onPositiveClick(View view, CompoundButton checkBox,
                                boolean isChecked) {
                            // Shows the loading view with the wait text before
                            // presenter.refreshList runs.
                            deleteItem(R.string.letter_wait);
                            presenter.refreshList();
                        }

                        @Override
                        public void onNegativeClick(View view, CompoundButton checkBox,
                                boolean isChecked) {

                        }

                        @Override
                        public void onCheckChanged(CompoundButton checkBox, boolean isChecked) {

                        }
                    });
        } else {
            needFollowDialog.dismissAllowingStateLoss();
        }
        needFollowDialog.showWithDefaultTag(getSupportFragmentManager());
    }

    private void showNeedPayDialog(int goldCoin) {
        if (payGoldCoinDialog == null) {
            // The amount is formatted into the text only when the dialog is first created. Later
            // calls with a different goldCoin show the first amount again.
            payGoldCoinDialog = DialogUtils2.createCheckBoxDialog(this,
                    null, String.format(getString(R.string.letter_need_pay_gold_coin), goldCoin),
                    getString(R.string.letter_follow_him), false, false,
                    getString(R.string.letter_send), getString(R.string.cancel),
                    new DialogUtils2.CheckedClickListener() {
                        @Override
                        public void onPositiveClick(View view, CompoundButton checkBox,
                                boolean isChecked) {
                            deleteItem(R.string.letter_wait);
                            presenter.refreshList();
                        }

                        @Override
                        public void onNegativeClick(View view, CompoundButton checkBox,
                                boolean isChecked) {

                        }

                        @Override
                        public void onCheckChanged(CompoundButton checkBox, boolean isChecked) {

                        }
                    });
        } else {
            payGoldCoinDialog.dismissAllowingStateLoss();
        }
        payGoldCoinDialog.showWithDefaultTag(getSupportFragmentManager());
    }

    private void showSendGoldDialog(int goldCoin) {
        if (sendGoldCoinDialog == null) {
            // Like the pay dialog, the amount is fixed when this dialog is first created. OK calls
            // presenter.showLoading.
            sendGoldCoinDialog = DialogUtils2.createDialog(this, null, String.format(
                    getString(R.string.letter_need_pay_gold_coin), goldCoin),
                    getString(R.string.letter_send), getString(R.string.cancel),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                            presenter.showLoading();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                        }
                    });
        } else {
            sendGoldCoinDialog.dismissAllowingStateLoss();
        }
        sendGoldCoinDialog.showWithDefaultTag(getSupportFragmentManager());
    }

    private void showNotEnoughCoinDialog(int coinValue) {
        if (notEnoughCoinDialog == null) {
            // The coin value is fixed at first creation. The positive button opens
            // MyCreditActivity only when checkLoginAndNotify returns false.
            notEnoughCoinDialog = DialogUtils2.createDialog(this, null,
                    String.format(getString(R.string.letter_gold_coin_not_enough), coinValue),
                    getString(R.string.letter_make_gold_coin), getString(R.string.cancel),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                            if (!AccountPrefs.checkLoginAndNotify(WorkingMessageListActivity.this)) {
                                Intent intent = new Intent();
                                intent.setClass(WorkingMessageListActivity.this,
                                        MyCreditActivity.class);
                                WorkingMessageListActivity.this.startActivity(intent);
                            }
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                        }
                    });
        } else {
            notEnoughCoinDialog.dismissAllowingStateLoss();
        }
        notEnoughCoinDialog.showWithDefaultTag(getSupportFragmentManager());
    }

    private void initProfileMenu() {
        // Starts with a single profile entry. The presenter can replace the full list later
        // through showItems.
        profileMenu = new MenuPopupWindow(this);
        final List<MenuPopupWindow.MenuItem> profileMenuList = new ArrayList<MenuPopupWindow.MenuItem>();
        profileMenuList.add(new MenuPopupWindow.MenuItem(getString(R.string.ta_profile)));
        profileMenu.setItems(profileMenuList);

        profileMenu.setOnMenuItemClickListener(new MenuPopupWindow.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuPopupWindow.MenuItem item) {
                if (item != null) {
                    // Items are matched by comparing their text with string resources. Changing
                    // one of these strings changes which branch an item reaches.
                    if (getString(R.string.ta_profile).equals(item.getText())) {
                        CommonUtils.openProfile(presenter.getTalker().getUserId(),
                                WorkingMessageListActivity.this);
                    } else if (getString(R.string.letter_follow).equals(item.getText())) {
                        presenter.hideLoading();
                    } else if (getString(R.string.letter_cancel_follow).equals(item.getText())) {
                        showCancelFollowDialog();
                    } else if (getString(R.string.letter_add_to_blacklist).equals(item.getText())) {
                        showAddBlacklistDialog();
                    } else if (getString(R.string.letter_remove_from_blacklist).equals(
                            item.getText())) {
                        presenter.showKeyboard();
                    }
                }
            }
        });
    }

    private void showProfileMenu() {
        if (profileMenu != null) {
            // The popup is anchored to the title bar's next view.
            profileMenu.showAt(findViewById(R.id.next));
        }
    }

    private void showCancelFollowDialog() {
        if (cancelFollowDialog == null) {
            // Confirming calls presenter.enableSend, and cancel only records the click.
            cancelFollowDialog = DialogUtils2.createDialog(this, -1,
                    R.string.letter_confirm_cancel_follow, R.string.ok, R.string.cancel,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                            presenter.enableSend();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                        }
                    });
        } else {
            cancelFollowDialog.dismissAllowingStateLoss();
        }
        cancelFollowDialog.showWithDefaultTag(getSupportFragmentManager());
    }

    private void showAddBlacklistDialog() {
        if (addBlacklistDialog == null) {
            // Confirming calls presenter.openGallery, and cancel only records the click.
            addBlacklistDialog = DialogUtils2.createDialog(this, -1,
                    R.string.letter_confirm_add_to_blacklist, R.string.ok, R.string.cancel,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                            presenter.openGallery();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, WorkingMessageListActivity.class);
                        }
                    });
        } else {
            addBlacklistDialog.dismissAllowingStateLoss();
        }
        addBlacklistDialog.showWithDefaultTag(getSupportFragmentManager());
    }

    @Override
    public void finish() {
        // Ends the activity trace after the platform finish call.
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onResume() {
        // The resume trace wraps super.onResume so the time spent in it is recorded.
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }
}
