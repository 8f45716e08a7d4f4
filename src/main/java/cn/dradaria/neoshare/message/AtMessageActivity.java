/*
 * Shows the "at me" messages in a paged pull-to-refresh list, fed by the shared MessageDispatcher.
 * onCreate registers loadListener and calls reload, which clears MessageManager and asks for page
 * 0. onLoadMore asks for the next page of 18. Each answer reaches loadListener: type 7 carries a
 * page of MessageItem to replace or append, and type 1 ends the refresh and reports a null result.
 * MessageAdapter draws each item as avatar, text, time and a linked feed or album image. Taps open
 * the profile, feed or album screen. The listener is removed in onDestroy.
 */
package cn.dradaria.neoshare.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.TimeFormatter;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AtMessageActivity extends AbstractActivity implements OnClickListener {
    /**
     * Type codes compared with MessageItem.getType(): "0" and "1" are both handled as feeds and
     * "2" as albums. Any other type gets no linked image URL and no click target.
     */
    private final String typeFeed = "0";
    private final String typeFeedAlt = "1";
    private final String typeAlbum = "2";
    private LayoutInflater inflater;
    private PullToRefreshListView listView;
    private List<MessageItem> messages;
    private MessageAdapter adapter;
    private MessageDispatcher loader;
    private LoadingView loadingView;
    /**
     * Tells loadListener whether a type-7 page should replace the shown list (reload) or be added
     * to its end (loadmore).
     */
    private LoadMode loadMode = LoadMode.reload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = getLayoutInflater();
        loader = MessageDispatcher.getInstance();
        // Paired with removeListener in onDestroy so the dispatcher stops calling into this
        // activity once it is gone.
        loader.addListener(loadListener);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("from_notification", false)) {
            Statistics.instance.recordNotificationClick();
        }
        setContentView(R.layout.comment_msg_layout);
        showBackView();
        setTitleText(getString(R.string.at_me));
        loadingView = (LoadingView) findViewById(R.id.progressView);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.show();
        listView = (PullToRefreshListView) findViewById(R.id.news_view);
        // Pulling stays off until the first answer arrives, which then sets PULL_FROM_START or
        // BOTH.
        listView.setMode(Mode.DISABLED);
        listView.setOnRefreshListener(refreshListener);
        messages = new ArrayList<MessageItem>();
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        loadMode = LoadMode.reload;
        reload();
    }

    /**
     * Only the MessageManager state is cleared here; the shown messages stay until a non-empty
     * page comes back in loadListener.
     */
    private void reload() {
        loadMode = LoadMode.reload;
        MessageManager.INSTANCE.clearAll();
        int page = 0;
        loadPage(page);
    }

    private void loadPage(int page) {
        loader.requestPage(page);
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            reload();
        }

        @Override
        public void onLoadMore() {
            // Set before the request so the type-7 handler appends the page instead of replacing
            // the list.
            loadMode = LoadMode.loadmore;
            // Load-more requests the page after those already held, at 18 items per page. For 36
            // messages this asks for page 2.
            int page = messages.size() / 18;
            loadPage(page);
        }
    };

    final class MessageAdapter extends BaseAdapter {

        protected ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();

        @Override
        public final Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public final int getCount() {
            return (messages != null && messages.size() > 0) ? messages.size() : 0;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.new_news_list_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.news_photo);
                holder.content = (CustomTextView) convertView.findViewById(R.id.news_content);
                holder.time = (TextView) convertView.findViewById(R.id.news_time);
                holder.associatedPhoto = (GridItemView) convertView.findViewById(R.id.associated_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final MessageItem item = messages.get(position);
            // Views are recycled, so the previous row's avatar and linked image are cleared before
            // the new ones load.
            holder.photo.setImageBitmap(null);
            holder.associatedPhoto.clear();
            final CircleView avatar = (CircleView) holder.photo;
            avatar.setLevel(item.user.getLevel());
            // The user id stored in the tag is what onClick reads back as a String for the
            // news_photo view.
            avatar.setTag(item.user.getId());
            XApplication.getContext();
            imageLoader.displayImage(item.user.getAvatarUrl(), avatar, CommonUtils.getAvatarOptions(), null);
            avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userId = item.user.getId();
                    Intent intent = new Intent();
                    intent.putExtra("profile_identity_type", 0);
                    intent.putExtra("profile_identity_value", userId);
                    intent.setClass(AtMessageActivity.this, ProfileInfoFragmentActivity.class);
                    startActivity(intent);
                }
            });
            holder.content.setTag(position);
            String content = item.getContent();
            holder.content.setNicknameAndContent(item.user.getNickname(), content);
            String time = item.getTime().trim();
            // 10 digits means the timestamp is in seconds
            if (time.length() == 10) {
                long longTime = Long.valueOf(item.getTime()).longValue();
                longTime = longTime * 1000L;
                time = TimeFormatter.formatTime(longTime, getContext());
            } else {
                long longTime = Long.valueOf(item.getTime()).longValue();
                time = TimeFormatter.formatTime(longTime, getContext());
            }
            holder.time.setText(time);

            ImageView associated = holder.associatedPhoto.getImageView();
            associated.setTag(position);
            final String type = item.getType();
            // Stays empty for types other than feed or album, so displayImage gets an empty URL
            // for those rows.
            String imageUrl = "";
            if (typeFeed.equals(type) || typeFeedAlt.equals(type)) {
                final Feed feed = item.feed;
                imageUrl = feed.getImageUrl();
                // Feeds whose media type is 2 get the GIF badge on their thumbnail.
                if (2 == feed.getMediaType()) {
                    holder.associatedPhoto.showGifIcon();
                }
            } else if (typeAlbum.equals(type)) {
                imageUrl = item.album.getCoverUrl();
            }

            XApplication.getContext();
            imageLoader.displayImage(imageUrl, associated, CommonUtils.getPhotoOptions(), null);
            // Same targets as itemClickListener, so tapping the thumbnail behaves like tapping the
            // row.
            associated.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (typeFeedAlt.equals(type) || typeFeed.equals(type)) {
                        Intent intent = new Intent();
                        intent.setClass(AtMessageActivity.this, FeedDetailActivity.class);
                        intent.putExtra("feed_id", item.feed.getId());
                        intent.setAction("at_me");
                        startActivity(intent);
                    } else if (typeAlbum.equals(type)) {
                        Intent intent = new Intent();
                        intent.setClass(AtMessageActivity.this, AlbumDetailActivity.class);
                        intent.putExtra("neo_album_id", item.album.getId());
                        intent.setAction("at_me");
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }

        private final class ViewHolder {
            ImageView photo;
            CustomTextView content;
            TextView time;
            GridItemView associatedPhoto;
        }
    }

    private MessageDispatcher.MessageListener loadListener = new MessageDispatcher.MessageListener() {
        @Override
        public void onMessage(int type, Object data) {
            // Both handled cases first clear the stored unread at-message state through
            // initMessageManager.
            switch (type) {
                case 1:
                    initMessageManager();
                    listView.onRefreshComplete();
                    // With nothing shown yet, the whole screen switches to the error view;
                    // otherwise the list is kept and only a toast appears.
                    if (data == null) {
                        if (messages == null || messages.size() == 0) {
                            loadingView.showError();
                        } else {
                            ToastUtil.showToast(R.string.detail_network_error);
                        }
                    }
                    // Fewer than 18 held means there is no further page, so only pull-down refresh
                    // stays on.
                    if (messages.size() < 18) {
                        listView.setMode(Mode.PULL_FROM_START);
                    } else {
                        if (loadMode == LoadMode.loadmore) {
                            listView.finishLoadMore();
                        }
                    }
                    break;
                case 7:
                    initMessageManager();
                    // For type 7, data must be null or a List of MessageItem; anything else fails
                    // this cast.
                    List<MessageItem> list = (List<MessageItem>) data;
                    if (list != null) {
                        if (loadMode == LoadMode.reload) {
                            // An empty reload page leaves the old list in place instead of
                            // blanking it.
                            if (list.size() > 0) {
                                messages.clear();
                            }
                        }
                        for (MessageItem item : list) {
                            messages.add(item);
                        }
                        // A page shorter than 18 is the last one. For example, a load-more answer
                        // of 5 turns load-more off and marks no more data, while a full page of 18
                        // turns on both directions.
                        if (list.size() < 18) {
                            listView.setMode(Mode.PULL_FROM_START);
                            listView.setNoMoreData();
                        } else {
                            listView.setMode(Mode.BOTH);
                        }
                    } else {
                        if (messages.size() < 18) {
                            listView.setMode(Mode.PULL_FROM_START);
                        } else {
                            if (loadMode == LoadMode.loadmore) {
                                listView.finishLoadMore();
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    // The loading view becomes the "no news" empty state when nothing is held, and
                    // is hidden otherwise.
                    if (messages.size() == 0) {
                        loadingView.showEmpty(R.string.no_news);
                    } else {
                        loadingView.hide();
                    }
                    // The first message's id is saved as the latest seen at-message under
                    // "key_lastest_at_message_id".
                    if (messages != null && messages.size() > 0) {
                        AppLog.info("qtr", "lastest at messageId->" + messages.get(0).getMessageId());
                        MessageManager messageManager = MessageManager.INSTANCE;
                        messageManager.saveString("key_lastest_at_message_id", messages.get(0).getMessageId());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private enum LoadMode {
        reload, loadmore
    }

    @Override
    public void onDestroy() {
        loader.removeListener(loadListener);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clears the "key_at_message_count" counter and type 123 in MessageManager; it runs on every
     * type-1 and type-7 answer.
     */
    private void initMessageManager() {
        MessageManager messageManager = MessageManager.INSTANCE;
        messageManager.clearCount("key_at_message_count");
        MessageManager.INSTANCE.clearType(123);
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Row positions include the list's header rows. For example, pos 1 with one header is
            // message 0. Taps on headers or beyond the last message are ignored.
            int position = pos - listView.getHeaderViewsCount();
            if (position < 0 || messages == null || position > messages.size() - 1) {
                return;
            }
            MessageItem item = messages.get(position);
            String type = item.getType();
            if (typeFeedAlt.equals(type) || typeFeed.equals(type)) {
                Intent intent = new Intent();
                intent.setClass(AtMessageActivity.this, FeedDetailActivity.class);
                intent.putExtra("feed_id", item.feed.getId());
                intent.setAction("at_me");
                startActivity(intent);
            } else if (typeAlbum.equals(type)) {
                Intent intent = new Intent();
                intent.setClass(AtMessageActivity.this, AlbumDetailActivity.class);
                intent.putExtra("neo_album_id", item.album.getId());
                intent.setAction("at_me");
                startActivity(intent);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Handles avatar clicks by reading the user id String that getView stored in the view's
        // tag.
        switch (v.getId()) {
            case R.id.news_photo:
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", (String) v.getTag());
                intent.setClass(this, ProfileInfoFragmentActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

}
