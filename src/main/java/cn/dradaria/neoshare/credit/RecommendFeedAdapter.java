/*
 * Binds a list of Feed objects as cards below a single spacer header and updates them in place
 * when follow, favor or comment state changes. Each such change rebinds the card at its data index
 * plus the header count and records a ClickTrace in the public clickInfos list, which carries the
 * time since the last search when one is pending. A card click records a "detail" trace and opens
 * FeedDetailActivity with the ids of every loaded feed and a sinceId cursor picked by the "type"
 * value of the extras bundle. The feeds list comes from BaseRecyclerAdapter, and most methods here
 * return early when it is null.
 */
package cn.dradaria.neoshare.credit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.XLog;
import cn.dradaria.neoshare.circle.CircleTopicItem;
import cn.dradaria.neoshare.discovery.search.ClickTrace;
import cn.dradaria.neoshare.discovery.search.SearchBaseFragment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecommendFeedAdapter extends BaseRecyclerAdapter<Feed> {
    private static final String TAG = RecommendFeedAdapter.class.getSimpleName();
    /**
     * Grows by one entry per recorded interaction and is never cleared here; it is public so other
     * code can read the traces.
     */
    public ArrayList<ClickTrace> clickInfos = new ArrayList<ClickTrace>();
    /**
     * Null when built with the one-argument constructor; when set, it is passed to each card and
     * its circle id and role are added to the detail intent.
     */
    private CircleTopicItem circleItem = null;
    /**
     * The same Bundle instance is reused and changed in place on every card click, which writes
     * feedIds and sinceId into it.
     */
    private Bundle extras;
    public final void setExtras(Bundle b) {
        extras = b;
    }

    public RecommendFeedAdapter(Context context) {
        this(context, null);
    }

    public RecommendFeedAdapter(Context context, CircleTopicItem topic) {
        super(context);
        // One header row, so the data index i sits at adapter position i + 1.
        setHeaderCount(1);
        setupAdapter();
        circleItem = topic;
    }
    /**
     * Updates every loaded feed by the given user, not just the first: relation becomes "1" when
     * followed and "0" otherwise. For example, if the user's feeds sit at data indexes 2 and 5,
     * positions 3 and 6 are rebound and two "follow" traces are added.
     */
    public final void updateFollowState(String userId, boolean followed){
        if (feeds == null || userId == null) {
            return;
        }
        XLog.debug(TAG, "updateUserFollow");
        for (int i = 0; i < feeds.size(); i++) {
            Feed f = feeds.get(i);
            if (!userId.equals(f.getUser().getUserId()))
                continue;
            XLog.debug(TAG, "match userId: " + userId);
            if (followed) {
                f.getUser().setRelation("1");
            } else {
                f.getUser().setRelation("0");
            }

            XLog.debug(TAG, "item changed " + i);
            // Adds the header count to turn the data index into an adapter position, like toggleFavor.
            notifyItemChanged(i + getHeaderCount(), i);
            recordClick(System.currentTimeMillis(), i, f.getId(), "follow");
            AppLog.debug(TAG, "create following clickInfo");
            AppLog.debug(TAG, "clickArray: " + clickInfos.toString());
        }
    }

    /**
     * Removes every feed with the given id, using the iterator's remove so the ongoing iteration
     * stays valid, and refreshes the whole list after each removal.
     */
    public final void removeFeed(String feedId) {
        for (Iterator<Feed> i = feeds.iterator(); i.hasNext(); ) {
            Feed f = i.next();
            if (f.getId().equals(feedId)) {
                i.remove();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up the stored copy by id, parses the feed's description as a JSON user list of likers,
     * and checks whether the logged-in user is in it. If the feed is pinned and the user is
     * absent, the user is put first and the like count rises (4 becomes 5); if it is not pinned
     * and the user is present, the user is removed and the count falls. Any other case leaves the
     * count unchanged, but the item is still replaced, rebound and traced.
     */
    public final void toggleFavor(final Feed feed) {
        if (feeds == null) {
            return;
        }
        int type = -1;
        // The loop does not stop at a match, so the last feed with that id is the one used.
        for (int j = 0; j < feeds.size(); j++) {
            if (feeds.get(j).getId().equals(feed.getId())) {
                type = j;
            }
        }
        int index = type;
        if (index == -1) {
            return;
        }
        User user = new User();
        user.setUserId(LoginHelper.getUserId(XApplication.getContext()));
        user.setAvatarUrl(LoginHelper.getAvatarUrl(XApplication.getContext()));
        user.setAvatar(LoginHelper.getAvatar(XApplication.getContext()));
        boolean me = false;
        List<User> favors = User.parseUserList(feed.getDescription());
        XLog.debug(TAG, "favors count:" + favors.size());
        for (User u : favors) {
            if (u.getUserId().equals(user.getUserId())) {
                me = true;
            }
        }
        if (feed.isPinned()) {
            if (!me) {
                favors.add(0, user);
                feed.setDescription(User.toJsonList(favors));
                feed.setLikeCount(feed.getLikeCount() + 1);
            }
        } else {
            if (me) {
                favors.remove(user);
                feed.setDescription(User.toJsonList(favors));
                feed.setLikeCount(feed.getLikeCount() - 1);
            }
        }
        // The passed object replaces the stored one, so later binds read its updated description
        // and like count.
        feeds.set(index, feed);
        XLog.debug(TAG, "item changed " + index);
        notifyItemChanged(index + getHeaderCount(), index);
        recordClick(System.currentTimeMillis(), index, feed.getId(), "toggleFavor");
        AppLog.debug(TAG, "create toggleFavor clickInfo");
        AppLog.debug(TAG, "clickArray: " + clickInfos.toString());
    }

    public final int getLastFeedId() {
        // Parses the last feed's id as an integer; it returns -1 only when the list is null.
        return feeds == null ? -1 : Integer.valueOf(feeds.get(feeds.size() - 1).getId());
    }

    public final int getLastCursor() {
        // PrettyFeedFragment uses this value, the last feed's status, as the cursor for the next
        // page.
        return feeds == null ? -1 : feeds.get(feeds.size() - 1).getStatus();
    }

    public final void setCommentCount(String feedId, int count) {
        int pos = indexOfFeed(feedId);
        if (pos == -1) {
            return;
        }
        feeds.get(pos).setCommentCount(count);
        // Unlike the follow and favor updates, this rebinds the whole list instead of a single
        // item.
        notifyDataSetChanged();
        recordClick(System.currentTimeMillis(), pos, feedId, "comment");
        AppLog.debug(TAG, "create comment clickInfo");
        AppLog.debug(TAG, "clickArray: " + clickInfos.toString());
    }

    /**
     * Returns the first matching data index, or -1 when the list is null, the id is null or empty,
     * or nothing matches.
     */
    private int indexOfFeed(String feedId) {
        if (feeds == null || TextUtils.isEmpty(feedId)) {
            return -1;
        }
        for (int pos = 0; pos < feeds.size(); pos++) {
            if (feedId.equals(feeds.get(pos).getId())) {
                return pos;
            }
        }

        return -1;
    }

    public final void trackStore(Feed feed) {
        // The index is -1 when the feed is not loaded, and the trace is still recorded with that
        // value.
        int index = indexOfFeed(feed.getId());
        AppLog.debug(TAG, "index: " + index);
        recordClick(System.currentTimeMillis(), index, feed.getId(), "store");
        AppLog.debug(TAG, "create store clickInfo");
        AppLog.debug(TAG, "clickArray: " + clickInfos.toString());
    }

    /**
     * Only the first trace after a search gets an elapsed time, because the shared static search
     * time is reset to 0 once it is used. For example, a search at 1000 ms and a click at 4500 ms
     * give an elapsed time of 3500.
     */
    private void recordClick(long time, int position, String feedId, String action) {
        ClickTrace clickInfo = new ClickTrace(time, position, feedId, action);
        if (SearchBaseFragment.lastSearchTime != 0) {
            clickInfo.setElapsedTime(time - SearchBaseFragment.lastSearchTime);
            SearchBaseFragment.lastSearchTime = 0;
        }
        clickInfos.add(clickInfo);
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        // The header is an empty Space 15 dp tall and 0 wide, which only adds a top gap above the
        // first card.
        Space space = new Space(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, CommonUtils.dpToPx(context, 15.0F));
        space.setLayoutParams(params);
        return new RecyclerView.ViewHolder(space) {
        };
    }

    @Override
    public final RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The card layout is inflated with the application context, while the holder itself gets
        // the adapter's context.
        return new FeedCardViewHolder(context, LayoutInflater.from(XApplication.getContext()).inflate(
                R.layout.card_feedlist_item, parent, false));
    }

    @Override
    public final void bindViewHolderWithPayloads(RecyclerView.ViewHolder holder, int offset, int i, List<Object> payloads) {
        super.bindViewHolderWithPayloads(holder, offset, i, payloads);
        // A payload means a partial update from notifyItemChanged, so only the feed data is
        // rebound; with no payload it falls back to the full onBindViewHolder path.
        if (!payloads.isEmpty()) {
            XLog.debug(TAG, "payload: " + payloads.get(0));
            bindFeed(holder, i);
        } else {
            XLog.debug(TAG, "payload empty");
            onBindViewHolder(holder, i);
        }
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int offset, int i) {
        super.bindViewHolder(holder, offset, i);
        bindFeed(holder, i);
    }

    private void bindFeed(RecyclerView.ViewHolder holder, final int position) {
        FeedCardViewHolder feedHolder = (FeedCardViewHolder) holder;
        Feed feed = (Feed) feeds.get(position);
        // The topic is set before bindFeed, so the card can use it while binding.
        feedHolder.setTopicItem(circleItem);
        feedHolder.bindFeed(feed);
        feedHolder.setOnFeedClickListener(new FeedCardViewHolder.OnFeedClickListener() {

            @Override
            public final void onFeedClick(Feed clickedFeed) {
                String feedId = clickedFeed.getId();
                // position is the data index captured when the card was bound, not the adapter
                // position.
                recordClick(System.currentTimeMillis(), position, feedId, "detail");
                AppLog.debug(TAG, "create detail clickInfo");
                AppLog.debug(TAG, "clickArray: " + clickInfos.toString());

                Intent intent = new Intent();
                // The new-task flag lets startActivity run even when the adapter's context is not
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, FeedDetailActivity.class);
                intent.putExtra("feed_id", "" + feedId);
                Bundle b = null;
                // Without extras or a loaded list, the "swipe" extra is null and no "type" extra
                // is added.
                if (extras != null && feeds != null) {
                    b = extras;
                    List<String> ids = new ArrayList<String>();
                    int key = b.getInt("type");
                    for (int i = 0; i < feeds.size(); i++) {
                        ids.add(String.valueOf(feeds.get(i).getId()));
                    }
                    // Written into the shared extras bundle, so each click overwrites the previous
                    // click's id list.
                    b.putStringArrayList("feedIds", (ArrayList<String>) ids);
                    Feed feedLast = feeds.get(feeds.size() - 1);

                    // the detail page continues the list from the last loaded feed
                    int sinceId = 0;
                    // If the last feed has id "305" and status 88, type 12 sends 305, types 13 and
                    // 14 send 88, and any other type sends 0.
                    switch (key) {
                        case 12:
                            sinceId = Integer.parseInt(feedLast.getId());
                            break;
                        case 13:
                        case 14:
                            sinceId = feedLast.getStatus();
                            break;
                        default:
                            break;
                    }
                    b.putInt("sinceId", sinceId);
                }
                intent.putExtra("swipe", b);
                if (b != null) {
                    intent.putExtra("type", b.getInt("type", 0));
                }
                // The data index, not the adapter position, so the header is not counted.
                intent.putExtra("feed_detail_swap_index", position);
                if (circleItem != null) {
                    intent.putExtra("circle_id", circleItem.getCircleId());
                    intent.putExtra("circle_role", circleItem.getUser().getRole());
                }
                context.startActivity(intent);
            }
        });
    }

}
