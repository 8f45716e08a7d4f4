/*
 * Adapts a list of Feed items to feed cards in a RecyclerView, with an optional blank header row,
 * and keeps those cards in step with likes, follows, comments, store counts and removals made
 * elsewhere. Each update method finds the feed by id in the inherited items list, changes it in
 * place and notifies the view. When feedType is 17, each update also reports the interaction
 * through reportClick and EventTracker. Tapping a card opens FeedDetailActivity with the list
 * arguments plus the ids of all loaded feeds, so the detail screen can page through them.
 * markInteractionStart must run before an interaction for reportClick to send a non-zero stay
 * time.
 */
package cn.dradaria.neoshare.credit.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.widget.WaterFallItemView;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.request.CommentSender;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.search.view.SearchBaseFragment;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class RecommendFeedAdapter extends BaseRecyclerAdapter<Feed> {
    private static final String TAG = RecommendFeedAdapter.class.getSimpleName();

    /**
     * Arguments of the list's load request. Each full bind copies its "type" into feedType, and
     * buildRequestArguments adds paging keys to this same Bundle object.
     */
    protected Bundle listArguments;
    private Fragment fragment;
    private int feedType;
    /**
     * -1 means no highlight; any other value is passed to each card through setSourceType when it
     * is bound.
     */
    private int highlightPosition = -1;

    /**
     * Set by markInteractionStart and reset to 0 by reportClick, so one start time yields a stay
     * time only for the first reported click after it.
     */
    private long pendingStartTime;
    private CircleTopicItem circleTopic = null;

    /**
     * initAdapter runs before circleTopic is stored. With showHeader, one header row precedes the
     * data, so adapter positions are data indexes plus one.
     */
    public RecommendFeedAdapter(final Context context, CircleTopicItem circleTopic, boolean showHeader) {
        super(context);
        initAdapter();
        this.circleTopic = circleTopic;
        if (showHeader) {
            setHeaderCount(1);
        }
    }

    public void setListArguments(Bundle listArguments) {
        this.listArguments = listArguments;
    }

    /**
     * Fills listArguments with every loaded feed id under "feedIds" and a "sinceId", and returns
     * that same Bundle, or null when items or arguments are missing. For types 13, 14 and 21,
     * sinceId is the last feed's getType2 value; for other types it is 0. Type 17 also stores the
     * next page number: with 45 data items and a PAGE_SIZE of 20, pageIndex = 45 / 20 + 1 = 3.
     */
    private Bundle buildRequestArguments() {
        if (items == null || listArguments == null) {
            return null;
        }

        int sinceId = 0;
        List<String> feedIds = new ArrayList<>();
        int type = listArguments.getInt("type");

        for (int i = 0; i < items.size(); i++) {
            feedIds.add(String.valueOf(items.get(i).getId()));
        }
        // The cast holds because feedIds was created as an ArrayList.
        listArguments.putStringArrayList("feedIds", (ArrayList<String>) feedIds);
        Feed lastFeed = items.get(items.size() - 1);
        switch (type) {
            case 13:
            case 14:
            case 21:
                sinceId = lastFeed.getType2();
                break;
            case 17:
                int currentCount = getDataItemCount();
                int pageIndex = currentCount / SearchBaseFragment.PAGE_SIZE + 1;
                listArguments.putInt("pageIndex", pageIndex);
                break;
            default:
                break;
        }
        listArguments.putInt("sinceId", sinceId);

        return listArguments;
    }

    public void setFeedType(int feedType) {
        this.feedType = feedType;
    }

    public void setHighlightPosition(int position) {
        this.highlightPosition = position;
    }

    /**
     * Always shows the header; the fragment is handed to each FeedCardViewHolder created later.
     */
    public RecommendFeedAdapter(Context context, Fragment fragment) {
        this(context, true);
        this.fragment = fragment;
    }
    public RecommendFeedAdapter(Context context, boolean showHeader) {
        this(context, null, showHeader);

    }

    /**
     * Sets the relation of every feed whose author matches userId to "1" on follow or "0" on
     * unfollow, so several cards by the same author all change. For type 17, only follows are
     * reported, not unfollows.
     */
    public void updateFollowState(String userId, boolean follow) {
        if (items == null || userId == null) {
            return;
        }

        LogUtil2.logDebugTag(TAG, "updateUserFollow");
        for (int i = 0; i < items.size(); i++) {
            Feed feed = items.get(i);
            if (userId.equals(feed.getUser().getUserId())) {
                LogUtil2.logDebugTag(TAG, "match userId: " + userId);
                if (follow) {
                    feed.getUser().setRelation("1");
                    if (feedType == 17) {
                        reportClick(System.currentTimeMillis(), feed.getId(), feed.getUsInfo(), i, "follow");
                        NeoLog.debug(TAG, "create following clickInfo");
                        EventTracker.FollowingEvents.trackFollowing(context, EventTracker.FollowingEvents.searchResult);
                    }
                } else {
                    feed.getUser().setRelation("0");
                }
                LogUtil2.logDebugTag(TAG, "item changed " + i);
                // Adapter positions include the header row, so the data index is shifted by the
                // header count, as in updateFeed.
                notifyItemChanged(getHeaderCount() + i, i);
            }
        }
    }

    /**
     * Applies a like-state change from feed to the loaded copy with the same id; if several match,
     * the last index wins. When the liked flag is unchanged, nothing is notified or tracked, so a
     * repeated event does not move the thumb count again. Feed types 13 and 14 log favor events,
     * and type 17 also reports a click.
     */
    public void updateFeed(Feed feed) {
        if (items == null) {
            return;
        }

        int updateIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(feed.getId())) {
                updateIndex = i;
            }
        }
        NeoLog.info(TAG, "updateFeed");
        if (updateIndex != -1 && items.get(updateIndex).getLiked() != feed.getLiked()) {
            Feed updateItem = items.get(updateIndex);
            updateItem = toggleFavor(updateItem, feed.getLiked());
            items.set(updateIndex, updateItem);
            NeoLog.info(TAG, "item changed " + updateIndex);

            notifyItemChanged(getHeaderCount() + updateIndex, updateIndex);
            switch (feedType) {
                case 13:
                    EventTracker.FavorEvents.trackToggleFavor(context, EventTracker.FavorEvents.creditNewPhoto, feed.getId());
                    break;
                case 14:
                    EventTracker.FavorEvents.trackToggleFavor(context, EventTracker.FavorEvents.creditPrettyPhoto, feed.getId());
                    break;
                case 17:
                    reportClick(System.currentTimeMillis(), feed.getId(), feed.getUsInfo(), updateIndex, "toggleFavor");
                    EventTracker.FavorEvents.trackToggleFavor(context, EventTracker.FavorEvents.searchResult, feed.getId());
                    break;
            }
        }
    }

    /**
     * Builds a User for the current account from AccountPrefs. Adds that user to the front of, or
     * removes them from, the favoring-user list that the feed keeps as JSON in its time field. The
     * thumb count moves by one whatever the list holds. The JSON is rewritten only when the user's
     * membership changes.
     */
    private Feed toggleFavor(Feed item, boolean favored) {
        User user = new User();
        user.setUserId(AccountPrefs.getAppUid(XApplication.getContext()));
        user.setAvatarUrl(AccountPrefs.getUserImage(XApplication.getContext()));
        user.setLevel(AccountPrefs.getUserLevel(XApplication.getContext()));

        boolean hasFavored = false;
        List<User> favors = User.parseUsers(item.getTime());
        LogUtil2.logDebugTag(TAG, "favors count:" + favors.size());

        for (User favor : favors) {
            if (favor.getUserId().equals(user.getUserId())) {
                hasFavored = true;
            }
        }

        item.setLiked(favored);
        item.setThumbCount(favored ? item.getThumbCount() + 1 : item.getThumbCount() - 1);

        if (favored) {
            if (!hasFavored) {
                favors.add(0, user);
                item.setTime(User.toJsonString(favors));
            }
        } else {
            if (hasFavored) {
                favors.remove(user);
                item.setTime(User.toJsonString(favors));
            }
        }

        return item;
    }

    /**
     * Parses the last feed's id as an int and returns -1 when no list is set. A non-numeric id
     * makes Integer.valueOf throw NumberFormatException.
     */
    public int getLastFeedId() {
        if (items == null) {
            return -1;
        }
        return Integer.valueOf(items.get(items.size() - 1).getId());
    }

    /**
     * Paging cursor taken from the last feed's getType2 value. buildRequestArguments sends the
     * same value as sinceId for types 13, 14 and 21. Returns -1 when no list is set.
     */
    public int getLastCursor() {
        return items == null ? -1 : items.get(items.size() - 1).getType2();
    }

    /**
     * Stores the new count in the feed's forward-count field. onAction reads that field to choose
     * between opening the existing comments and adding the first one. The whole list is refreshed,
     * not one row.
     */
    public void updateCommentCount(String targetId, int comment) {
        int index = indexOfFeedId(targetId);
        if (index != -1) {
            Feed target = items.get(index);
            target.setForwardCount(comment);
            notifyDataSetChanged();
            if (feedType == 17) {
                reportClick(System.currentTimeMillis(), targetId, target.getUsInfo(), index, "comment");
                EventTracker.CommentEvents.trackCommentFeed(context, EventTracker.CommentEvents.searchResult, targetId);
            }
        }
    }
    /**
     * Copies the comment data (extra info and forward count) from a feed edited elsewhere onto the
     * loaded feed with the same id.
     */
    public void syncComment(Feed source) {
        int index = indexOfFeed(source);
        if (index != -1) {
            Feed target = items.get(index);
            target.setExtraInfo(source.getExtraInfo());
            target.setForwardCount(source.getForwardCount());
            notifyDataSetChanged();
            if (feedType == 17) {
                reportClick(System.currentTimeMillis(), source.getId(), source.getUsInfo(), index, "comment");
                EventTracker.CommentEvents.trackCommentFeed(context, EventTracker.CommentEvents.searchResult, source.getId());
            }
        }
    }

    /**
     * A full refresh rebinds every row after the removed one, so each card's listeners get its new
     * position.
     */
    public void removeFeed(Feed feed) {
        int index = indexOfFeed(feed);
        if (index != -1) {
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search that returns the first match, or -1 for a missing list or a null or empty id.
     */
    private int indexOfFeedId(String feedId) {
        if (items == null || TextUtils.isEmpty(feedId)) {
            return -1;
        }

        for (int i = 0; i < items.size(); i++) {
            if (feedId.equals(items.get(i).getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search keyed on source's id; that id must be non-null, since equals is called on it.
     */
    private int indexOfFeed(Feed source) {
        if (items == null || source == null) {
            return -1;
        }

        for (int i = 0; i < items.size(); i++) {
            Feed feed = items.get(i);
            if (source.getId().equals(feed.getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Copies the store count, held in the feed's top field, and refreshes that one data row. The
     * type-17 report runs whether or not the feed was found among the loaded items.
     */
    public void updateStoreCount(Feed source) {
        int index = indexOfFeedId(source.getId());
        if (index != -1) {
            Feed target = items.get(index);
            target.setTop(source.getTop());
            notifyDataItemChanged(index);
        }
        if (feedType == 17) {
            NeoLog.debug(TAG, "index: " + index);
            reportClick(System.currentTimeMillis(), source.getId(), source.getUsInfo(), index, "store");
            EventTracker.StoreEvents.trackStore(context, EventTracker.StoreEvents.searchResult, source.getId());
        }

    }

    // Reports a click on a search result, with the time elapsed since markInteractionStart()
    private void reportClick(long currentTime, String feedId, String usInfo, int index, String clickInfo) {
        // Reports only when hosted in SearchActivity. With a keyword the report is a search click,
        // otherwise a recommend click. The index is sent 1-based.
        if (context instanceof SearchActivity) {
            String keyword = ((SearchActivity)context).getKeyword();
            long stayTime = 0;
            // Example: a start marked at 1000 ms and a click at 4500 ms give a stay time of 3500.
            // The start is then cleared, so a second click reports 0.
            if (pendingStartTime != 0) {
                stayTime = currentTime - pendingStartTime;
                pendingStartTime = 0;
            }
            if (!TextUtils.isEmpty(keyword)) {
                EventTracker.SearchEvents.trackSearchClick(context, keyword, feedId, usInfo, index + 1, "nubiaNeoShare.discover.search.feed", clickInfo, "noIntervention", stayTime);
            } else {
                EventTracker.SearchEvents.trackRecommendClick(context, feedId, usInfo, index + 1, "nubiaNeoShare.discover.search.feed", clickInfo, "noIntervention", stayTime);
            }
        }
    }

    /**
     * Overwrites any start time that no click has used yet.
     */
    public void markInteractionStart() {
        pendingStartTime = System.currentTimeMillis();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        // An empty Space 15dp tall with zero width. The anonymous subclass is needed because
        // RecyclerView.ViewHolder is abstract.
        Space headerSpace = new Space(context);
        headerSpace.setLayoutParams(new LinearLayout.LayoutParams(
                0, CommonUtils.dipToPx(context, 15.0F)
        ));
        return new RecyclerView.ViewHolder(headerSpace) {
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.card_feedlist_item, parent, false);
        return new FeedCardViewHolder(this, context, fragment, view);
    }

    /**
     * Updates notified with a payload, such as the follow and like changes, rebind the card
     * directly. That path skips onBindItemViewHolder, so feedType is not refreshed from
     * listArguments. Without a payload, binding falls back to onBindViewHolder.
     */
    @Override
    public void onBindItemPayloads(final RecyclerView.ViewHolder holder, int viewType, int position, List<Object> payLoads) {
        super.onBindItemPayloads(holder, viewType, position, payLoads);
        if (!payLoads.isEmpty()) {
            LogUtil2.logDebugTag(TAG, "payload: " + payLoads.get(0));
            bindFeedCard(holder, position);
            return;
        }
        LogUtil2.logDebugTag(TAG, "payload empty");

        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int viewType, int position) {
        super.onBindItemViewHolder(holder, viewType, position);

        bindFeedCard(holder, position);
        // Runs after the card is bound, so whenever list arguments exist, a value set through
        // setFeedType is overridden.
        if (listArguments != null) {
            feedType = listArguments.getInt("type");
        }
    }

    /**
     * position is a data index into items. New listeners are set on each bind and capture this
     * position, both for reporting and as the detail screen's start index.
     */
    private void bindFeedCard(final RecyclerView.ViewHolder holder, final int position) {
        final FeedCardViewHolder feedCardHolder = (FeedCardViewHolder) holder;

        if(highlightPosition != -1){
            feedCardHolder.setSourceType(highlightPosition);
        }
        Feed feed = items.get(position);
        feedCardHolder.setTopic(circleTopic);
        feedCardHolder.bind(feed);
        feedCardHolder.setActionListener(new FeedCardViewHolder.FeedActionListener() {
            @Override
            public void onAction(Feed feed, boolean comment) {
                String feedId = feed.getId();
                if (feedType == 17) {
                    reportClick(System.currentTimeMillis(), feedId, feed.getUsInfo(), position, "detail");
                    NeoLog.debug(TAG, "create detail clickInfo");
                }
                Intent intent = new Intent();
                // A comment tap opens the comment list when comments exist and the add-comment
                // screen when there are none. A plain tap sets no action.
                if (comment) {
                    if (feed.getForwardCount() > 0) {
                        intent.setAction("cn.dradaria.neoshare.comment");
                    } else {
                        intent.setAction("cn.dradaria.neoshare.addcomment");
                    }
                }
                // NEW_TASK allows startActivity from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, FeedDetailActivity.class);
                intent.putExtra("source", "recommend_feed");
                intent.putExtra("feed_id", "" + feedId);
                // Carries the filled-in listArguments Bundle, or null. "type" is added only when
                // that Bundle exists.
                Bundle swipeData = buildRequestArguments();
                intent.putExtra("swipe", swipeData);
                if (swipeData != null) {
                    intent.putExtra("type", swipeData.getInt("type", 0));
                }
                intent.putExtra("feed_detail_swap_index", position);
                if (circleTopic != null) {
                    intent.putExtra("circle_id", circleTopic.getAuthorName());
                    intent.putExtra("circle_role", circleTopic.getUser().getRole());
                }

                context.startActivity(intent);
            }
        });

        feedCardHolder.feedDisplayer.setDataStaticsListener(new WaterFallItemView.DataStatisticsListener() {
            @Override
            public void onFeedClick(Feed feed) {
                // Looks up the index by id instead of using the bound position, so the report uses
                // the feed's current place in the list.
                int index = indexOfFeedId(feed.getId());
                if (index != -1 && feedType == 17) {
                    reportClick(System.currentTimeMillis(), feed.getId(), feed.getUsInfo(), index, "bigPhoto");
                    EventTracker.ViewPhotoEvents.trackViewBigPhoto(context, EventTracker.ViewPhotoEvents.searchListEvent);
                }
            }
        });
    }

    /**
     * Sends the reply through a new CommentSender. The adapter's items are not touched here.
     */
    public void publishFeed(Feed feed, String feedId, String content, String referId, List<AtUser> users, Photo photo) {
        CommentSender followSender = new CommentSender();
        followSender.sendReply(feed, feedId, content, referId, users, photo);
    }
}
