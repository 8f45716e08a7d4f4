/*
 * Shows the signed-in user's favorite-type messages in a pull-to-refresh list and lets them open a
 * message's feed or delete it. Loading goes through a presenter: the activity asks it for a page,
 * and the presenter calls back showFavorites, showError or removeItem. Those callbacks change the
 * messages list, which the adapter also reads. A mode field records whether the last request was a
 * reload or a load-more. That mode decides the paging cursor, whether old rows are cleared and
 * which pull directions stay enabled. Users with the default app uid are sent to login and this
 * screen closes without building its views.
 */
package cn.dradaria.neoshare.message.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.message.adapter.NewsAdapter;
import cn.dradaria.neoshare.message.data.MessageListData;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.MessageHolder;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.message.presenter.FavoriteContract;
import cn.dradaria.neoshare.message.presenter.FavoritePresenterImpl;
import cn.dradaria.neoshare.message.widget.MessagePopWindow;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented public class FavorMessageActivity extends AbstractActivity implements AdapterView.OnItemLongClickListener, FavoriteContract.FavoriteView {

    /**
     * Set before each load and read again when the result or error arrives, so each request must
     * set it before calling loadMessages.
     */
    private enum GetNewsMode {
        reload, loadmore
    }

    private PullToRefreshListView newsList;
    private NewsAdapter adapter;
    private LoadingView loadingView;

    /**
     * Holds the rows shown; the adapter is built on this same list, so changing it and calling
     * notifyDataSetChanged refreshes the screen.
     */
    private List<MessageItem> messages = new ArrayList<MessageItem>();
    private List<MessageHolder> savedItems = new ArrayList<MessageHolder>();

    private GetNewsMode newsMode = GetNewsMode.reload;
    /**
     * Assigned only in setPresenter, so it stays null on the login-redirect path.
     */
    private FavoriteContract.FavoritePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // Ends the trace that was just started before returning early, so start and end calls stay
        // paired.
        if (isFinishing()) {
            ActivityInfo.endTraceActivity(this.getClass().getName());
            return;
        }
        if (AccountPrefs.isAppUidDefault(this)) {
            startActivity(new Intent(this, NubiaLoginActivity.class));
            finish();
        } else {
            this.setContentView(R.layout.comment_msg_layout);
            // The new object is not kept here; the next line works only if it has registered
            // itself through setPresenter.
            new FavoritePresenterImpl(this, this);
            presenter.onReset();
            initViews();

            // Records whether the screen was opened from a notification or from the message area.
            if (getIntent().getBooleanExtra( "from_notification",false)){
                UmengEventTracker.MessageNotificationEvents.clickLikeAlert();
                EventTracker.MessageEvents.trackBrowseFanMessage(XApplication.getContext(),"notification");
            }else {
                EventTracker.MessageEvents.trackBrowseFanMessage(XApplication.getContext(),"message");
            }
        }
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private void initViews() {
        showBackView();
        setTitleText(getString(R.string.favorite));

        loadingView = (LoadingView) findViewById(R.id.progressView);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();

        newsList = (PullToRefreshListView) findViewById(R.id.news_view);
        newsList.setOnRefreshListener(refreshListener);
        // Pulling stays off until the first result or error sets a mode.
        newsList.setMode(PullToRefreshBase.Mode.DISABLED);

        adapter = new NewsAdapter(this, messages);
        newsList.setAdapter(adapter);
        newsList.setOnItemClickListener(itemClickListener);
        newsList.setOnItemLongClickListener(this);

        // On first setup both lists are empty, so this starts a full reload.
        if (savedItems.size() < 1 || messages.size() < 1) {
            newsMode = GetNewsMode.reload;
            loadMessages();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled = false;
        // list position 0 is the refresh header, so data index is position - 1
        if (messages != null && position >= 1 && position <= messages.size()) {
            // The id is read now, so the delete callback sends the id of the row that was
            // long-pressed.
            final String messageId = messages.get(position - 1).getId();
            new MessagePopWindow(getContext(), position - 1, new MessagePopWindow.OnDeleteListener() {
                @Override
                public void onDelete(int dataPosition) {
                    presenter.deleteMessage(dataPosition, messageId);
                }
            }).show(2, view);
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate took the login redirect, because no presenter was created then.
        if (presenter != null) {
            presenter.onUpdate();
        }
        super.onDestroy();
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            FavorMessageActivity.this.onRefresh();
        }

        @Override
        public void onLoadMore() {
            FavorMessageActivity.this.onLoadMore();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CrashTrail.getInstance().onItemClickEnter(view, position, FavorMessageActivity.class);
            // Turns the list position into an index in messages by removing the header rows.
            position = position - newsList.getHeaderViewsCount();

            if (position >= 0 && messages != null && messages.size() != 0 && position <= messages.size() - 1) {
                MessageItem messageItem = messages.get(position);
                // Only a message with exactly one feed opens a detail page; taps on other rows do
                // nothing.
                if (messageItem.getFeeds() != null && messageItem.getFeeds().size() == 1) {
                    Feed feed = messageItem.getFeeds().get(0);
                    Intent feedDetailIntent = new Intent();
                    feedDetailIntent.setClass(getApplicationContext(), FeedDetailActivity.class);
                    feedDetailIntent.putExtra("source", "message_list");
                    feedDetailIntent.putExtra("feed_id", feed.getFeedId());
                    startActivity(feedDetailIntent);
                }
            }
        }
    };

    @Override
    public void showFavorites(MessageListData<MessageItem> data) {
        updateList(data);
    }

    @Override
    public void showError(String errorCode) {
        loadingView.setVisibility(View.GONE);
        // An empty screen shows the network-error view, while a filled list stays visible and a
        // toast is shown instead.
        if (messages.isEmpty()) {
            loadingView.showNetworkError();
        } else {
            ToastUtil.showToast(R.string.network_not_connected);
        }
        newsList.postRefreshComplete();
        // Only this exact error code sends the token-error broadcast.
        if ("10004".equals(errorCode)) {
            CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(), "getFavorMessageList");
        }
        // After a failed load-more the footer is set to its no-more state, so it does not keep
        // spinning.
        if (newsMode == GetNewsMode.loadmore) {
            newsList.postFooterNoMoreState();
        }
    }

    @Override
    public void removeItem(int position) {
        // Out-of-range positions are ignored, so a stale index from the popup cannot throw.
        if (messages != null && position >= 0 && position < messages.size()) {
            messages.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showErrorCode(int position) {

    }

    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(FavoriteContract.FavoritePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * A reload always sends 0; a load-more sends the id of the last row as the cursor, for example
     * a last id of "532" gives loadPage(532). The id must be numeric, or parseInt throws
     * NumberFormatException.
     */
    private void loadMessages() {
        int sinceId = 0;
        if (newsMode != GetNewsMode.reload && messages != null && messages.size() != 0) {
            MessageItem item = messages.get(messages.size() - 1);
            sinceId = Integer.parseInt(item.getId());
        }
        presenter.loadPage(sinceId);
    }

    private void onRefresh() {
        newsMode = GetNewsMode.reload;
        loadMessages();
    }

    private void onLoadMore() {
        newsMode = GetNewsMode.loadmore;
        loadMessages();
    }

    /**
     * Merges a page into messages, then sets the pull modes, the empty or loaded view and the
     * stored latest id. Example: a reload returns 5 items with no next page, so the old rows are
     * cleared, 5 are added, and 5 < 18 leaves only pull-from-start and shows no more data.
     */
    private void updateList(MessageListData<MessageItem> messageList) {
        if (messageList != null) {
            // Old rows are cleared only when a reload brings items, so an empty reload keeps what
            // is already shown.
            if (newsMode == GetNewsMode.reload && messageList.size() > 0) {
                messages.clear();
            }
            if (messageList.getItems() != null) {
                for (MessageItem messageItem : messageList.getItems()) {
                    // Items with an empty id are skipped, and contains uses equals, so an item
                    // already in the list is not added twice.
                    if (!TextUtils.isEmpty(messageItem.getId()) && !messages.contains(messageItem)) {
                        messages.add(messageItem);
                    }
                }
                // A short page with no next page turns off load-more; any other page keeps both
                // directions.
                if (messageList.size() < 18 && !messageList.isHasNextPage()) {
                    newsList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    newsList.postNoMoreData();
                } else {
                    newsList.setMode(PullToRefreshBase.Mode.BOTH);
                }
            } else {
                Log.e("devlog", "BOTH 2");
                newsList.setMode(PullToRefreshBase.Mode.BOTH);
            }
        } else {
            // With no data, a list under 18 rows allows only pull-from-start. A longer list gets
            // both directions only in load-more mode; a reload leaves the mode as it was.
            if (messages.size() < 18) {
                newsList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                if (newsMode == GetNewsMode.loadmore) {
                    newsList.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new NewsAdapter(this, messages);
            newsList.setAdapter(adapter);
        }

        // Done before the empty check, so the refresh indicator stops even when the no-news view
        // is shown.
        newsList.postRefreshComplete();

        if (messages.size() == 0) {
            // An empty result turns off load-more and shows a no-news message that cannot be
            // clicked.
            newsList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            loadingView.showFailedNotClickable(R.string.no_news);
        } else {
            loadingView.hideLoading();
        }
        if (messages != null && messages.size() > 0) {
            // Stores the first row's id under the favorite key, only when at least one row exists.
            MessageManager.INSTANCE.setLastestMessageId("key_lastest_favorite_message_id", messages.get(0).getId());
        }
    }

    @Override
    protected void onBackClick() {
        // A screen opened from a notification goes to the main tabs activity and closes instead of
        // using the default back action; onBackPressed below does the same.
        if (getIntent().getBooleanExtra("from_notification",false)){
            startActivity(new Intent(this,FragmentTabsActivity.class));
            finish();
        }else {
            super.onBackClick();
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("from_notification",false)){
            startActivity(new Intent(this,FragmentTabsActivity.class));
            finish();
        }else {
            super.onBackPressed();
        }
    }
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the tracing agent records the finish only once the activity
        // is finishing.
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName() ,this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
