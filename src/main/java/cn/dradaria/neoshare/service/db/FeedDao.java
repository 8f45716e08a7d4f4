/*
 * Stores and reads feed rows through the Android ContentResolver, mainly against
 * FeedTables.FeedColumns.CONTENT_URI, with some id-only queries against
 * FeedOnlyProvider.CONTENT_URI. Writes turn Feed objects into ContentValues (toValues for bulk
 * saves, saveFeed for a single insert), and reads rebuild them with fromCursor and fillFeed,
 * including photos and the author. Most single-field setters, and the read-modify-write helpers
 * for counts and favorites that first load the row with getFeed or findFeed, end in updateFeed.
 * When a row changed and notify is true, updateFeed calls every FeedObserver held in a static set,
 * which is guarded by synchronizing on the set. Remarks are stored wrapped in parentheses, so the
 * remark filters match a whole token with LIKE '%(NAME)%'.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedDao {
	/**
	 * Shared by the whole process. Because it is a HashSet, registering an equal observer twice
	 * keeps one entry. registerObserver and notifyObservers both lock on this set.
	 */
	private static Set<FeedObserver> observers = new HashSet<FeedObserver>();
	
	/**
	 * Called from notifyObservers. oldFeedId is the id used to select the row, and newFeedId is
	 * whatever the update values held under "feed_id". The third argument is the
	 * isNewsSettingsFinish flag passed to updateFeed.
	 */
	public interface FeedObserver {
		public void onFeedChanged(String oldFeedId, String newFeedId, boolean notify);
	}
	
	/**
	 * Inserts one row, which is the path saveFeed uses. When notify is false, the
	 * key.notify=not.notify query parameter is added to the URI; otherwise the plain content URI
	 * is used.
	 */
	static void insertFeed(Context context, ContentValues values, boolean notify) {
		NeoLog.debug("FeedDao", "insertFeed");
		Uri.Builder builder = FeedTables.FeedColumns.CONTENT_URI.buildUpon();
		if(!notify) {
			builder.appendQueryParameter("key.notify", "not.notify");
		}
		context.getContentResolver().insert(builder.build(), values);
	}
	
	/**
	 * Removes every row whose remark contains the token "(TEMP)". The value is escaped and inlined
	 * into the selection, so no selection args are passed. Returns the row count reported by the
	 * resolver.
	 */
	public static int deleteTempFeeds(Context context) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("remark")
				.append(" LIKE '%(")
				.append(CommonUtils.escapeSqlQuote("TEMP"))
				.append(")%'");
		return context.getContentResolver().delete(FeedTables.FeedColumns.CONTENT_URI, whereClause.toString(), null);
	}
	
	public static void deleteFeed(Context context, String feedId, boolean notify)
	{
		// A null or empty id does nothing. Otherwise the id is sent both as a feed_id query
		// parameter and as the bound selection argument.
		if (!TextUtils.isEmpty(feedId)) {
			Uri.Builder builder = FeedTables.FeedColumns.CONTENT_URI.buildUpon();
			if(!notify) {
				builder.appendQueryParameter("key.notify", "not.notify");
			}
			builder.appendQueryParameter("feed_id", feedId);
			context.getContentResolver().delete(builder.build(), "feed_id" + "=?",
					new String[] { feedId });
		}
	}

	public static void deleteFeeds(Context context, List<String> feedIds) {
		// Returning here also protects args[0] below, which would throw on an empty list.
		if (feedIds == null || feedIds.size() <= 0)
			return;
		
		// Builds one placeholder per id. For example, ids [a, b, c] give "feed_id in ( ?,?,? )"
		// with args [a, b, c]. String.valueOf turns a null element into the text "null".
		String[] args = new String[feedIds.size()];
		args[0] = String.valueOf(feedIds.get(0));
		StringBuilder whereClause = new StringBuilder("feed_id" + " in ( ?");
		for (int i = 1; i < feedIds.size(); i++) {
			whereClause.append(",?");
			args[i] = String.valueOf(feedIds.get(i));
		}
		whereClause.append(" )");
		
		int rowCount = context.getContentResolver().delete(FeedTables.FeedColumns.CONTENT_URI, whereClause.toString(), args);
		LogUtil2.logDebug("ct-->deleteFeeds deleted row count = " + rowCount);
	}

	/**
	 * Updates the row with the given feed_id. Observers are notified only when at least one row
	 * changed and notify is true. Every caller in this class passes false for isNewsSettingsFinish
	 * and puts feedId into values, so oldFeedId and newFeedId are equal for them. If values has no
	 * feed_id, getAsString yields null.
	 */
	static void updateFeed(Context context, String feedId, ContentValues values, boolean notify, boolean isNewsSettingsFinish)
	{	
		String selection = "feed_id" + "=?";
		Uri.Builder builder = FeedTables.FeedColumns.CONTENT_URI.buildUpon();
		if(!notify) {
			builder.appendQueryParameter("key.notify", "not.notify");
		}
		builder.appendQueryParameter("feed_id", feedId);
		int count = context.getContentResolver().update(builder.build(), values,
				selection, new String[] { String.valueOf(feedId) });
		if (count > 0 && notify) {
			notifyObservers(feedId, values.getAsString("feed_id"), isNewsSettingsFinish);
		}
	}

	/**
	 * Returns the feed_ids whose remark holds the token "(NAME)" for the enum value, newest
	 * feed_id first. Each non-empty bound adds a strict comparison on the time column. For
	 * example, time_gt "100" with an empty time_lt gives "... AND time > ?" with args ["100"].
	 */
	public static List<String> queryFeedIdsByRemark(Context context, String time_gt, 
			String time_lt, Feed.Remark remark) {
		StringBuilder selection = new StringBuilder();
		selection.append("remark")
			.append(" LIKE '%(")
			.append(CommonUtils.escapeSqlQuote(remark.name()))
			.append(")%'");
		List<String> args = new ArrayList<String>();
		if(!TextUtils.isEmpty(time_gt)) {
			selection.append(" AND ").append("time")
				.append(" > ?");
			args.add(time_gt);
		}
		if(!TextUtils.isEmpty(time_lt)) {
			selection.append(" AND ").append("time")
				.append(" < ?");
			args.add(time_lt);
		}
		Cursor c = null;
		// The query runs before the try, so an exception thrown by query itself reaches the
		// caller. Only failures while reading the cursor are caught, and in that case the ids
		// gathered so far are returned.
		c = context.getContentResolver().query(FeedOnlyProvider.CONTENT_URI, new String[]{"feed_id"},
				selection.toString(),
	            args.toArray(new String[args.size()]), "feed_id" + " DESC ");
		List<String> ids = new ArrayList<String>();
		try {
			if(c != null) {
				if(c.moveToFirst()) {
					do {
						ids.add(c.getString(c.getColumnIndex("feed_id")));
					} while(c.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return ids;
	}
	
	/**
	 * Like queryFeedIdsByRemark, but it takes the remark as a raw string, queries the main feed
	 * URI, and applies both bounds to feed_id instead of time.
	 */
	public static List<String> queryFeedIdsByRemarkName(Context context, String time_gt, 
			String time_lt, String remark) {
		StringBuilder selection = new StringBuilder();
		selection.append("remark")
			.append(" LIKE '%(")
			.append(CommonUtils.escapeSqlQuote(remark))
			.append(")%'");
		List<String> args = new ArrayList<String>();
		if(!TextUtils.isEmpty(time_gt)) {
			selection.append(" AND ").append("feed_id")
				.append(" > ?");
			args.add(time_gt);
		}
		if(!TextUtils.isEmpty(time_lt)) {
			selection.append(" AND ").append("feed_id")
				.append(" < ?");
			args.add(time_lt);
		}
		Cursor c = null;
		c = context.getContentResolver().query(FeedTables.FeedColumns.CONTENT_URI, new String[]{"feed_id"},
				selection.toString(),
	            args.toArray(new String[args.size()]), "feed_id" + " DESC ");
		List<String> ids = new ArrayList<String>();
		try {
			if(c != null) {
				if(c.moveToFirst()) {
					do {
						ids.add(c.getString(c.getColumnIndex("feed_id")));
					} while(c.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return ids;
	}

	/**
	 * Synchronized on the FeedDao class. Returns the first matching row, built with photos. It
	 * returns null when no row matches, when the cursor is null, or when any exception occurs.
	 */
	public static synchronized Feed getFeed(Context context, String feedId)
	{
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					FeedTables.FeedColumns.CONTENT_URI,
					null,
					"feed_id" + "=?",
					new String[] { String.valueOf(feedId) }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					return FeedDao.fromCursor(c, context, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) c.close();
		}
		return null;
	}

	/**
	 * Same lookup as getFeed but without the class lock. toggleFavorite calls it while it already
	 * holds that lock.
	 */
	public static Feed findFeed(Context context, String feedId) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					FeedTables.FeedColumns.CONTENT_URI,
					null,
					"feed_id" + "=?",
					new String[] { String.valueOf(feedId) }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					return FeedDao.fromCursor(c, context, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) c.close();
		}
		return null;
	}
	
	/**
	 * Reads the stored count and writes count + 1 with notify on, so observers fire, for example 4
	 * becoming 5. A missing feed leaves everything unchanged.
	 */
	public static void increaseCommentCount(Context context, String feedId) {
		Feed feed = FeedDao.getFeed(context, feedId);
		if(feed != null) {
			ContentValues values = new ContentValues();
			values.put("feed_id", feedId);
			values.put("comment_count", feed.getCommentCount() + 1);
			FeedDao.updateFeed(context, feedId, values, true, false);
		}
	}
	
	public static void decreaseCommentCount(Context context, String feedId) {
		Feed feed = FeedDao.getFeed(context, feedId);
		if(feed != null) {
			ContentValues values = new ContentValues();
			values.put("feed_id", feedId);
			// Clamped at zero. A stored 0 gives -1, which is written as 0.
			int count = feed.getCommentCount() - 1;
			values.put("comment_count", count < 0 ? 0 : count);
			FeedDao.updateFeed(context, feedId, values, true, false);
		}
	}
	
	/**
	 * Writes the value directly without reading the row first. With notify false, the key.notify
	 * parameter is added and observers are not called.
	 */
	public static void setCommentCount(Context context, String feedId, int count) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		values.put("comment_count", count);
		FeedDao.updateFeed(context, feedId, values, false, false);
	}
	
	public static void setRecentComments(Context context, String feedId, String comments, boolean notify) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		values.put("recent_comments", comments);
		FeedDao.updateFeed(context, feedId, values, notify, false);
	}
	
	/**
	 * This column is read back by fillFeed, but neither toValues nor saveFeed writes it, so saving
	 * a feed does not touch this value.
	 */
	public static void setCommentInputCache(Context context, String feedId, String input) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		values.put("comment_input_cache", input);
		FeedDao.updateFeed(context, feedId, values, true, false);
	}
	
	/**
	 * Marks the circle as cleared with the id -1 and an empty name. toValues writes circle columns
	 * only when both id and name are non-empty.
	 */
	public static void clearCircleSubject(Context context, String feedId) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		values.put("circle_subjectid", -1);
		values.put("circle_subjectname", "");
		FeedDao.updateFeed(context, feedId, values, true, false);
	}

	/**
	 * Flips is_favorited and moves fav_count by exactly one without clamping. For example, 3 and
	 * not favorited becomes 4 and "yes". The favorite_users JSON is then rewritten with the
	 * current user added at the front or removed.
	 */
	public static synchronized void toggleFavorite(Context context, String feedId) {
		Feed feed = FeedDao.findFeed(context, feedId);
		if(feed != null) {
			ContentValues values = new ContentValues();
			values.put("feed_id", feedId);
			boolean isFavorite = !feed.isFavorited();
			values.put("fav_count", isFavorite ? feed.getFavCount() + 1 : feed.getFavCount() - 1);
			values.put("is_favorited", isFavorite ? "yes" : "no");
			
			List<User> users = User.parseUsers(feed.getFavoriteUsers());
			updateFavoriteList(context, isFavorite, users);
			values.put("favorite_users", User.toJsonString(users));
			
			FeedDao.updateFeed(context, feedId, values, true, false);
		}
	}

	/**
	 * 刷新点赞的用户及点赞数量
	 * @param context
	 * @param feedId
	 * @param users
	 * @param favoriteCount
	 */
	public static void setFavoriteUsers(Context context, String feedId, List<User> users, int favoriteCount) {
		// The feed is loaded only to check that it exists. The count and user list replace the
		// stored values instead of adjusting them.
		Feed feed = FeedDao.getFeed(context, feedId);
		if(feed != null) {
			ContentValues values = new ContentValues();
			values.put("feed_id", feedId);
			values.put("fav_count", favoriteCount);
			values.put("favorite_users", User.toJsonString(users));
			
			FeedDao.updateFeed(context, feedId, values, true, false);
		}
	}
	
	/**
	 * Changes the passed list in place, and toggleFavorite then serializes it. Removal uses
	 * List.remove, so whether the current user is found depends on how User defines equality.
	 */
	private static void updateFavoriteList(Context context, boolean isFavorite, List<User> users) {
		User me = new User();
		me.setUserId(AccountPrefs.getUserId(context));
		me.setNickname(AccountPrefs.getNickname(context));
		me.setAvatar(AccountPrefs.getAvatar(context));
		if(isFavorite) {
			users.add(0, me);
		}  else {
			users.remove(me);
		}
	}
	
	/**
	 * The user's store count is updated after the feed update whether or not a feed row matched.
	 */
	public static void setStore(Context context, String feedId, boolean isStore) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		values.put("store", isStore ? "yes" : "no");
		
		FeedDao.updateFeed(context, feedId, values, true, false);
		UserDao.updateStoreCount(context, isStore);
	}
	
	/**
	 * Full mapping used by saveFeeds. The remark is wrapped in parentheses, so "NEWS" becomes
	 * "(NEWS)", which the LIKE '%(NEWS)%' filters match. state is always the SEND_DONE ordinal.
	 * Cover URLs and the oss value are put only when non-empty or positive, so some rows may lack
	 * those keys.
	 */
	private static ContentValues toValues(Feed feed) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feed.getFeedId());
		values.put("user_id", feed.getAuthor().getUserId());

		values.put("fav_count", feed.getFavCount());
		values.put("comment_count", feed.getCommentCount());
		values.put("time", feed.getCreateTime());

		values.put("thumb_url", feed.getThumbUrl());
		
		values.put("detail_urls", feed.getDetailUrls());
		
		values.put("title", feed.getTitle());
		values.put("content", feed.getContent());
		
		values.put("latitude", feed.getLocation().getLatitude());
		values.put("longtitude", feed.getLocation().getLongitude());
		values.put("location", feed.getLocation().getAddress());
		
		values.put("is_favorited", feed.isFavorited() ? "yes" : "no");
		values.put("remark", "(" + feed.getRemark() + ")");
		values.put("photo_count", feed.getPhotoCount());
		values.put("tie_url", feed.getTieUrl());
		values.put("score", feed.getScore());
		values.put("store", feed.isStored()? "yes" : "no");
		values.put("favorite_users", feed.getFavoriteUsers());
		values.put("tags", feed.getTags());
		values.put("cover_detail_width", feed.getCoverDetailWidth());
		values.put("cover_detail_height", feed.getCoverDetailHeight());
		
		values.put("feed_type", feed.getFeedType());
		values.put("video_time", feed.getVideoTime());
		values.put("video_url", feed.getVideoUrl());
		
		String circleId = feed.getCircleSubject().getSubjectId();
		String circleName = feed.getCircleSubject().getSubjectName();
		// Circle columns are put only when both the id and the name are non-empty.
		if(!TextUtils.isEmpty(circleId) && !TextUtils.isEmpty(circleName)) {
			values.put("circle_subjectid", circleId);
			values.put("circle_subjectname", circleName);
		}
		
		values.put("recent_comments", Feed.commentsToString(feed.getRecentComments()));
		values.put("at_users", Feed.atUsersToString(feed.getAtUsers()));
		
		values.put("panorama", feed.isPanorama());
		values.put("state", UnsendFeed.State.SEND_DONE.ordinal());
		
		if(feed.getCover().getOssDeal() > 0) {
			values.put("cover_oss_deal", feed.getCover().getOssDeal());
		}
		if(!TextUtils.isEmpty(feed.getCover().getLtUrl())) {
			values.put("cover_lt_url", feed.getCover().getLtUrl());
		}
		if(!TextUtils.isEmpty(feed.getCover().getFtUrl())) {
			values.put("cover_ft_url", feed.getCover().getFtUrl());
		}
		if(!TextUtils.isEmpty(feed.getCover().getXtUrl())) {
			values.put("cover_xt_url", feed.getCover().getXtUrl());
		}
		if(!TextUtils.isEmpty(feed.getCover().getMtUrl())) {
			values.put("cover_mt_url", feed.getCover().getMtUrl());
		}
		
		values.put("is_top", feed.getIsTop());
		
		return values;
	}
	
	public static void saveFeeds(Context context, List<Feed> feeds) {
		// Delegates with notify false, so the plain content URI is used.
		saveFeeds(context, feeds, false);
	}

	/**
	 * Skips feeds of type 5 and 6. It saves each kept feed's photos immediately, collects distinct
	 * authors using List.contains, and then bulk-inserts the authors before the feeds. When no
	 * feed is kept, nothing is bulk-inserted.
	 */
	public static void saveFeeds(Context context, List<Feed> feeds, boolean notify) {
		ArrayList<ContentValues> feedValues = new ArrayList<ContentValues>();
		ArrayList<User> authors = new ArrayList<User>();
		for (Feed feed : feeds) {
			// 类型为 5 或 6 的动态不保存
			if (feed.getFeedType() == 5 || feed.getFeedType() == 6) {
				continue;
			}

			feedValues.add(toValues(feed));
			User author = feed.getAuthor();
			if (!authors.contains(author)) {
				authors.add(author);
			}
			PhotoDao.saveFeedPhotos(context, feed.getFeedId(), feed.getPhotos());
		}

		if (feedValues.size() > 0) {
			ArrayList<ContentValues> authorValues = new ArrayList<ContentValues>();
			for (User u : authors) {
				authorValues.add(UserDao.toContentValues(u));
			}
			context.getContentResolver().bulkInsert(
					UserDatabase.UserColumns.CONTENT_URI,
					authorValues.toArray(new ContentValues[authorValues
							.size()]));
			
			// Here notify selects the key.temp parameter from withTempKey, not the key.notify
			// parameter that the single-row writes use.
			Uri uri = notify ? withTempKey(FeedTables.FeedColumns.CONTENT_URI) : FeedTables.FeedColumns.CONTENT_URI;
			context.getContentResolver().bulkInsert(
					uri,
					feedValues.toArray(new ContentValues[feedValues.size()]));
		}

	}

	/**
	 * Returns a copy of the URI with key.temp=temp.feed appended.
	 */
	private static Uri withTempKey(Uri uri) {
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("key.temp", "temp.feed");
		return builder.build();
	}

	/**
	 * Counts how many of the given feeds have no stored row, as the list size minus the number of
	 * matched rows. For example, 5 feeds with 3 stored gives 2. Duplicate ids count against the
	 * total, so [a, a] with a stored gives 1. A null cursor gives 0.
	 */
	public static int countMissingFeeds(List<Feed> feeds) {
		int missCount = 0;
		if (feeds == null || feeds.size() == 0)
			return missCount;
		StringBuffer temp = new StringBuffer();
		String[] args = new String[feeds.size()];
		for (int i = 0; i < feeds.size(); i++) {
			args[i] = String.valueOf(feeds.get(i).getFeedId());
			if (i != feeds.size() - 1) {
				temp.append("?,");
			} else {
				temp.append("?");
			}
		}
		StringBuilder selection = new StringBuilder();
		selection.append("feed_id").append(" in(").append(temp).append(")");

		Cursor cursor = null;
		try {
			cursor = XApplication
							.getContext()
							.getContentResolver()
							.query(FeedTables.FeedColumns.CONTENT_URI,
									null, selection.toString(), args,
									null);
			if (null != cursor) {
				LogUtil2.logInfoTag("FeedDbHelper",
						"getEffectiveFeedsCount-->" + cursor.getCount());
				missCount = feeds.size() - cursor.getCount();
				cursor.close();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return missCount;
	}
	
	public static void registerObserver(FeedObserver observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}
	
	/**
	 * Callbacks run on the calling thread while the set's lock is held. A callback must not
	 * register an observer, because changing the HashSet during this loop throws
	 * ConcurrentModificationException.
	 */
	private static void notifyObservers(String oldFeedId, String newFeedId, boolean notify) {
		synchronized (observers) {
			for (FeedObserver observer : observers) {
				observer.onFeedChanged(oldFeedId, newFeedId, notify);
			}
		}
	}

	/**
	 * Returns the feed_id of the first NEWS-token row in descending feed_id order. It returns null
	 * when there is no such row or on any exception.
	 */
	public static String getLatestNewsFeedId(Context context) {
		Cursor cursor = null;
		String id = null;
		try {
			StringBuilder selection = new StringBuilder();
			selection.append("remark").append(" LIKE '%(")
					.append(CommonUtils.escapeSqlQuote(Feed.Remark.NEWS.name())).append(")%'");
			cursor = context
					.getContentResolver()
					.query(FeedTables.FeedColumns.CONTENT_URI,
							null, selection.toString(), null, "feed_id" + " DESC");
			if (null != cursor && cursor.moveToFirst()) {
				id = cursor.getString(cursor
						.getColumnIndex("feed_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}
	
	/**
	 * Single-row insert with a sparser mapping than toValues. Optional text is put only when
	 * non-empty, video_time only when >= 0, and cover sizes only when > 0. Circle columns are
	 * always put. state, recent_comments and photos are not written.
	 */
	public static void saveFeed(Context context, Feed feed, boolean notify) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feed.getFeedId());
		values.put("user_id", feed.getAuthor().getUserId());

		values.put("fav_count", feed.getFavCount());
		values.put("comment_count", feed.getCommentCount());
		values.put("time", feed.getCreateTime());
		
		values.put("feed_type", feed.getFeedType());
		
		if(!TextUtils.isEmpty(feed.getVideoUrl())) {
			values.put("video_url", feed.getVideoUrl());
		}
		
		if(feed.getVideoTime() >= 0) {
			values.put("video_time", feed.getVideoTime());
		}

		if(!TextUtils.isEmpty(feed.getThumbUrl())) {
			values.put("thumb_url", feed.getThumbUrl());
		}
		
		if(!TextUtils.isEmpty(feed.getDetailUrls())) {
			values.put("detail_urls", feed.getDetailUrls());
		}
		
		if(!TextUtils.isEmpty(feed.getTitle())) {
			values.put("title", feed.getTitle());
		}
		
		if(!TextUtils.isEmpty(feed.getContent())) {
			values.put("content", feed.getContent());
		}
		
		values.put("latitude", feed.getLocation().getLatitude());
		values.put("longtitude", feed.getLocation().getLongitude());
		if(!TextUtils.isEmpty(feed.getLocation().getAddress())) {
			values.put("location", feed.getLocation().getAddress());
		}
		
		values.put("is_favorited", feed.isFavorited() ? "yes" : "no");
		values.put("remark", "(" + feed.getRemark() + ")");
		values.put("photo_count", feed.getPhotoCount());
		if(!TextUtils.isEmpty(feed.getTieUrl())) {
			values.put("tie_url", feed.getTieUrl());
		}
		
		values.put("circle_subjectid", feed.getCircleSubject().getSubjectId());
		values.put("circle_subjectname", feed.getCircleSubject().getSubjectName());
		
		values.put("score", feed.getScore());
		values.put("store", feed.isStored()? "yes" : "no");
		values.put("favorite_users", feed.getFavoriteUsers());
		values.put("tags", feed.getTags());
		
		if(feed.getCoverDetailHeight() > 0) {
			values.put("cover_detail_height", feed.getCoverDetailHeight());
		}
		if(feed.getCoverDetailWidth() > 0) {
			values.put("cover_detail_width", feed.getCoverDetailWidth());
		}
		
		values.put("panorama", feed.isPanorama());
		
		NeoLog.info("FeedDao", "saveFeed oss:" + feed.getCover().getOssDeal());
		if(feed.getCover().getOssDeal() > 0) {
			values.put("cover_oss_deal", feed.getCover().getOssDeal());
		}
		if(!TextUtils.isEmpty(feed.getCover().getLtUrl())) {
			values.put("cover_lt_url", feed.getCover().getLtUrl());
		}
		if(!TextUtils.isEmpty(feed.getCover().getFtUrl())) {
			values.put("cover_ft_url", feed.getCover().getFtUrl());
		}
		if(!TextUtils.isEmpty(feed.getCover().getXtUrl())) {
			values.put("cover_xt_url", feed.getCover().getXtUrl());
		}
		if(!TextUtils.isEmpty(feed.getCover().getMtUrl())) {
			values.put("cover_mt_url", feed.getCover().getMtUrl());
		}
		
		values.put("at_users", Feed.atUsersToString(feed.getAtUsers()));
		values.put("is_top", feed.getIsTop());
		
		insertFeed(context, values, notify);
	}

	/**
	 * Registers an Android ContentObserver on the feed URI with notifyForDescendants true. This is
	 * separate from the in-process FeedObserver set.
	 */
	public static void registerFeedObserver(final Context context,
			ContentObserver observer) {
		context.getContentResolver().registerContentObserver(
				FeedTables.FeedColumns.CONTENT_URI, true, observer);
	}
	
	/**
	 * limit travels as the key.limit query parameter rather than as SQL. Rows come newest feed_id
	 * first, and each is built with photos, which costs one photo query per row. Exceptions are
	 * not caught here.
	 */
	public static List<Feed> queryFeeds(
			final Context context, String remarkValue, String limit) {
		List<Feed> feeds = new ArrayList<Feed>();
		
		Uri.Builder builder = FeedTables.FeedColumns.CONTENT_URI.buildUpon();
		builder.appendQueryParameter("key.limit", limit);
		
		StringBuilder selection = new StringBuilder();
		selection.append("remark").append(" LIKE '%(")
			.append(CommonUtils.escapeSqlQuote(remarkValue)).append(")%'");
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					builder.build(),
					null,
					selection.toString(), null, "feed_id" + " DESC ");
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					do {
						Feed feed = FeedDao.fromCursor(cursor, context, true);
						feeds.add(feed);
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return feeds;
	}

	/**
	 * Photos are looked up by this row's feed_id before the fields are filled. The author is read
	 * from the same row by UserDao.userFromCursor. Callers in this class pass cursors from queries
	 * with a null projection, which returns all columns.
	 */
	public static Feed fromCursor(Cursor cursor, Context context, boolean needPhotos) {
		Feed feed = new Feed();
		if(needPhotos) {
			feed.setPhotos(PhotoDao.queryPhotosByFeed(context, cursor.getString(cursor.getColumnIndex("feed_id"))));
		}
		fillFeed(cursor, feed);
		User author = UserDao.userFromCursor(cursor);
		feed.setAuthor(author);
		return feed;
	}
	
	/**
	 * Every column read here must be in the cursor, because getColumnIndex returns -1 for a
	 * missing column. The cover URL comes from local_path, which neither toValues nor saveFeed
	 * writes.
	 */
	private static void fillFeed(Cursor cursor, Feed feed) {
		feed.getCover().setUrl(cursor.getString(cursor.getColumnIndex("local_path")));
		feed.getCover().setThumbUrl(cursor.getString(cursor.getColumnIndex("thumb_url")));
		feed.getCover().setDetailUrl(cursor.getString(cursor.getColumnIndex("detail_urls")));
		feed.getCover().setOssDeal(cursor.getInt(cursor.getColumnIndex("cover_oss_deal")));
		NeoLog.info("FeedDao", "fillFeedCursor oss:" + feed.getCover().getOssDeal());
		feed.getCover().setMtUrl(cursor.getString(cursor.getColumnIndex("cover_mt_url")));
		feed.getCover().setLtUrl(cursor.getString(cursor.getColumnIndex("cover_lt_url")));
		feed.getCover().setXtUrl(cursor.getString(cursor.getColumnIndex("cover_xt_url")));
		feed.getCover().setFtUrl(cursor.getString(cursor.getColumnIndex("cover_ft_url")));
		feed.getLocation().setAddress(cursor.getString(cursor.getColumnIndex("location")));
		feed.setFeedId(
				cursor.getString(cursor.getColumnIndex("feed_id")));
		
		feed.setFavCount(cursor.getInt(cursor.getColumnIndex("fav_count")));
		
		feed.setCommentCount(
				cursor.getInt(cursor.getColumnIndex("comment_count")));
		
		// Only the exact text "yes" maps to true. null or any other value gives false.
		feed.setFavorited(
				"yes".equals(cursor.getString(cursor.getColumnIndex("is_favorited"))));
		
		feed.getLocation().setLatitude(
				cursor.getString(cursor.getColumnIndex("latitude")));
		feed.getLocation().setLongitude(
				cursor.getString(cursor.getColumnIndex("longtitude")));
		
		feed.setCreateTime(
				cursor.getString(cursor.getColumnIndex("time")));
		
		feed.setRemark(
				cursor.getString(cursor.getColumnIndex("remark")));
		
		feed.setTieUrl(
				cursor.getString(cursor.getColumnIndex("tie_url")));
		
		feed.setPhotoCount(
				cursor.getInt(cursor.getColumnIndex("photo_count")));
		
		feed.setTitle(
				cursor.getString(cursor.getColumnIndex("title")));
		
		feed.setContent(
				cursor.getString(cursor.getColumnIndex("content")));
		
		feed.setScore(
				cursor.getInt(cursor.getColumnIndex("score")));
		
		feed.setStored("yes".equals(
				cursor.getString(cursor.getColumnIndex("store"))));
		
		feed.setFavoriteUsers(
				cursor.getString(cursor.getColumnIndex("favorite_users")));
		
		feed.setTags(
				cursor.getString(cursor.getColumnIndex("tags")));
		
		feed.setCoverDetailWidth(
				cursor.getInt(cursor.getColumnIndex("cover_detail_width")));
		feed.setCoverDetailHeight(
				cursor.getInt(cursor.getColumnIndex("cover_detail_height")));
		
		feed.setFeedType(
				cursor.getInt(cursor.getColumnIndex("feed_type")));
		feed.setVideoTime(
				cursor.getInt(cursor.getColumnIndex("video_time")));
		feed.setVideoUrl(
				cursor.getString(cursor.getColumnIndex("video_url")));
		
		feed.getCircleSubject().setSubjectId(
				cursor.getString(cursor.getColumnIndex("circle_subjectid")));
		feed.getCircleSubject().setSubjectName(
				cursor.getString(cursor.getColumnIndex("circle_subjectname")));
		feed.setRecentComments(
				Feed.parseComments(cursor.getString(cursor.getColumnIndex("recent_comments"))));
		
		feed.setAtUsers(
				Feed.parseAtUsers(cursor.getString(cursor.getColumnIndex("at_users"))));
		
		feed.setCommentInputCache(
				cursor.getString(cursor.getColumnIndex("comment_input_cache")));
		
		// True only when the stored integer is exactly 1.
		feed.setPanorama(cursor.getInt(cursor.getColumnIndex("panorama")) == 1);
		
		feed.setIsTop(cursor.getInt(cursor.getColumnIndex("is_top")));
	}
	
	/**
	 * Returns the newest feed_id among rows not written by the logged-in user. This pattern has no
	 * trailing %, so it matches only remarks ending in "(NEWS)", not ones where the token appears
	 * in the middle. It returns null when there is no match or on any exception.
	 */
	public static String getLowThresholdFeedId(Context context) {
		Cursor cursor = null;
		String id = null;
		try {
			cursor = context
					.getContentResolver()
					.query(FeedOnlyProvider.CONTENT_URI,
							null, "user_id" + "<>?"
							+ " AND " + "remark" + " LIKE '%("
							+ Feed.Remark.NEWS.name() + ")'",
							new String[] { String.valueOf(AccountPrefs.getLoginUserId(context)) },
							"feed_id" + " DESC");
			NeoLog.info("FeedDao", "getLowThreshold");
			if (null != cursor && cursor.moveToFirst()) {
				id = cursor
						.getString(cursor.getColumnIndex("feed_id"));
			}
		} catch (Exception e) {
			NeoLog.info("FeedDao", e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}
	
}
