/*
 * Shows the user's system messages in a pull-to-refresh list, with the data coming from a
 * presenter that hands results back through the view contract. The presenter field is assigned
 * only in setPresenter, so building SystemMessagePresenter2 in onCreate must have called it before
 * onReset and loadMessages run. Loaded messages go through showMessages into the list that the
 * adapter draws. showError stores a page url that gates the adapter's jump button and clicks on
 * sub-type 4 messages. A long press opens a MessagePopWindow whose delete action is passed to the
 * presenter, and removeItem then drops the row.
 */
package cn.dradaria.neoshare.message.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.adapter.SystemMsgAdapter;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.model.SystemMessage;
import cn.dradaria.neoshare.message.presenter.MessageContract2;
import cn.dradaria.neoshare.message.presenter.SystemMessagePresenter2;
import cn.dradaria.neoshare.message.widget.MessagePopWindow;
import cn.dradaria.neoshare.profile.view.MedalInfoWebViewActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableHelper;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表
 */
@Instrumented
public class SystemMessageFragment extends BaseMessageFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        MessageContract2.SystemMessageView, ScrollableHelper.ScrollableChild {
    private String TAG = "SystemNoticeFragment";
    /**
     * This same list is handed to the adapter in createContentView, and showMessages and
     * removeItem change it in place before calling notifyDataSetChanged.
     */
    private ArrayList<SystemMessage> messages = new ArrayList<>();
    private PullToRefreshListView listView;
    private SystemMsgAdapter adapter;
    private LoadingView loadingView;
    /**
     * Stays null until showError supplies it. While it is empty, the jump button and sub-type 4
     * clicks do nothing, and every item click reloads the messages.
     */
    private String url = null;

    private MessageContract2.SystemMessagePresenter presenter;


    /**
     * The index goes into the arguments bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static SystemMessageFragment newInstance(int index) {
        SystemMessageFragment fragment = new SystemMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so each return to the screen is counted.
        EventTracker.MessageEvents.trackBrowseNotice(XApplication.getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The new presenter is not kept here; it reaches the field through the setPresenter
        // callback.
        new SystemMessagePresenter2(getActivity(), this);
        presenter.onReset();
        presenter.loadMessages();
    }

    @Override
    public void onDestroy() {
        // The presenter is told before the fragment's own teardown runs.
        presenter.onUpdate();
        super.onDestroy();
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container) {
        // With a null root, the layout's root layout params are ignored and the view is returned
        // unattached.
        View view = getActivity().getLayoutInflater().inflate(R.layout.system_msg_layout, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.system_msg_view);
        // Only pulling from the top is enabled, which is why onLoadMore below is empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);
        adapter = new SystemMsgAdapter(getActivity(),
                messages);
        adapter.setJumpClickListener(new SystemMsgAdapter.JumpClickListener() {
            @Override
            public void onJumpClick() {
                // Does nothing until showError has delivered a url.
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(getActivity(), MedalInfoWebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        loadingView = (LoadingView) view.findViewById(R.id.progressView);

        return view;
    }

    @Override
    protected void onFirstVisible() {
        super.onFirstVisible();
        presenter.refreshUserPoints();
    }

    /**
     * Pull-to-refresh handler: the messages are loaded anew and the user points (the medal page's
     * url) asked for. Notification id 121 is cancelled, so pulling the list also clears that
     * notification.
     */
    public void refresh() {
        presenter.loadMessages();
        presenter.refreshUserPoints();
        MessageManager.INSTANCE.cancelNotify(121);
    }

    /**
     * This is a field initialiser, so the listener already exists when createContentView registers
     * it.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }

        @Override
        public void onLoadMore() {

        }
    };

    @SuppressWarnings("static-access")
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        CrashTrail.getInstance().onItemClickEnter(view, position, SystemMessageFragment.class);
        // The position counts header rows, so those are subtracted first. For example, with one
        // header, position 3 gives index 2, and position 0 gives -1 and returns.
        int index = position - listView.getHeaderViewsCount();
        if (index < 0 || messages == null || index > messages.size() - 1) {
            return;
        }
        UmengEventTracker.MessageNotificationEvents.clickMessageNotificationDetail();
        SystemMessage message = messages.get(index);
        Intent intent = message.makeClickJumpIntent();
        if (intent != null) {
            intent.putExtra("source", "message_list");
            // 数据上报
            EventTracker.MessageEvents.trackBrowseNoticeDetail(XApplication.getContext(),
                    message.getTitle(),
                    Integer.parseInt(message.getMsgId()),
                    String.valueOf(message.getSubType()),
                    Integer.parseInt(AccountPrefs.
                            getAppUid(XApplication.getContext())), "message");
            // 进入网页的情况
            if (message.getSubType() == 4) {
                // A sub-type 4 message opens only once a url is known; otherwise the click starts
                // nothing.
                if (!TextUtils.isEmpty(url)) {
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            } else {// 其他情况正常跳转
                startActivity(intent);
            }
        }
        // Runs whether or not an intent was made, so clicks keep asking for a reload until
        // showError has supplied the url.
        if (TextUtils.isEmpty(url)) {
            presenter.loadMessages();
        }
    }

    @Override
    protected long getMessageType() {
        // Identifies system messages to BaseMessageFragment.
        return 1L;
    }

    @Override
    protected void onMessageReceived(long unreadCount, NeoMessage message) {

    }

    @Override
    protected void onUnreadCountChanged(long unreadCount) {

    }

    @Override
    protected void onPageRefresh(boolean isVisibleToUser) {
        // Refreshes when the page is visible, or when it is hidden but the count stored under
        // "key_system_message_count" is not empty.
        if (isVisibleToUser || !MessageManager.INSTANCE.isMessageEmpty("key_system_message_count")) {
            listView.setRefreshing();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void showMessages(List<SystemMessage> systemMsgs, int status) {
        // The spinner and the pull indicator are cleared on every result, including a null list.
        loadingView.hideLoading();
        listView.postRefreshComplete();
        if (systemMsgs != null) {
            messages.clear();
            messages.addAll((ArrayList<SystemMessage>) systemMsgs);
            adapter.notifyDataSetChanged();
            // The action set on the next line replaces the empty one given here. The broadcast
            // goes out only when a non-null list arrived.
            Intent intent = new Intent("");
            intent.setAction("SYSTEM_CANCEL");
            XApplication.getContext().sendBroadcast(intent);
        }
        // An empty list shows "no notice" when status is 0 and "network error" otherwise. Under a
        // non-zero status, rows already shown are kept and no error appears.
        if (status == 0) {
            if (messages == null) {
                loadingView.showFailedNotClickable(R.string.no_notice_message);
            } else if (messages.size() == 0) {
                loadingView.showFailedNotClickable(R.string.no_notice_message);
            }
        } else {
            if (messages == null || messages.size() == 0) {
                loadingView.showFailedNotClickable(R.string.network_error);
            }
        }
    }

    @Override
    public void showError(String uRL) {
        // The value is stored as the page url used for jumps, not shown as an error.
        this.url = uRL;
    }

    @Override
    public void removeItem(int index) {
        // Out-of-range indexes from the presenter are ignored, so a late or repeated delete cannot
        // throw.
        if (messages == null || index < 0 || index >= messages.size()) {
            return;
        }
        messages.remove(index);
         adapter.notifyDataSetChanged();
    }

    @Override
    public void showErrorCode(int messagesCount) {

    }

    /**
     * Attached while the activity is alive: the presenter hands its results to this view only then.
     */
    @Override
    public boolean isAttached() {
        return isActivityAlive();
    }

    @Override
    public void setPresenter(MessageContract2.SystemMessagePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Position 0 fails this check, so position - 1 is never -1. The message index here is
        // position minus one, as for a single header row.
        if (messages == null || position < 1 || position > messages.size()){
            return false;
        }
        String typeCode = messages.get(position - 1).getMsgId();
        // The popup reports position - 1 back to the callback. The 6 passed to show is stored in
        // the popup's position field.
        new MessagePopWindow(getContext(), position - 1, new MessagePopWindow.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                presenter.deleteMessage(position, typeCode);
            }
        }).show(6, view);
        return true;
    }

    @Override
    public View getScrollableView() {
        // ScrollableHelper uses this list as the view whose scroll it follows.
        return this.listView;
    }
}
