/*
 * Shows the system message list in a pull-to-refresh list and opens feed details or links from its
 * rows. On create it clears the unread system flags in MessageManager, registers a fetch listener
 * with the shared MessageDataManager and starts a fetch. The listener is removed in onStop and
 * re-added in onRestart, so results are delivered only while the screen is started.
 * Pull-to-refresh, a new intent and the delete-all dialog each trigger another fetch through the
 * same manager. The adapter reads the activity's messages field directly, so the rows show
 * whatever that field holds when the adapter is notified.
 */
package cn.dradaria.neoshare.message;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.ConfirmDialog;
import cn.dradaria.neoshare.utils.TimeUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SystemMessageActivity extends AbstractActivity implements
        AdapterView.OnItemClickListener {

    LoadingView loadingView;
    PullToRefreshListView listView;

    protected ImageLoader imageLoader = ImageLoader
            .getInstance();

    /**
     * The adapter reads this field, not the list passed to its constructor, and treats null as an
     * empty list.
     */
    ArrayList<SystemMessageItem> messages;
    BaseAdapter adapter;
    /**
     * Built as a field initializer with a reference to this activity, so it already exists when
     * onCreate registers it.
     */
    MessageDataManager.MessageFetchListener fetchListener = new SystemMessageListener(
            this);
    private MessageDataManager messageFetcher;

    Handler mHandler = new SystemMessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.system_msg_layout);
        // Both unread markers are cleared as soon as the screen opens, before any message is
        // fetched.
        MessageManager.INSTANCE.setHasNewSystemMsg(false);
        MessageManager.INSTANCE.clearUnreadPushCount();
        messageFetcher = MessageDataManager.getInstance();
        // Registering before fetch puts the listener in place before any result is reported.
        messageFetcher.addListener(fetchListener);

        messageFetcher.fetch(getApplicationContext());
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        messageFetcher.fetch(getApplicationContext());
        // Ends the pull-to-refresh indicator right after the fetch request is issued, without
        // waiting for the listener.
        listView.onRefreshComplete();
    }

    @Override
    protected void onDeleteClick() {
        // The delete confirmation appears only when there is at least one message.
        if (messages != null && messages.size() > 0) {
            showDeleteDialog();
        }
    }

    private void initView() {
        showBackView();
        setTitleText(getString(R.string.system_msg));
        showDeleteView();

        listView = (PullToRefreshListView) findViewById(R.id.system_msg_view);
        // Only a pull from the top triggers refreshListener; there is no pull-up loading.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(refreshListener);
        // messages may still be null here, in which case getCount returns 0.
        adapter = new MessageAdapter(this, messages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadingView = (LoadingView) findViewById(R.id.progressView);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Paired with removeListener in onStop; onCreate has already registered it for the first
        // start.
        messageFetcher.addListener(fetchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop, so no fetch result reaches this activity while it is
        // stopped.
        messageFetcher.removeListener(fetchListener);
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Positions count the list's header views, so the header count is subtracted. With one
        // header, a tap at position 1 maps to messages index 0. Negative or past-the-end values,
        // and a null list, are ignored.
        int location = position - listView.getHeaderViewsCount();
        if (location < 0 || messages == null || location > messages.size() - 1) {
            return;
        }
        SystemMessageItem item = messages.get(location);
        // Type 3 rows open the feed detail with only the feed id. Type 4 rows open the same screen
        // with action "show_review" plus the expert and description. Other types do nothing on
        // tap.
        if (3 == item.getType()) {
            // if is feed msg
            String feedId = item.getFeed().getId();
            Intent intent = new Intent(this, FeedDetailActivity.class);
            intent.putExtra("feed_id", feedId);
            Analytics.onEvent(5, Analytics.MESSAGE_EVENTS[0]);
            startActivity(intent);
        } else if (4 == item.getType()) {
            // if is expert msg
            Intent intent = new Intent(this, FeedDetailActivity.class);
            intent.setAction("show_review");
            intent.putExtra("feed_id", item.getFeed().getId());
            intent.putExtra("expert", item.getExpert());
            intent.putExtra("expert_preview", item.getDescription());
            startActivity(intent);
        }
    }

    private void showDeleteDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removing any existing "dialog" fragment and adding to the back stack keeps a single
        // confirm dialog and lets Back dismiss it.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ConfirmDialog dialog = ConfirmDialog.newInstance(
                getString(R.string.delete_msg_remind_system),
                getString(R.string.delete_msg),
                getString(R.string.cancel),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // After everything is deleted, a fetch reloads the list so the adapter
                        // reflects the new state.
                        messageFetcher.deleteAll(SystemMessageActivity.this);
                        messageFetcher
                                .fetch(SystemMessageActivity.this);
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });

        dialog.show(ft, "dialog");
    }

    class MessageAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater mInflater;

        public MessageAdapter(Context context,
                ArrayList<SystemMessageItem> messages) {
            // Only the context and inflater are kept; rows come from the enclosing activity's
            // messages field.
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return messages != null ? messages.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder holder = null;
            // Child views are inflated and cached in a ViewHolder only when no recycled row is
            // passed in; a recycled row reuses its tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.system_msg_list_item, null);
                holder = new ViewHolder();
                holder.photoView = (ImageView) view
                        .findViewById(R.id.news_photo);
                holder.contentView = (TextView) view
                        .findViewById(R.id.news_content);
                holder.uriView = (TextView) view
                        .findViewById(R.id.news_uri_content);
                holder.timeView = (TextView) view.findViewById(R.id.news_time);
                holder.associatedPhoto = (ImageView) view
                        .findViewById(R.id.associated_photo);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            SystemMessageItem msg = messages.get(index);

            // clean
            holder.photoView.setImageBitmap(null);
            // Clearing both images first keeps a recycled row from showing the previous message's
            // pictures while the loader fetches new ones.
            holder.associatedPhoto.setImageBitmap(null);

            // load data
            bindView(holder, msg);

            return view;
        }

        private void bindView(ViewHolder holder, SystemMessageItem msg) {
            // bind photo

            ImageView photoView = holder.photoView;
            // 如果是专家回复消息则加载专家头像
            if (msg.getType() == 4) {
                Logger.info("NewMessageParser", msg.getExpert().getImageUrl());
                // Expert rows load the expert's image with the default options; every other type
                // shows the app launcher icon.
                imageLoader.displayImage(msg.getExpert()
                        .getImageUrl(), holder.photoView,
                        AppUtils.getDefaultImageOptions(mContext), null);

            } else {
                photoView.setImageResource(R.drawable.ic_launcher);
            }

            // bind content
            TextView contentView = holder.contentView;
            String content = msg.getDescription();
            // Expert rows show a fixed string resource instead of the message description.
            if (msg.getType() == 4) {
                contentView
                        .setText(SystemMessageActivity.this
                                .getString(R.string.expert_review_content_1));
            } else {
                contentView.setText(content);
            }

            // bind uri
            if (msg.getUri() != null) {
                // The uri is copied to a final local so the click listener can capture it and open
                // it in WebviewActivity.
                final String uri = msg.getUri();
                TextView uriView = holder.uriView;
                uriView.setVisibility(View.VISIBLE);
                uriView.setText(uri);
                // Text is set twice: first the raw uri, then the result of AppUtils.formatLinks
                // applied to the view that now holds it.
                uriView.setText(AppUtils.formatLinks(uriView));
                uriView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(SystemMessageActivity.this,
                                WebviewActivity.class);
                        intent.putExtra("url", uri);
                        startActivity(intent);
                    }

                });
            } else {
                // Hiding the view and dropping the listener matters for recycled rows that earlier
                // showed a link.
                holder.uriView.setVisibility(View.GONE);
                holder.uriView.setOnClickListener(null);
            }

            // bind time
            TextView timeView = holder.timeView;
            // The time view is written only when the message has a time.
            if (msg.getTime() != null) {
                timeView.setText(TimeUtils.formatTime(msg.getTime(), mContext));
            }

            // bind photoUrl
            if (msg.getType() == 3
                    || msg.getType() == 4) {
                ImageView image = holder.associatedPhoto;
                // The image is made visible only when a photo url exists; displayImage is called
                // either way.
                if (msg.getFeed().getPhotoUrl() != null) {
                    image.setVisibility(View.VISIBLE);
                }
                imageLoader.displayImage(msg.getFeed()
                        .getPhotoUrl(), image, AppUtils.getDefaultImageOptions(mContext),
                        null);
            }
        }

        class ViewHolder {
            ImageView photoView;
            TextView contentView;
            TextView uriView;
            TextView timeView;
            ImageView associatedPhoto;
        }
    }

    /**
     * Same fetch-then-complete sequence as onNewIntent.
     */
    protected void refresh() {
        messageFetcher.fetch(getApplicationContext());
        listView.onRefreshComplete();
    }

    /**
     * Placed after the methods, but as a field initializer it is assigned before onCreate, so
     * initView can hand it to the list.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullRefreshListener(
            this);

    protected void onRefreshFinished() {

    }

}
