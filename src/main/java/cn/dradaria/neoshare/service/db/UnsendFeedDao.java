/*
 * Keeps feeds that are still being sent in the unsend_feeds table, reached through the content
 * resolver, and moves them into the regular feed store once the send is confirmed. saveSendingFeed
 * inserts the feed row and, through UnsendPhotoDao, its photo rows. updateFeedState,
 * updateFeedAfterUpload, setSendingToken and the flag setters then rewrite that row by feed_id as
 * sending goes on. A failure is stored as state SEND_FAILED with the specific failure kept in
 * failstate, and fillFeed turns both codes back into one UnsendFeed state. convertToFeed ends the
 * cycle by building a Feed, saving it through FeedDao and deleting the unsend row, while
 * resetUnsendFeedState marks every unfinished row as failed.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.feed.model.UnsendFeed.State;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.share.model.FileRecord;
import cn.dradaria.neoshare.share.model.ShareInfo;
import cn.dradaria.neoshare.sharesdk.ShareFlags;
import cn.dradaria.neoshare.utils.NeoLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UnsendFeedDao {
	public static void saveSendingFeed(FeedSenderInfo sendInfo) {
		NeoLog.debug("UnsendFeedDao", "saveSendingFeed");		
		Context context = XApplication.getContext();
		String feedId = sendInfo.getFeedId();
		// Local time to the second. The time column is NOT NULL, so this value must always be
		// supplied on insert.
		String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
		.format(new Date(System.currentTimeMillis()));
		
		// Photo rows already stored under this feed_id are removed before the sending photos are
		// inserted, so saving the same feed again replaces its photos.
		PhotoDao.deletePhotosByFeed(context, feedId);
		UnsendPhotoDao.saveSendingPhotos(sendInfo.getPhotos(), feedId, sendInfo.isVideoFeed(), sendInfo.isCompress());
		String data = createTime;
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		values.put("title",
				sendInfo.getTitle());
		values.put("time", data);
		// cover_url stays unset when there are no photos. Otherwise the first photo's url becomes
		// the cover, which fillFeed reads back as the cover url.
		if(sendInfo.getPhotos().size()>0) {
			values.put("cover_url",
					sendInfo.getPhotos().get(0).getUrl());
		}
		values.put("feed_type", sendInfo.getFeedType());
		if(!TextUtils.isEmpty(sendInfo.getVideoUrl())){
			values.put("video_url", sendInfo.getVideoUrl());
		}
		if(!TextUtils.isEmpty(sendInfo.getVideoTime()))	{
			values.put("video_time", sendInfo.getVideoTime());
		}
		// Booleans go into ContentValues as Boolean. fillFeed reads encodestate and cutstate back
		// with getInt and treats any nonzero value as true.
		values.put("encodestate", sendInfo.isEncode());
		values.put("shareto", sendInfo.getShareTo());
		Location location = sendInfo.getLocation();
		if (null != location) {
			values.put("latitude",
					location.getLatitude());
			values.put("longtitude",
					location.getLongitude());
			values.put("location",
					location.getAddress());
		}
		
		// The state is stored as its enum ordinal, so reordering UnsendFeed.State changes what
		// stored rows mean.
		values.put("state",
				sendInfo.getState().ordinal());
		// feed type 2 starts out waiting to be cut
		if(2 == sendInfo.getFeedType()){
			values.put("failstate",
					State.CUTING.ordinal());
		}
		// Stored as the text yes or no. fillFeed compares against "yes", so any other value reads
		// back as false.
		values.put("compress",
				sendInfo.isCompress() ? "yes" : "no");
		values.put("tags",
				NeoLabel.convertListToJsonArray(sendInfo.getLabels()));
		// token and expire hold the upload record's path and size. resetUnsendFeedState uses a
		// null token to tell negotiate failures apart from upload failures.
		if (null != sendInfo.getUploadCallback()) {
			values.put("token", sendInfo
					.getUploadCallback().getPath());
			values.put("expire", sendInfo
					.getUploadCallback().getSize());
		}
		values.put("feed_type", sendInfo.getFeedType());
		values.put("video_time", sendInfo.getVideoTime());
		values.put("cutstate", sendInfo.isTrim());
		values.put("cutstarttime", sendInfo.getStartTime());
		values.put("cutendtime", sendInfo.getEndTime());
		if(null != sendInfo.getCircle()){
			values.put("circle_subjectid", sendInfo.getCircle().getSubjectId());
			values.put("circle_subjectname", sendInfo.getCircle().getSubjectName());
		}
		values.put("panorama", sendInfo.isPanorama());
		
		values.put("grant_current", sendInfo.getGrantCurrent());	
		values.put("grant_all", sendInfo.getGrantAll());	
		Uri.Builder builder = UnsendFeedTable.UnsendFeedColumns.CONTENT_URI.buildUpon();
		context.getContentResolver().insert(builder.build(), values);
	}

	/**
	 * Each failure state listed below is folded into state SEND_FAILED, with the specific failure
	 * kept in failstate. For example, CUTING_FAILED stores state = SEND_FAILED.ordinal() and
	 * failstate = CUTING_FAILED.ordinal(). Any other state is stored as its own ordinal, and
	 * failstate keeps its old value.
	 */
	public static void updateFeedState(String feedId, State state) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		switch (state) {
		case NEGOTIATE_FAILED:
		case UPLOAD_FIALED:
		case POSTED_FAILED:
		case CONFIRM_FAILED:
		case ENCODING_FAILED:
		case CUTING_FAILED:
		case SUBJECTDEL_FAILED:
		case SEND_FAILED:
			NeoLog.info("UnsendFeedDao", "updateFeedState");
			values.put("state",
					State.SEND_FAILED.ordinal());
			values.put("failstate",
					state.ordinal());
			break;
		default:
			values.put("state",
					state.ordinal());
			break;
		}
		updateFeedValues(XApplication.getContext(), feedId, values);
	}

	/**
	 * Updates the rows whose feed_id matches, passing the id both in the selection and as a
	 * feed_id query parameter on the URI. Only the columns present in values change.
	 */
	static void updateFeedValues(Context context, String feedId,
			ContentValues values) {
		String where = "feed_id='"
				+ feedId + "'";
		Uri.Builder builder = UnsendFeedTable.UnsendFeedColumns.CONTENT_URI.buildUpon();
		builder.appendQueryParameter("feed_id",
				feedId);
		context.getContentResolver().update(builder.build(), values, where,
				null);
	}

	/**
	 * Returns null and writes nothing when no unsend row exists for sendInfo's feed id. Otherwise
	 * the new Feed takes its id from info.getTitle(), its content and cover details from info, and
	 * its title, location and circle topic from sendInfo. The unsend row is then deleted and the
	 * Feed is saved through FeedDao.
	 */
	public static Feed convertToFeed(boolean isSubThumb,ShareInfo info, FeedSenderInfo sendInfo,
			boolean isReUpdate) {
		UnsendFeed uFeed = null;
		Context context = XApplication.getContext();
		String feedId = info.getTitle();
		Feed feed = null;
		uFeed = queryFeed(context, sendInfo.getFeedId());
		if (null != uFeed) {
			feed = new Feed();
			feed.setCreateTime(uFeed.getTime());
			feed.setFeedId(feedId);
			// When info's height is 2, a type-2 unsend feed has its photos saved again under the
			// new id, with the first photo marked SEND_DONE, and the saved feed gets type 1.
			// uFeed's photo list must not be empty on this path.
			if (info.getHeight() == 2) {
				if(uFeed.getFeedType() == 2){
					uFeed.setMediaType(1);
					uFeed.setFeedId(feedId);
					
					uFeed.getPhotos().get(0).setState(Photo.State.SEND_DONE);
					PhotoDao.saveFeedPhotos(context,
							uFeed.getFeedId(),
							uFeed.getPhotos());
				}
				feed.setFeedType(1);
				// 动态表情发送之后, feedtype 为 1
			} else {
				// Otherwise a single update moves the photo rows stored under the old feed id to
				// the new id and marks them SEND_DONE.
				feed.setFeedType(uFeed.getFeedType());
				ContentValues values = new ContentValues();
				values.put("feed_id",
						feedId);
				values.put("state",
						Photo.State.SEND_DONE.ordinal());
				String where = "feed_id='"
						+ sendInfo.getFeedId() + "'";
				context.getContentResolver().update(PhotoTable.Columns.CONTENT_URI, values,
						where, null);
			}
			feed.setContent(info.getContent());
			// ConfirmFeedParser keeps the cover's detail url, width and height and its thumbnail
			// url in ShareInfo's url, status, progress and location.
			feed.getCover().setDetailUrl(info.getUrl());
			feed.getCover().setDetailWidth(info.getStatus());
			feed.getCover().setDetailHeight(info.getProgress());
			feed.getCover().setThumbUrl(info.getLocation());
			// The cover url is the local path of the unsend cover, while the detail and thumbnail
			// urls come from info.
			feed.getCover()
					.setUrl(uFeed.getCoverLocalPath());
			feed.setHeight(info.getHeight());
			feed.setWidth(info.getWidth());
			feed.setMd5(info.getMd5());
			// Clears the create time that was copied from the unsend row above.
			if (isSubThumb) {
				feed.setCreateTime("");
			}
			feed.setThumbPath(info.getThumbPath());
			
			feed.setRemark(Feed.Remark.NEWS.name());
			
			feed.setTitle(sendInfo.getTitle());
			feed.setTags(sendInfo.getTitle());
			
			//处理feedtopic的成功逻辑
			if(sendInfo.getCircleTopic() != null){
				// On a re-upload the circle topic is not copied onto the new feed.
				if(!isReUpdate){
					feed.getCircleTopic().setSubjectName(sendInfo.getCircleTopic().getSubjectName());
					feed.getCircleTopic().setSubjectId(sendInfo.getCircleTopic().getSubjectId());
				}
			}
			
			feed.setUser(AccountPrefs.buildUserFromPrefs(context));
			feed.setLocation(sendInfo.getLocation());
			feed.setFinished(info.isFinished());
			// The unsend row is deleted before saving. The photos were already loaded into uFeed
			// by queryFeed, so they are still available to the new feed.
			context.getContentResolver()
					.delete(UnsendFeedTable.UnsendFeedColumns.CONTENT_URI,
							"feed_id='"
									+ sendInfo.getFeedId() + "'", null);
			feed.setPhotos(uFeed.getPhotos());
			FeedDao.saveFeed(context, feed, true);
		}
		return feed;
	}

	/**
	 * Writes each photo's state and sent byte count first. The row is keyed by the compressed
	 * photo id when that photo is compressed, and by its plain photo id otherwise.
	 */
	public static void updateFeedAfterUpload(FeedSenderInfo sendInfo) {
		String feedId = sendInfo.getFeedId();
		FileRecord callback = sendInfo.getUploadCallback();
		List<Photo> photos = sendInfo.getPhotos();
		for (Photo photo : photos) {
			ContentValues values = new ContentValues();
			values.put("state", photo.getState().ordinal());
			values.put("sended_size", photo.getSendedSize());
			PhotoDao.updatePhotoValues(XApplication.getContext(),
					photo.getCompress() ? photo.getCompressPhotoId() : photo.getPhotoId(), values);
		}
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		if (null != callback) {
			values.put("token",
					callback.getPath());
			values.put("expire",
					callback.getSize());
		}
		State state = sendInfo.getState();
		// Any state whose ordinal comes after SEND_DONE counts as a failure, so this depends on
		// every failure state being declared after SEND_DONE. Such a state is stored as
		// SEND_FAILED with the cause in failstate, as in updateFeedState.
		if (state.ordinal() > State.SEND_DONE.ordinal()) {
			NeoLog.info("UnsendFeedDao", "onFeedUploadFail");
			values.put("state",
					State.SEND_FAILED.ordinal());
			values.put("failstate",
					state.ordinal());
		} else {
			values.put("state",
					state.ordinal());
		}
		updateFeedValues(XApplication.getContext(), feedId, values);
	}

	/**
	 * Marks the feed SENDING and records the upload record's path and size. callback must not be
	 * null.
	 */
	public static void setSendingToken(String feedId, FileRecord callback) {
		ContentValues values = new ContentValues();
		values.put("state",
				State.SENDING.ordinal());
		values.put("token",
				callback.getPath());
		values.put("expire",
				callback.getSize());
		updateFeedValues(XApplication.getContext(), feedId, values);
	}

	/**
	 * Changes only the encodestate flag; feed_id is rewritten with the same value.
	 */
	public static void setEncodeState(Context context,String feedId,boolean encode) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		values.put("encodestate", encode);
		updateFeedValues(context, feedId, values);
	}
	public static void setCutState(Context context,String feedId,boolean cut) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		values.put("cutstate", cut);
		updateFeedValues(context, feedId, values);
	}
	/**
	 * Turns every row that is not SEND_DONE into SEND_FAILED, choosing failstate by whether a
	 * token was stored. Rows without a token get NEGOTIATE_FAILED, and rows with one get
	 * UPLOAD_FIALED. Rows that are already SEND_FAILED also match, so their earlier failstate is
	 * overwritten.
	 */
	public static void resetUnsendFeedState(Context context) {
		NeoLog.info("UnsendFeedDao", "resetUnSendedFeedState");
		ContentValues values = new ContentValues();
		values.put("state",
				State.SEND_FAILED.ordinal());
		values.put("failstate",
				State.NEGOTIATE_FAILED.ordinal());
		// unfinished feeds without a token failed while negotiating
		String where = "feed_id"
				+ " in  ( select feed_id from " + "unsend_feeds"
				+ " where " + "token"
				+ " is null and state <> "+State.SEND_DONE.ordinal()+" )";
		context.getContentResolver().update(
				UnsendFeedTable.UnsendFeedColumns.CONTENT_URI, values, where, null);
		// The same ContentValues object is reused, so it is cleared before the second update's
		// columns are added.
		values.clear();
		values.put("state",
				State.SEND_FAILED.ordinal());
		values.put("failstate",
				State.UPLOAD_FIALED.ordinal());
		// unfinished feeds with a token failed while uploading
		where = "feed_id" + " in "
				+ " ( select feed_id from " + "unsend_feeds"
				+ " where " + "token"
				+ " is not null and state <> "+State.SEND_DONE.ordinal()+" )";
		context.getContentResolver().update(UnsendFeedTable.UnsendFeedColumns.CONTENT_URI,
				values, where, null);
	}

	/**
	 * Returns rows newest first, by descending _id. The caller owns the returned cursor: close it,
	 * or pass it to readFeeds, which closes it.
	 */
	public static Cursor queryAllFeeds(Context context) {
		Uri uri = UnsendFeedTable.UnsendFeedColumns.CONTENT_URI;
		return context.getContentResolver().query(uri, null, null,
				null, "_id DESC ");
	}

	/**
	 * Reads every row without loading photos and closes the cursor even if reading fails. A null
	 * or empty cursor gives an empty list.
	 */
	public static List<UnsendFeed> readFeeds(Context context, Cursor cursor) {
		List<UnsendFeed> feeds = new ArrayList<UnsendFeed>();
		try {
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					do {
						UnsendFeed feed = readFeed(cursor, context, false);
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
	 * Synchronized on the class. Returns the first matching row with its photos loaded, or null
	 * when there is no row or the query throws, because exceptions are printed and swallowed here.
	 */
	public synchronized static UnsendFeed queryFeed(Context context, String feedId) {
		Cursor cursor = null;
		try {
			Uri uri = UnsendFeedTable.UnsendFeedColumns.CONTENT_URI;
			String where = "feed_id='" + feedId + "'";
			cursor = context
					.getContentResolver().query(
							uri,
							null,
							where,
							null,
							null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					return readFeed(cursor, context, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * With queryPhotos set, photos are loaded from PhotoDao by the row's feed_id before the
	 * columns are copied.
	 */
	public static UnsendFeed readFeed(Cursor cursor, Context context,
			boolean queryPhotos) {
		UnsendFeed feed = new UnsendFeed();
		if (queryPhotos) {
			feed.setPhotos(PhotoDao
					.queryPhotosByFeed(
							context,
							cursor.getString(cursor
									.getColumnIndex("feed_id"))));
		}
		fillFeed(cursor, feed);
		return feed;
	}

	/**
	 * Copies column values by name, and stateFromCode combines state and failstate into one state.
	 * Boolean columns come back as integers: encodestate and cutstate treat any nonzero value as
	 * true, while panorama must equal exactly 1.
	 */
	private static void fillFeed(Cursor cursor, UnsendFeed feed) {
		feed.getCover()
		.setUrl(
				cursor.getString(cursor
						.getColumnIndex("cover_url")));

		feed.getLocation()
				.setAddress(
						cursor.getString(cursor
								.getColumnIndex("location")));
		feed.setFeedId(cursor.getString(cursor
				.getColumnIndex("feed_id")));
		feed.getLocation()
				.setLatitude(
						cursor.getString(cursor
								.getColumnIndex("latitude")));
		feed.getLocation()
				.setLongitude(
						cursor.getString(cursor
								.getColumnIndex("longtitude")));
		feed.setTitle(cursor.getString(cursor
				.getColumnIndex("title")));
		feed.setTime(cursor.getString(cursor
				.getColumnIndex("time")));
		feed.setState(UnsendFeed.stateFromCode(
				cursor.getInt(cursor
						.getColumnIndex("state")),
				cursor.getInt(cursor
						.getColumnIndex("failstate"))));
		feed.setSendType(cursor.getInt(cursor
				.getColumnIndex("shareto")));
		feed.setHidden("yes".equals(cursor.getString(cursor
				.getColumnIndex("compress"))));
		feed.setTags(cursor.getString(cursor
				.getColumnIndex("tags")));
		feed.getAuthInfo()
				.setToken(
						cursor.getString(cursor
								.getColumnIndex("token")));
		feed.getAuthInfo()
				.setExpire(
						cursor.getLong(cursor
								.getColumnIndex("expire")));
		feed.setFeedType(cursor.getInt(cursor
				.getColumnIndex("feed_type")));
		feed.setVideoTime(cursor.getInt(cursor
				.getColumnIndex("video_time")));
		feed.setVideoUrl(cursor.getString(cursor
				.getColumnIndex("video_url")));
		feed.setUploaded(cursor.getInt(cursor
				.getColumnIndex("encodestate")) != 0);
		feed.setLocked(cursor.getInt(cursor
				.getColumnIndex("cutstate")) != 0);
		feed.setProgress(cursor.getInt(cursor
				.getColumnIndex("cutstarttime")));
		feed.setRetryCount(cursor.getInt(cursor
				.getColumnIndex("cutendtime")));
		feed.getCircleTopic().setSubjectId(cursor.getString(cursor
				.getColumnIndex("circle_subjectid")));
		feed.getCircleTopic().setSubjectName(cursor.getString(cursor
				.getColumnIndex("circle_subjectname")));
		feed.setPanorama(cursor.getInt(cursor
				.getColumnIndex("panorama")) == 1);
		
		feed.setTotalCount(cursor.getInt(cursor
				.getColumnIndex("grant_current")));
		feed.setSuccessCount(cursor.getInt(cursor
				.getColumnIndex("grant_all")));
		NeoLog.info("UnsendFeed", feed.toString());
	}

	/**
	 * Returns the number of rows deleted, which is 0 when no row has this feed_id.
	 */
	public static int deleteFeed(Context context, String feedId) {
		Uri.Builder builder = UnsendFeedTable.UnsendFeedColumns.CONTENT_URI.buildUpon();
		builder.appendQueryParameter("feed_id",
				feedId);
		return context.getContentResolver()
				.delete(builder.build(),
						"feed_id='" + feedId + "'", null);
	}

	/**
	 * notifyForDescendants is true, so changes to URIs below CONTENT_URI also reach the observer.
	 */
	public static void registerFeedObserver(Context context,
			ContentObserver observer) {
		context.getContentResolver().registerContentObserver(
				UnsendFeedTable.UnsendFeedColumns.CONTENT_URI, true, observer);
	}

	/**
	 * Returns ShareFlags.NONE when no row matches. The cursor is closed on every path.
	 */
	public static int getShareTo(String feedId) {
		Context context = XApplication.getContext();
		Cursor cursor = context.getContentResolver().query(
				UnsendFeedTable.UnsendFeedColumns.CONTENT_URI,
				null,
				"feed_id='" + feedId + "'",
				null, null);
		try {
			if (null != cursor && cursor.moveToFirst()) {
				return cursor.getInt(cursor
						.getColumnIndex("shareto"));
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return ShareFlags.NONE;
	}
}
