package cn.dradaria.neoshare.message;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.im.Conversation;
import cn.dradaria.neoshare.im.ConversationListAdapter;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.presenter.MessageContract;
import cn.dradaria.neoshare.message.presenter.MessagePresenter2;
import cn.dradaria.neoshare.message.presenter.NonSystemMessageContract;
import cn.dradaria.neoshare.message.presenter.NonSystemMessagePresenter;
import cn.dradaria.neoshare.message.view.AtMessageActivity;
import cn.dradaria.neoshare.message.view.CircleMessageActivity;
import cn.dradaria.neoshare.message.view.CommentMessageActivity;
import cn.dradaria.neoshare.message.view.FavorMessageActivity;
import cn.dradaria.neoshare.message.view.FollowMessageActivity;
import cn.dradaria.neoshare.message.view.SystemMessageFragment;
import cn.dradaria.neoshare.service.db.ConversationDao;
import cn.dradaria.neoshare.utils.DialogUtils2;

/**
 * The message tab. Page 0 lists the message kinds (comments, @, likes, new followers, circle
 * messages, each with its unread count, opening its screen) above the private conversations;
 * page 1 holds the system messages. Counts and page changes come through MessagePresenter2, the
 * conversations through NonSystemMessagePresenter.
 */
public class MessageFragment extends NeoBaseFragment implements MessageContract.MessageViewApi,
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String[] COUNT_KEYS = {"key_comment_message_count", "key_at_message_count",
            "key_favorite_message_count", "key_fans_message_count", "key_circle_message_count"};
    private static final int[] COUNT_VIEWS = {R.id.comment_num, R.id.atmessage_num, R.id.favor_num,
            R.id.follow_num, R.id.circle_num};
    private static final int[] ENTRY_VIEWS = {R.id.comment_item, R.id.atmessage_item,
            R.id.favorite_item, R.id.follow_item, R.id.circl_item};
    private static final Class<?>[] ENTRY_SCREENS = {CommentMessageActivity.class,
            AtMessageActivity.class, FavorMessageActivity.class, FollowMessageActivity.class,
            CircleMessageActivity.class};

    private MessageContract.MessagePresenterApi presenter;
    private NonSystemMessageContract.NonSystemMessagePresenterApi conversationPresenter;
    private ConversationListAdapter conversationAdapter;
    private View headerView;
    private TextView noticeTab;
    private TextView systemTab;
    private View conversationPage;
    private View systemPage;
    private int currentTab = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new MessagePresenter2(getActivity(), this);
        new NonSystemMessagePresenter(getActivity(), new ConversationPage());
        presenter.onReset();
    }

    @Override
    public void onDestroy() {
        presenter.onUpdate();
        super.onDestroy();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        noticeTab = (TextView) view.findViewById(R.id.message_tab_notice);
        systemTab = (TextView) view.findViewById(R.id.message_tab_system);
        noticeTab.setOnClickListener(this);
        systemTab.setOnClickListener(this);
        conversationPage = view.findViewById(R.id.conversation_list);
        systemPage = view.findViewById(R.id.system_message_container);

        ListView listView = (ListView) conversationPage;
        headerView = inflater.inflate(R.layout.fragment_message_favorhead, listView, false);
        for (int entry : ENTRY_VIEWS) {
            headerView.findViewById(entry).setOnClickListener(this);
        }
        listView.addHeaderView(headerView);
        conversationAdapter = new ConversationListAdapter(getActivity(), null);
        listView.setAdapter(conversationAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        if (getChildFragmentManager().findFragmentById(R.id.system_message_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.system_message_container, SystemMessageFragment.newInstance(1))
                    .commitAllowingStateLoss();
        }
        updateTab(0);
        refreshCounts();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        conversationPresenter.onReset();
        conversationPresenter.startPullMessages();
        conversationPresenter.loadUnreadConversations();
        conversationPresenter.queryUnreadCount();
        conversationPresenter.syncCleanSessions();
        refreshCounts();
    }

    @Override
    public void onPause() {
        conversationPresenter.onUpdate();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        conversationAdapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void setPresenter(MessageContract.MessagePresenterApi presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean isAttached() {
        return isActivityAlive() && viewCreated;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.message_tab_notice) {
            updateTab(0);
        } else if (id == R.id.message_tab_system) {
            updateTab(1);
        } else {
            for (int i = 0; i < ENTRY_VIEWS.length; i++) {
                if (id == ENTRY_VIEWS[i]) {
                    MessageManager.INSTANCE.clearMessageCount(COUNT_KEYS[i]);
                    startActivity(new Intent(getActivity(), ENTRY_SCREENS[i]));
                }
            }
        }
    }

    /** A conversation opens the chat with its talker, which counts its letters read. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof Cursor)) {
            return;
        }
        Conversation conversation = ConversationDao.fromCursor(getActivity(), (Cursor) item);
        Intent intent = new Intent(getActivity(), WorkingMessageListActivity.class);
        intent.putExtra("talker", conversation.getTalker());
        startActivity(intent);
    }

    /** A long press asks to delete the conversation; confirmed, it goes with its letters, read on the server. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof Cursor)) {
            return false;
        }
        final Conversation conversation = ConversationDao.fromCursor(getActivity(), (Cursor) item);
        DialogUtils2.createDialog(getActivity(), -1, R.string.delete_conversation_confirm, R.string.comfirm,
                R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        conversationPresenter.clearConversation(conversation);
                    }
                }, null).showWithDefaultTag(getChildFragmentManager());
        return true;
    }

    @Override
    public void updateTab(int tabIndex) {
        if (tabIndex != 0 && tabIndex != 1) {
            return;
        }
        currentTab = tabIndex;
        noticeTab.setSelected(tabIndex == 0);
        systemTab.setSelected(tabIndex == 1);
        conversationPage.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
        systemPage.setVisibility(tabIndex == 1 ? View.VISIBLE : View.GONE);
        Fragment system = getChildFragmentManager().findFragmentById(R.id.system_message_container);
        if (system != null) {
            system.setUserVisibleHint(tabIndex == 1);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    @Override
    public void showMessage(long flag, int tabIndex, NeoMessage message) {
        refreshCounts();
    }

    @Override
    public void showNoMessages() {
        updateTab(0);
    }

    /** The unread private letters and system messages, shown on the two tabs. */
    @Override
    public void showCount(long unreadLetters, int systemCount) {
        noticeTab.setText(unreadLetters > 0
                ? getString(R.string.message_tab_notice_count, unreadLetters)
                : getString(R.string.message_tab_notice));
        systemTab.setText(systemCount > 0
                ? getString(R.string.message_tab_system_count, systemCount)
                : getString(R.string.message_tab_system));
    }

    @Override
    public void updateCount(long flag, int tabIndex) {
        refreshCounts();
    }

    @Override
    public void showLoading() {
        conversationPresenter.queryUnreadCount();
    }

    private void refreshCounts() {
        if (headerView == null) {
            return;
        }
        for (int i = 0; i < COUNT_KEYS.length; i++) {
            int count = MessageManager.INSTANCE.getMessageCount(COUNT_KEYS[i]);
            TextView countView = (TextView) headerView.findViewById(COUNT_VIEWS[i]);
            countView.setText(String.valueOf(count));
            countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** The conversation list of page 0, as NonSystemMessagePresenter sees it. */
    private class ConversationPage implements NonSystemMessageContract.NonSystemMessageViewApi {
        @Override
        public void setPresenter(NonSystemMessageContract.NonSystemMessagePresenterApi presenter) {
            conversationPresenter = presenter;
        }

        @Override
        public boolean isAttached() {
            return MessageFragment.this.isAttached();
        }

        @Override
        public void showConversations(Cursor cursor) {
            if (conversationAdapter != null) {
                conversationAdapter.changeCursor(cursor);
            }
        }
    }
}
