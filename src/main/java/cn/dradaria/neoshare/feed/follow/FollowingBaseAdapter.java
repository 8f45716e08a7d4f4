/*
 * An abstract recycler adapter over a Feed list, shared by the following screens. It supplies
 * holders for the empty, header and footer rows and gives safe lookups into the list. It also
 * provides in-place updates to likes, comments, user relations and removals, each triggered by a
 * changed Feed or id. Updates locate their target by id, mutate the stored Feed, and call
 * notifyDataSetChanged.
 */
package cn.dradaria.neoshare.feed.follow;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.BaseRecyclerAdapter;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

public abstract class FollowingBaseAdapter extends BaseRecyclerAdapter<Feed> {

	/**
	 * Subclasses must assign these views before the matching extra holder is created, because a
	 * holder is built directly around the stored view.
	 */
	protected View emptyView;
	protected View headerView;
	protected View footerView;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	public FollowingBaseAdapter(Context context) {
		super(context);
	}
	@Override
	public final RecyclerView.ViewHolder createExtraViewHolder(ViewGroup parent, int viewType) {
		// The sign of the view type is ignored, so -1 and 1 both give the header. Any value other
		// than 0, 1 or 2 yields null.
		int realViewType = Math.abs(viewType);
		ViewHolder viewHolder = null;
		switch (realViewType) {
			case 0 :
				viewHolder = new ViewHolder(emptyView);
				break;
			case 1 :
				viewHolder = new ViewHolder(headerView);
				break;
			case 2 :
				viewHolder = new ViewHolder(footerView);
				break;
		}
		return viewHolder;
	}
	/**
	 * Returns null instead of throwing when the list is missing or the position is out of range.
	 */
	public final Feed getFeed(int position) {
		if (feeds != null && position >= 0 && position < feeds.size()) {
			return feeds.get(position);
		} else {
			return null;
		}
	}

	@Override
	public final void setFeeds(List<Feed> feeds) {
		super.setFeeds(feeds);
	}

	@Override
	public final void addFeeds(List<Feed> feeds) {
		super.addFeeds(feeds);
	}

	public final int getFeedCount() {
		return feeds == null ? 0 : feeds.size();
	}

	/**
	 * Requires feeds to be non-null. The ids come out in list order.
	 */
	protected final List<String> getFeedIds() {
		List<String> result = new ArrayList<String>();
		for (Feed f : feeds) {
			result.add(f.getId());
		}
		return result;
	}

	/**
	 * Reads every row from the cursor's current position onward and replaces the whole list with
	 * them. A null cursor leaves the list untouched. The cursor is not closed here, so the caller
	 * still owns it.
	 */
	protected final void loadFromCursor(Cursor cursor) {
		if (cursor != null) {
			List<Feed> updateFeeds = new ArrayList<Feed>();
			while (cursor.moveToNext()) {
				Feed f = FeedDao.fromCursor(cursor, context, false);
				updateFeeds.add(f);
			}

			List<Feed> newFeeds = updateFeeds;
			super.setFeeds(newFeeds);
			notifyDataSetChanged();
		}
	}

	/**
	 * The liked-users list is kept serialized in the feed description, and the like count changes
	 * together with it. For example, with a count of 3, a pinned favoriteFeed and the current user
	 * not yet listed, the user is put first and the count becomes 4. If the states already agree,
	 * nothing changes, but the adapter is still notified.
	 */
	public final void updateFavorite(Feed favoriteFeed) {
		int index = indexOfFeed(favoriteFeed);
		if (index != -1) {
			Feed target = feeds.get(index);
			boolean isFavorite = favoriteFeed.isPinned();
			// Represents the logged-in user, built from the values LoginHelper has stored.
			User user = new User();
			user.setUserId(LoginHelper.getUserId(XApplication.getContext()));
			user.setAvatarUrl((LoginHelper.getAvatarUrl(XApplication.getContext())));
			user.setAvatar(LoginHelper.getAvatar(XApplication.getContext()));
			boolean isLikeUser = false;

			List<User> likedUser = User.parseUserList(target.getDescription());
			for (User tmp : likedUser) {
				if (tmp.getUserId().equals(user.getUserId())) {
					isLikeUser = true;
				}
			}

			if (isFavorite && !isLikeUser) {
				likedUser.add(0, user);
				target.setDescription(User.toJsonList(likedUser));
				target.setLikeCount(target.getLikeCount() + 1);
				target.setPinned(isFavorite);
				AppLog.info("FollowingBaseAdapter", "favcount + 1");
			} else if (!isFavorite && isLikeUser) {
				likedUser.remove(user);
				target.setDescription(User.toJsonList(likedUser));
				target.setLikeCount(target.getLikeCount() - 1);
				target.setPinned(isFavorite);
				AppLog.info("FollowingBaseAdapter", "favcount - 1");
			}
			notifyDataSetChanged();
		}

	}

	public final void removeFeed(Feed feed) {
		int index = indexOfFeed(feed);
		if (index >= 0) {
			feeds.remove(index);
			notifyDataSetChanged();
		}
	}

	public final void updateFeedText(Feed feed) {
		int index = indexOfFeed(feed);
		if (index >= 0) {
			Feed target = feeds.get(index);
			target.setDescription(feed.isFavorite());
			notifyDataSetChanged();
		}
	}

	/**
	 * Only the relation is copied onto every feed whose author has this user's id. A redraw
	 * happens only if at least one feed matched. The user id must be non-null.
	 */
	public final void updateUser(User user) {
		if (user == null || feeds == null) {
			return;
		}
		boolean changed = false;
		for (Feed f : feeds) {
			if (user.getUserId().equals(f.getUser().getUserId())) {
				f.getUser().setRelation(user.getRelation());
				changed = true;
			}
		}
		if (changed) {
			notifyDataSetChanged();
			AppLog.info("FollowingBaseAdapter", "notifyDataSetChanged");
		}
	}

	/**
	 * Copies both the content and the comment count from the passed feed onto the stored feed with
	 * the same id.
	 */
	public final void updateFeedComments(Feed feed) {
		int index = indexOfFeed(feed);
		AppLog.debug("FollowingBaseAdapter", "updateFeedComment index = " + index);
		AppLog.debug("FollowingBaseAdapter", "updateFeedComment commentCount = " + feed.getCommentCount());
		AppLog.debug("FollowingBaseAdapter", "updateFeedComment recentComment = " + feed.getLocationName());
		if (index >= 0) {
			Feed target = feeds.get(index);
			target.setContent(feed.getContent());
			target.setCommentCount(feed.getCommentCount());
			notifyDataSetChanged();
		}
	}

	/**
	 * Matches the first feed with this id. A null or empty id, or no match, changes nothing.
	 */
	public final void updateCommentCount(String feedId, int commentCount) {
		int index = -1;
		if (feeds != null && !TextUtils.isEmpty(feedId)) {
			for (int i = 0; i < feeds.size(); i++) {
				if (feedId.equals(feeds.get(i).getId())) {
					index = i;
					break;
				}
			}
		}
		AppLog.info("FollowingBaseAdapter", "update by feedId updateFeedComment index = " + index);
		AppLog.info("FollowingBaseAdapter", "update by feedId updateFeedComment commentCount = " + commentCount);
		if (index >= 0) {
			Feed target = feeds.get(index);
			target.setCommentCount(commentCount);
			notifyDataSetChanged();
		}
	}

	/**
	 * Scans the whole list without stopping, so with duplicate ids the last match wins. For
	 * example, ids [a, b, a] searched for a give 2. It returns -1 when none match or when either
	 * argument is null.
	 */
	private int indexOfFeed(Feed feed) {
		int index = -1;
		if (feeds != null && feed != null) {
			for (int i = 0; i < feeds.size(); i++) {
				if (feeds.get(i).getId().equals(feed.getId())) {
					index = i;
				}
			}
		}
		return index;
	}

	/**
	 * Walks backwards to the last feed whose rank is 0. For example, ranks [0, 0, 3] give the id
	 * at index 1. Returns null if none qualifies or the list is missing.
	 */
	public final String findLastFeedId() {
		if (feeds != null) {
			for (int i = feeds.size() - 1; i >= 0; i--) {
				Feed feed = feeds.get(i);
				if (feed.getRank() == 0) {
					return feed.getId();
				}
			}
		}
		return null;
	}
}
