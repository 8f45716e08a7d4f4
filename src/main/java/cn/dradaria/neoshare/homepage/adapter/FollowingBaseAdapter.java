/*
 * Abstract feed-list adapter that places box views (header, empty, loading, footer) around Feed
 * rows and keeps those rows in step with changes made elsewhere. getItemViewType gives header rows
 * minus their position, the footer 1, and feeds 3, 4 or 5 by feed type. Box types go to
 * onCreateBoxViewHolder and feed types to onCreateViewHolder3, and binding turns the adapter
 * position into a dataList index by subtracting getHeaderCount(). The update and delete methods
 * find a feed by id with indexOfFeed, patch the stored Feed in place and notify only that row.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class FollowingBaseAdapter extends BaseRecyclerAdapter<Feed> {
    private static final String TAG = "FollowingBaseAdapter";
    /**
     * Wrapped by onCreateBoxViewHolder when a box row is created, so subclasses assign them before
     * such a row is needed.
     */
    protected View headerView, emptyView, loadingView, footerView;
    protected int headCount = 0;
    /**
     * Set through setItemType; header types 0 down to -(boxViewCount - 1) are created as box rows.
     */
    private int boxViewCount;

    public FollowingBaseAdapter(Context context) {
        super(context);
    }

    /** The number of views given for the rows around the feeds (header, empty, loading, footer). */
    public void setItemType(int boxViewCount) {
        this.boxViewCount = boxViewCount;
    }

    /**
     * Header rows (view types 0, -1, …) and the footer row (1) hold the views given; a feed row
     * is made by {@link #onCreateViewHolder3}.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For example, with boxViewCount 3, types 0, -1 and -2 and the footer's 1 become box rows,
        // while -3 and every feed type go to onCreateViewHolder3. With the default 0, even type 0
        // goes there.
        if ((viewType <= 0 && -viewType < boxViewCount) || viewType == 1) {
            return onCreateBoxViewHolder(parent, viewType);
        }
        return onCreateViewHolder3(parent, viewType);
    }

    /**
     * Header and footer rows are bound by {@link #onBindHeaderFooterViewHolder}; a feed row by
     * {@link #onBindItemViewHolder}, the form that both the card and the grid adapter reach.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            onBindHeaderFooterViewHolder(holder, getItemViewType(position), position);
        } else if (payloads == null || payloads.isEmpty()) {
            // Only a bind with no payloads rebinds the whole row, using the data index: with one
            // header, position 3 binds feed 2.
            onBindItemViewHolder(holder, getItemViewType(position), position - getHeaderCount());
        } else {
            // Partial updates that carry payloads are left to the superclass.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /** Binds a header or the footer row; here, nothing beyond the view it holds. */
    public void onBindHeaderFooterViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
    }

    /** Makes the row of a feed of this view type. */
    public RecyclerView.ViewHolder onCreateViewHolder3(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    public Feed getFeed(int pos) {
        // An index outside the list, or a null list, gives null instead of throwing.
        if (dataList != null && pos > -1 && pos < dataList.size()) {
            return dataList.get(pos);
        }
        return null;
    }

    public void setHeadCount(int headCount) {
        this.headCount = headCount;
    }

    public int getFeedCount() {
        return dataList != null ? dataList.size() : 0;
    }

    /**
     * Expects dataList to be non-null.
     */
    protected List<String> getFeedIds() {
        // Ids come in list order, one per feed, duplicates included.
        List<String> ids = new ArrayList<>();
        for (Feed feed : dataList) {
            ids.add(feed.getFeedId());
        }
        return ids;
    }

    public void updateFeedFavorite(Feed feed) {
        // Acts only when the stored feed's favourite state differs from the given one, so a
        // repeated event does not change the count twice; the stored feed is changed, not the
        // argument.
        int index = indexOfFeed(feed.getFeedId());
        NeoLog.info(TAG, "updateFeedFavorite index:" + index);
        if (index != -1) {
            NeoLog.info(TAG, "updateFeedFavorite fav:" + feed.isFav());
            if (dataList.get(index).isFav() != feed.isFav()) {
                toggleFavorList(dataList.get(index), feed.isFav());
                notifyDataItemChanged(index);
            }
        }
    }

    public void deleteFeed(Feed feed) {
        int index = indexOfFeed(feed.getFeedId());
        if (index >= 0) {
            dataList.remove(index);
            NeoLog.info(TAG, "deleteFeed index:" + index + ";head:" + getHeaderCount());
            // The removal is reported at the adapter position, which is the data index plus the
            // header rows, and the rows after it are marked changed. With one header and 5 feeds,
            // removing index 2 reports position 3 removed and 2 rows changed from position 3.
            notifyItemRemoved(index + getHeaderCount());
            notifyItemRangeChanged(index + getHeaderCount(), dataList.size() - index);
        }
    }

    public void updateFeed(Feed feed) {
        int index = indexOfFeed(feed.getFeedId());
        if (index >= 0) {
            // Only the content is copied; other fields of the stored feed stay as they were.
            dataList.get(index).setContent(feed.getContent());
            notifyDataItemChanged(index);
        }
    }

    public void updateUserInfo(User user) {
        // Copies only the relation, to every feed by that user, and refreshes each one; a null
        // user or list does nothing.
        if (user == null || dataList == null) {
            return;
        }
        List<Integer> indexes = findFeedIndexesByUser(user.getUserId());
        if (indexes == null || indexes.size() == 0) {
            return;
        }
        for (Integer i : indexes) {
            dataList.get(i).getUser().setRelation(user.getRelation());
            notifyDataItemChanged(i);
        }
    }

    private List<Integer> findFeedIndexesByUser(String userId) {
        List<Integer> indexes = new ArrayList<>();
        // Returns an empty list, not null, for a null list or an empty id; feeds with no user are
        // skipped.
        if (dataList == null || TextUtils.isEmpty(userId)) {
            return indexes;
        }
        for (int i = 0; i < dataList.size(); i++) {
            Feed feed = dataList.get(i);
            if (feed.getUser() != null && userId.equals(feed.getUser().getUserId())) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    public void updateFeedComment(Feed feed) {
        int index = indexOfFeed(feed.getFeedId());
        NeoLog.info(TAG, "updateFeedComment index = " + index);
        NeoLog.info(TAG, "updateFeedComment commentCount = " + feed.getCommentCount());
        if (index >= 0) {
            Feed f = dataList.get(index);
            // Replaces both the comment list and the count from the given feed.
            f.setComments(feed.getComments());
            f.setCommentCount(feed.getCommentCount());
            notifyDataItemChanged(index);
        }
    }

    public void updateFeedCommentCountById(String feedId, int commentCount) {
        int index = indexOfFeed(feedId);
        NeoLog.debug(TAG, "update by feedId updateFeedComment index = " + index);
        NeoLog.debug(TAG, "update by feedId updateFeedComment commentCount = " + commentCount);

        if (index >= 0) {
            dataList.get(index).setCommentCount(commentCount);
            notifyDataItemChanged(index);
        }
    }

    public int indexOfFeed(String feedId) {
        // A linear scan returns the first matching index, or -1 for no match, a null list or an
        // empty id.
        if (dataList == null || TextUtils.isEmpty(feedId)) {
            return -1;
        }
        for (int i = 0; i < dataList.size(); i++) {
            if (feedId.equals(dataList.get(i).getFeedId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 更新赞列表
     */
    public Feed toggleFavorList(Feed feed, boolean isFav) {
        // Builds the current account from AccountPrefs and looks it up among the feed's favourite
        // users by user id.
        NeoLog.info(TAG, "updateFavorListAfterToggle");
        User user = new User();
        user.setUserId(AccountPrefs.getAppUid(XApplication.getContext()));
        user.setAvatar(AccountPrefs.getUserImage(XApplication.getContext()));
        user.setLevel(AccountPrefs.getUserLevel(XApplication.getContext()));
        List<User> favUsers = User.parseUsers(feed.getFavoriteUsers());
        boolean hasFavUser = false;
        // A match anywhere sets hasFavUser; the loop does not stop at the first one.
        for (User favUser : favUsers) {
            if (favUser.getUserId().equals(user.getUserId())) {
                hasFavUser = true;
            }
        }

        feed.setFav(isFav);
        // The count moves by one on every call, for example 10 becomes 11 when isFav is true,
        // whether or not the user was found in the list.
        feed.setFavCount(isFav ? (feed.getFavCount() + 1) : (feed.getFavCount() - 1));

        if (isFav) {
            if (!hasFavUser) {
                // The user is added at the front only when absent, so they are never listed twice.
                favUsers.add(0, user);
                feed.setFavoriteUsers(User.toJsonString(favUsers));
                NeoLog.debug(TAG, "favcount + 1");
            }
        } else {
            if (hasFavUser) {
                // List.remove(Object) matches entries with User.equals against the newly built
                // User, not by the id compared above.
                favUsers.remove(user);
                feed.setFavoriteUsers(User.toJsonString(favUsers));
                NeoLog.debug(TAG, "favcount - 1");
            }
        }
        return feed;
    }

    public String getFirstFeedId() {
        // Returns the first feed even if it is pinned, unlike getLastFeedId.
        if (dataList != null && dataList.size() > 0) {
            Feed feed = dataList.get(0);
            return feed.getFeedId();
        } else {
            return null;
        }
    }

    /**
     * Scans from the end and skips pinned dataList and feed types 5 and 6, so paging uses the last
     * ordinary feed. Returns null if there is none.
     */
    public String getLastFeedId() {
        if (dataList != null) {
            // For example, for feeds [A, B, C] where C is pinned, the scan returns B.
            for (int i = dataList.size() - 1; i >= 0; i--) {
                Feed feed = dataList.get(i);
                //跳过置顶话题
                if (0 == feed.getIsTop() && feed.getType() != 5
                        && feed.getType() != 6) {
                    return feed.getFeedId();
                }
            }
        }
        return null;
    }

    /**
     * A header at position 2 gets -2. A feed row reads the dataList entry at position minus the
     * header count: feed type 5 gives 4, type 6 gives 5 and any other type gives 3, so feed rows
     * never fall in the box range.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return -position;
        } else if (isFooterPosition(position)) {
            return 1;
        } else {
            if (dataList.get(position - getHeaderCount()).getType() == 5) {
                return 4;
            } else if (dataList.get(position - getHeaderCount()).getType() == 6) {
                return 5;
            } else {
                return 3;
            }
        }
    }

    /**
     * Chooses by magnitude: 0 is the header, 1 the empty view, 2 the loading view and 3 the
     * footer. Types 1 and -1 therefore both wrap emptyView, and any larger magnitude gives null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateBoxViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (Math.abs(viewType)) {
            case 0:
                holder = new CommonRcvAdapter.BoxViewHolder(headerView);
                break;
            case 1:
                holder = new CommonRcvAdapter.BoxViewHolder(emptyView);
                break;
            case 2:
                holder = new CommonRcvAdapter.BoxViewHolder(loadingView);
                break;
            case 3:
                holder = new CommonRcvAdapter.BoxViewHolder(footerView);
                break;
            default:
                break;
        }

        return holder;
    }
}
