/*
 * Shows a pull-to-refresh list of comment messages on feeds (type "0") and albums (type "1"), and
 * opens the matching detail screen when a row or its thumbnail is tapped. onCreate registers
 * messageListener with MessageDispatcher and calls refresh(). refresh() and the load-more callback
 * ask the dispatcher for messages, and the results come back later through messageListener, which
 * merges them into the comments list shared with CommentAdapter. loadMode records whether the
 * pending request was a reload or a page fetch, so the listener knows whether to replace the list
 * and jump to the top. A page of fewer than 18 items is treated as the end of paging.
 */
package cn.dradaria.neoshare.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.utils.AppLog;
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

public class CommentMessageActivity extends AbstractActivity {

    private LoadingView loadingView;
    /**
     * Backing list, shared by reference with CommentAdapter. Only messageListener changes it; the
     * adapter, the item click handler and the timestamp and id helpers read it.
     */
    private List<MessageItem> comments;
    private PullToRefreshListView listView;
    private CommentAdapter adapter;

    /**
     * Kind of request in flight. It is set before each request and read when the response reaches
     * messageListener.
     */
    private static enum LoadMode {
        reload, loadmore
    }

    private LoadMode loadMode = LoadMode.reload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        comments = new ArrayList<MessageItem>();
        setContentView(R.layout.comment_msg_layout);
        showBackView();
        setTitleText(getString(R.string.comment));
        loadingView = (LoadingView) findViewById(R.id.progressView);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.showLoading();
        listView = (PullToRefreshListView) findViewById(R.id.news_view);
        // Pulling stays disabled until the first response arrives, when messageListener switches
        // the mode to BOTH or PULL_FROM_START.
        listView.setMode(Mode.DISABLED);
        listView.setOnRefreshListener(refreshListener);

        adapter = new CommentAdapter(this, comments);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        loadMode = LoadMode.reload;
        // Registered before refresh() so messageListener is in place for the reply to the first
        // request; onDestroy unregisters it.
        MessageDispatcher.getInstance().registerListener(messageListener);
        refresh();

        // A missing extra counts as false, so only launches that set from_notification to true are
        // reported.
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Statistics.tracker.reportCommentNotificationOpened();
        }
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }

        @Override
        public void onLoadMore() {
            AppLog.d("CommentMessageActivity", "loadMore");
            loadMode = LoadMode.loadmore;
            // Passes the time of the last feed comment and the last album comment held as paging
            // cursors. Either is null when the list has no item of that type.
            loadMessages(getLatestTimestamp("0"), getLatestTimestamp("1"));
        }
    };

    /**
     * Reload path: asks MessageManager to pull messages, then requests comments with both cursors
     * null.
     */
    private void refresh() {
        AppLog.d("CommentMessageActivity", "refresh");
        loadMode = LoadMode.reload;
        MessageManager.INSTANCE.pullMessages();
        loadMessages(null, null);
    }

    /**
     * Receives dispatcher results on code 1 or 2 and updates the list, pull mode, loading view and
     * stored ids; other codes are ignored.
     */
    MessageDispatcher.MessageListener messageListener = new MessageDispatcher.MessageListener() {

        @Override
        public void onMessage(int msg, Object obj) {
            switch (msg) {
                // Code 1: a null obj is handled as a network failure. It shows the full error view
                // when no comments are held and a toast otherwise.
                case 1:
                    // Comment messages are being viewed, so reset the unread count and its notification
                    MessageManager.INSTANCE.clearCount("key_comment_message_count");
                    MessageManager.INSTANCE.cancelNotification(125);
                    listView.onRefreshComplete();
                    listView.setMode(Mode.BOTH);
                    if (listView.isRefreshing()) {
                        ToastUtil.show(R.string.detail_network_error);
                    }
                    if (obj == null) {
                        if (CommentMessageActivity.this.comments == null || CommentMessageActivity.this.comments.size() == 0) {
                            loadingView.showNetworkError();
                        } else {
                            ToastUtil.show(R.string.detail_network_error);
                        }
                    }
                    // With fewer than 18 comments held, load-more is turned off. Otherwise any
                    // pending load-more is closed.
                    if (CommentMessageActivity.this.comments.size() < 18) {
                        listView.setMode(Mode.PULL_FROM_START);
                    } else {
                        if (loadMode == LoadMode.loadmore) {
                            listView.finishLoadMore();
                        }
                    }
                    break;
                case 2:
                    MessageManager.INSTANCE.clearCount("key_comment_message_count");
                    MessageManager.INSTANCE.cancelNotification(125);
                    listView.onRefreshComplete();
                    listView.setMode(Mode.BOTH);
                    // Code 2 carries the fetched page as a List<MessageItem>, or null.
                    List<MessageItem> tmplist = (List<MessageItem>) obj;
                    if (tmplist != null) {
                        // A reload replaces the list only when the new page has items, so an empty
                        // reply leaves the shown comments in place.
                        if (loadMode == LoadMode.reload && tmplist.size() > 0) {
                            comments.clear();
                        }
                        for (MessageItem comment : tmplist) {
                            // Items with an empty id are dropped. contains() skips items already
                            // present by MessageItem's equality, so overlapping pages do not add
                            // repeats.
                            if (!TextUtils.isEmpty(comment.getId()) && !comments.contains(comment)) {
                                comments.add(comment);
                            }
                        }
                        // A short page means the end. For example, 12 items sets PULL_FROM_START
                        // and marks no more data, while exactly 18 keeps BOTH so another page can
                        // be requested.
                        if (tmplist.size() < 18) {
                            listView.setMode(Mode.PULL_FROM_START);
                            listView.setNoMoreData();
                        } else {
                            listView.setMode(Mode.BOTH);
                        }
                    } else {
                        if (CommentMessageActivity.this.comments.size() < 18) {
                            listView.setMode(Mode.PULL_FROM_START);
                        } else {
                            if (loadMode == LoadMode.loadmore) {
                                listView.finishLoadMore();
                            }
                        }
                    }
                    if (loadMode == LoadMode.reload) {
                        // Toggling the stack mode brings the list back to the top
                        if (!listView.isStackFromBottom()) {
                            // Setting true first makes the following false a real change even when
                            // the stack was already from the top.
                            listView.setStackFromBottom(true);
                        }
                        listView.setStackFromBottom(false);
                    }
                    adapter.notifyDataSetChanged();
                    // The empty view appears only when nothing is held after merging, which
                    // includes a null or empty first page.
                    if (comments.size() == 0) {
                        loadingView.showEmpty(R.string.no_news);
                    } else {
                        loadingView.hide();
                    }
                    if (comments != null && comments.size() > 0) {
                        // Saves the id of the first feed comment and the first album comment in
                        // the list under separate keys. Either can be null when no item of that
                        // type is present.
                        String lastCommentId = getLatestCommentId("0");
                        String lastAlbumCommentId = getLatestCommentId("1");
                        AppLog.d("CommentMessageActivity", "lastCommentId: " + lastCommentId + " lastAlbumCommentId: " + lastAlbumCommentId);
                        MessageManager.saveString("key_lastest_comment_message_id", lastCommentId);
                        MessageManager.saveString("key_lastest_album_comment_message_id", lastAlbumCommentId);
                    }
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Scans from the end of comments and returns the time of the last item whose type equals the
     * argument. It returns null when the list is empty or holds no such item, and its result is
     * the load-more cursor.
     */
    private String getLatestTimestamp(String type) {
        if (!comments.isEmpty()) {
            for (int i = comments.size() - 1; i >= 0; i--) {
                MessageItem item = comments.get(i);
                if (item.getType().equals(type)) {
                    return item.getTime();
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Like getLatestTimestamp but scans from the front: returns the id of the first item of the
     * given type, or null.
     */
    private String getLatestCommentId(String type) {
        if (!comments.isEmpty()) {
            for (int i = 0; i < comments.size(); i++) {
                MessageItem item = comments.get(i);
                if (item.getType().equals(type)) {
                    return item.getId();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Touches no activity state, so it can be static. The response arrives later through
     * messageListener, not as a return value.
     */
    private static void loadMessages(String commentTimestamp, String albumTimestamp) {
        MessageDispatcher.getInstance().requestCommentMessages(commentTimestamp, albumTimestamp);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any refresh indicator still running before the listener is removed.
        listView.onRefreshComplete();
        MessageDispatcher.getInstance().unregisterListener(messageListener);
    }

    /**
     * Binds each MessageItem to a new_news_list_item row and reuses rows through ViewHolder. It
     * holds the same list object as the activity, so changes there show after
     * notifyDataSetChanged.
     */
    final class CommentAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<MessageItem> comments;
        protected ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();

        public CommentAdapter(Context context, List<MessageItem> list) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            comments = list;
        }

        @Override
        public int getCount() {
            // Returns 0 for a null list as well as an empty one.
            return (comments != null && comments.size() > 0) ? comments.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position.
            return position;
        }

        private final class ViewHolder {
            ImageView photo;
            CustomTextView content;
            TextView time;
            GridItemView associatedPhoto;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated only when no recycled view is given; otherwise the holder stored
            // in its tag is reused.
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
            final MessageItem item = comments.get(position);
            // A recycled row still shows the previous item's avatar and thumbnail state, so both
            // are cleared before the new images load.
            holder.photo.setImageBitmap(null);
            holder.associatedPhoto.reset();
            
            CircleView photo = (CircleView) holder.photo;
            photo.setUserType(item.user.getUserType());
            // The user id is kept in the view tag and read back on click, so a tap opens the
            // profile of the row's current user.
            photo.setTag(item.user.getUserId());

            imageLoader.displayImage(item.user.getAvatarUrl(), photo, CommonUtils.getAvatarDisplayOptions(), null);
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("profile_identity_type", 0);
                    intent.putExtra("profile_identity_value", (String) v.getTag());
                    intent.setClass(CommentMessageActivity.this, ProfileInfoFragmentActivity.class);
                    startActivity(intent);
                }
            });

            CustomTextView content = holder.content;
            content.setTag(position);
            String commentText = item.getContent();
            content.setContent(item.user.getNickname(), commentText);

            // A 10-digit timestamp is in seconds, otherwise in milliseconds
            if (item.getTime().trim().length() == 10) {
                // For example, "1500000000" is multiplied by 1000 to give milliseconds; a 13-digit
                // value is passed through unchanged.
                holder.time.setText(TimeFormatter.format(Long.valueOf(item.getTime()) * 1000, getContext()));
            } else {
                holder.time.setText(TimeFormatter.format(Long.valueOf(item.getTime()), getContext()));
            }

            ImageView associatedPhoto = holder.associatedPhoto.getImageView();
            associatedPhoto.setTag(position);
            final String type = item.getType();
            // Stays empty for any type other than "0" or "1". The video icon is added only for
            // feeds whose feed type is 2.
            String url = "";
            if ("0".equals(type)) {
                url = item.feed.getThumbnailUrl();
                if (2 == item.feed.getFeedType()) {
                    holder.associatedPhoto.showVideoIcon();
                }
            } else if ("1".equals(type)) {
                url = item.album.getCoverUrl();
            }
            imageLoader.displayImage(url, associatedPhoto, CommonUtils.getPhotoDisplayOptions(), null);
            // Tapping the thumbnail navigates the same way as tapping the row in
            // itemClickListener.
            associatedPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppLog.d("CommentMessageActivity", "type: " + type);
                    if ("0".equals(type)) {
                        Intent intent = new Intent();
                        intent.setClass(CommentMessageActivity.this, FeedDetailActivity.class);
                        intent.putExtra("feed_id", item.feed.getFeedId());
                        String userId = item.user.getUserId();
                        // The reply action and extras are added only when the commenter's id is
                        // non-empty and differs from the logged-in user's. The detail screen then
                        // receives the comment id and the nickname to reply to.
                        if (!TextUtils.isEmpty(userId) && !userId.equals(LoginHelper.getUserId(XApplication.getContext()))) {
                            intent.setAction("cn.dradaria.neoshare.addcomment");
                            intent.putExtra("replyId", item.getId());
                            intent.putExtra("replyusername", item.user.getNickname());
                        }
                        AppLog.d("CommentMessageActivity", "commentId: " + item.getId() + "feedId: " + item.feed.getFeedId() + "userId: " + userId);
                        startActivity(intent);
                    } else if ("1".equals(type)) {
                        Intent intent = new Intent();
                        intent.setClass(CommentMessageActivity.this, AlbumDetailActivity.class);
                        intent.putExtra("neo_album_id", item.album.getAlbumId());
                        String userId = item.user.getUserId();
                        if (!TextUtils.isEmpty(userId) && !userId.equals(LoginHelper.getUserId(XApplication.getContext()))) {
                            intent.setAction("cn.dradaria.neoshare.addcomment");
                            intent.putExtra("replyId", item.getId());
                            intent.putExtra("replyusername", item.user.getNickname());
                        }
                        AppLog.d("CommentMessageActivity", "commentId: " + item.getId() + "albumId: " + item.album.getAlbumId());
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header views take the first positions, so they are subtracted. The bounds check
            // ignores taps that fall outside the comments, such as on a header.
            int realPosition = position - listView.getHeaderViewsCount();
            if (realPosition >= 0 && comments != null && realPosition <= (comments.size() - 1)) {
                MessageItem item = comments.get(realPosition);
                final String type = item.getType();
                AppLog.d("CommentMessageActivity", "item click");
                AppLog.d("CommentMessageActivity", "type: " + type);
                if ("0".equals(type)) {
                    Intent intent = new Intent();
                    intent.setClass(CommentMessageActivity.this, FeedDetailActivity.class);
                    intent.putExtra("feed_id", item.feed.getFeedId());
                    String userId = item.user.getUserId();
                    if (!TextUtils.isEmpty(userId) && !userId.equals(LoginHelper.getUserId(XApplication.getContext()))) {
                        intent.setAction("cn.dradaria.neoshare.addcomment");
                        intent.putExtra("replyId", item.getId());
                        intent.putExtra("replyusername", item.user.getNickname());
                    }
                    AppLog.d("CommentMessageActivity", "commentId: " + item.getId() + "feedId: " + item.feed.getFeedId() + "userId: " + userId);
                    startActivity(intent);
                } else if ("1".equals(type)) {
                    Intent intent = new Intent();
                    intent.setClass(CommentMessageActivity.this, AlbumDetailActivity.class);
                    intent.putExtra("neo_album_id", item.album.getAlbumId());
                    String userId = item.user.getUserId();
                    // Same rule as for feeds: reply extras are added only for comments by another,
                    // identified user.
                    if (!TextUtils.isEmpty(userId) && !userId.equals(LoginHelper.getUserId(XApplication.getContext()))) {
                        intent.setAction("cn.dradaria.neoshare.addcomment");
                        intent.putExtra("replyId", item.getId());
                        intent.putExtra("replyusername", item.user.getNickname());
                    }
                    AppLog.d("CommentMessageActivity", "commentId: " + item.getId() + "albumId: " + item.album.getAlbumId());
                    startActivity(intent);
                }
            }
        }

    };
}
