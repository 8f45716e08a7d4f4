/*
 * Reads and writes photo rows through the content resolver at PhotoTable.Columns.CONTENT_URI,
 * turning Photo and ExifInfo objects into ContentValues keyed by column name and back again.
 * replaceFeedPhotos and saveFeedPhotos first clear a feed's rows, then use hasPhoto to skip photo
 * ids that are still stored. savePendingPhoto and markSendDone each insert a single row carrying a
 * state ordinal. Reads go through photoFromCursor, which also calls exifFromCursor, so every
 * column name used here must match those created in PhotoTable. Some methods take a Context and
 * others reach the resolver through XApplication.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.exif.ExifReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

public class PhotoDao {

	/**
	 * Inserts one row exactly as given; the keys of values are column names of the photos table,
	 * and the Uri returned by insert is dropped.
	 */
	public static void insertValues(Context context, ContentValues values) {
		context.getContentResolver().insert(
				PhotoTable.Columns.CONTENT_URI, values);
	}

	/**
	 * Sends the whole array in a single bulkInsert call; replaceFeedPhotos passes it an array
	 * already trimmed to the rows it built.
	 */
	public static void bulkInsertValues(Context context, ContentValues[] values) {
		context.getContentResolver().bulkInsert(
				PhotoTable.Columns.CONTENT_URI, values);
	}

	/**
	 * A null feedId removes the where clause, so every row in the table is deleted, not only the
	 * rows that have no feed.
	 */
	public static void deletePhotosByFeed(Context context, String feedId) {
		if (feedId == null) {
			context.getContentResolver().delete(PhotoTable.Columns.CONTENT_URI,
					null, null);
		} else {
			String where = "feed_id=?";
			context.getContentResolver().delete(PhotoTable.Columns.CONTENT_URI,
					where, new String[] { feedId });
		}
	}

	/**
	 * 获取指定FeedId的photo列表
	 * 
	 * 
	 * @param context
	 * @return List<Photo>
	 */
	public static List<Photo> queryPhotosByFeed(Context context, String feedId) {
		// A null feedId fails the assertion at once instead of being bound as a query argument.
		Assert.assertNotNull(feedId);

		List<Photo> photos = new ArrayList<Photo>();

		String where = "feed_id=?";

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					PhotoTable.Columns.CONTENT_URI, null, where,
					new String[] { feedId }, null);

			// A null cursor and an empty result both give the empty list, never null, and the
			// finally block still closes any non-null cursor.
			if (cursor == null || !cursor.moveToFirst()) {
				return photos;
			}

			// moveToFirst has already placed the cursor on the first row, so the do-while reads
			// that row before advancing, and each row becomes a new Photo.
			do {
				Photo photo = photoFromCursor(cursor);
				photos.add(photo);
			} while (cursor.moveToNext());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return photos;
	}

	public static void updatePhotoValues(Context context, String photoId,
			ContentValues values) {
		// String.valueOf turns a null photoId into the text "null", so that call matches only rows
		// whose photo_id is that literal text.
		String where = "photo_id=?";
		context.getContentResolver().update(PhotoTable.Columns.CONTENT_URI,
				values, where, new String[] { String.valueOf(photoId) });
	}

	/**
	 * Returns true when at least one row has this photo_id; a null cursor, zero rows or any
	 * exception from the query all give false, and the cursor is closed in every case.
	 */
	public static boolean hasPhoto(Context context, String photoId) {
		Cursor cursor = null;
		try {
			String where = "photo_id=?";
			cursor = context.getContentResolver().query(
					PhotoTable.Columns.CONTENT_URI, null, where,
					new String[] { String.valueOf(photoId) }, null);
			if (cursor == null) {
				return false;
			}

			if (cursor.getCount() != 0) {
				return true;
			}
		} catch (Exception e) {
			// a failed query counts as not saved
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return false;
	}

	public static void setRealUrl(String photoId, String realUrl) {
		String where = "photo_id=?";

		ContentValues values = new ContentValues();
		values.put("real_url", realUrl);

		// Uses the application-wide resolver, so no caller Context is needed; only the real_url
		// column of matching rows changes.
		XApplication.getXContentResolver().update(
				PhotoTable.Columns.CONTENT_URI, values, where,
				new String[] { String.valueOf(photoId) });
	}

	/**
	 * Returns the first matching row as a Photo, or null when the cursor is null or empty; a null
	 * photoId fails the assertion before any query runs.
	 */
	public static Photo queryPhoto(String photoId) {

		Cursor cursor = null;
		Assert.assertNotNull(photoId);

		String where = "photo_id=?";

		try {
			cursor = XApplication.getContext().getContentResolver()
					.query(PhotoTable.Columns.CONTENT_URI, null, where,
							new String[] { photoId }, null);

			if (cursor == null) {
				return null;
			}
			
			if (cursor.getCount() == 0) {
				return null;
			}

			if (!cursor.moveToFirst()) {
				return null;
			}

			// Only the first row is read, even if several rows share this photo_id.
			return photoFromCursor(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * 先删除所有feedID为指定参数的photo，然后批量插入新的photo
	 * 
	 * @param context
	 * @param feedId
	 * @param photos
	 */
	public static void replaceFeedPhotos(Context context, String feedId,
			List<Photo> photos) {
		// The delete runs before the empty check, so a null or empty list still clears the feed's
		// rows, and a null feedId clears the whole table.
		deletePhotosByFeed(context, feedId);

		if (photos == null || photos.size() == 0) {
			return;
		}

		int count = 0;
		ContentValues[] values = new ContentValues[photos.size()];
		for (int i = 0; i < photos.size(); i++) {
			Photo photo = photos.get(i);
			// This feed's rows were just deleted, so a hit here means the id is stored under
			// another feed; the photo is skipped and its array slot stays unused.
			if (hasPhoto(context, photo.getPhotoId())) {
				continue;
			}

			ContentValues value = new ContentValues();

			if (!TextUtils.isEmpty(photo.getUrl())) {
				value.put("local_path",
						photo.getUrl());
			}

			if (!TextUtils.isEmpty(photo.getThumbPath())) {
				value.put("thumb_url",
						photo.getThumbPath());
			}

			if (!TextUtils.isEmpty(photo.getDetailPath())) {
				value.put("detail_url",
						photo.getDetailPath());
			}

			if (!TextUtils.isEmpty(photo.getOriginPath())) {
				value.put("origin_url",
						photo.getOriginPath());
			}
			if (!TextUtils.isEmpty(photo.getRealUrl())) {
				value.put("real_url",
						photo.getRealUrl());
			}

			// feed_id, state (as the enum ordinal) and photo_id are always written; other columns
			// are written only when non-empty, or above zero for width and height, and stay null
			// otherwise.
			value.put("feed_id", feedId);
			value.put("state",
					photo.getState().ordinal());
			value.put("photo_id", photo.getPhotoId());
			if (!TextUtils.isEmpty(photo.getExifInfo().getModel())) {
				value.put("model", photo.getExifInfo()
						.getModel());
			}

			if (!TextUtils.isEmpty(photo.getExifInfo().getAperture())) {
				value.put("aperture", photo
						.getExifInfo().getAperture());
			}

			if (!TextUtils.isEmpty(photo.getExifInfo().getShutter())) {
				value.put("shutter", photo
						.getExifInfo().getShutter());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getIso())) {
				value.put("iso", photo.getExifInfo()
						.getIso());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getFocal())) {
				value.put("focal", photo.getExifInfo()
						.getFocal());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getMaker())) {
				value.put("maker", photo.getExifInfo()
						.getMaker());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getWhiteBalance())) {
				value.put("whiteBalance", photo
						.getExifInfo().getWhiteBalance());
			}

			if (photo.getExifInfo().getWidth() > 0) {
				value.put("width", photo.getExifInfo()
						.getWidth());
			}

			if (photo.getExifInfo().getHeight() > 0) {
				value.put("height", photo
						.getExifInfo().getHeight());
			}

			if (!TextUtils.isEmpty(photo.getExifInfo().getTime())) {
				value.put("time", photo.getExifInfo()
						.getTime());
			}

			if (!TextUtils.isEmpty(photo.getExifInfo().getFlash())) {
				value.put("flash", photo.getExifInfo()
						.getFlash());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getOrientation())) {
				value.put("orientation", photo
						.getExifInfo().getOrientation());
			}
			if (!TextUtils.isEmpty(photo.getDescription())) {
				value.put("description",
						photo.getDescription());
			}

			// count advances only for rows that were built, so it falls behind i once any photo is
			// skipped.
			values[count++] = value;
		}

		// Trims the unused tail: with 5 photos and 2 skipped, count is 3 and only values[0] to
		// values[2] are inserted.
		bulkInsertValues(context, Arrays.copyOf(values, count));
	}

	/**
	 * 批量插入之前没有保存的photo
	 * 
	 * @param context
	 * @param feedId
	 * @param photos
	 */
	public static void saveFeedPhotos(Context context, String feedId,
			List<Photo> photos) {
		// Unlike replaceFeedPhotos, a null or empty list returns before the delete, so the feed's
		// existing rows stay.
		if (photos == null || photos.size() <= 0) {
			return;
		}
		deletePhotosByFeed(context, feedId);

		// Each row is inserted with its own insert call as soon as it is built, rather than
		// collected for bulkInsert.
		for (Photo photo : photos) {
			if (hasPhoto(context, photo.getPhotoId())) {
				continue;
			}

			ContentValues value = new ContentValues();

			if (!TextUtils.isEmpty(photo.getUrl())) {
				value.put("local_path",
						photo.getUrl());
			}

			if (!TextUtils.isEmpty(photo.getThumbPath())) {
				value.put("thumb_url",
						photo.getThumbPath());
			}

			if (!TextUtils.isEmpty(photo.getDetailPath())) {
				value.put("detail_url",
						photo.getDetailPath());
			}

			if (!TextUtils.isEmpty(photo.getOriginPath())) {
				value.put("origin_url",
						photo.getOriginPath());
			}

			if (!TextUtils.isEmpty(photo.getRealUrl())) {
				value.put("real_url",
						photo.getRealUrl());
			}

			value.put("feed_id", feedId);
			value.put("state",
					photo.getState().ordinal());
			value.put("photo_id", photo.getPhotoId());

			if (!TextUtils.isEmpty(photo.getExifInfo().getModel())) {
				value.put("model", photo.getExifInfo()
						.getModel());
			}

			if (!TextUtils.isEmpty(photo.getExifInfo().getAperture())) {
				value.put("aperture", photo
						.getExifInfo().getAperture());
			}

			if (!TextUtils.isEmpty(photo.getExifInfo().getShutter())) {
				value.put("shutter", photo
						.getExifInfo().getShutter());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getIso())) {
				value.put("iso", photo.getExifInfo()
						.getIso());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getFocal())) {
				value.put("focal", photo.getExifInfo()
						.getFocal());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getMaker())) {
				value.put("maker", photo.getExifInfo()
						.getMaker());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getWhiteBalance())) {
				value.put("whiteBalance", photo
						.getExifInfo().getWhiteBalance());
			}

			if (photo.getExifInfo().getWidth() > 0) {
				value.put("width", photo.getExifInfo()
						.getWidth());
			}

			if (photo.getExifInfo().getHeight() > 0) {
				value.put("height", photo
						.getExifInfo().getHeight());
			}

			if (!TextUtils.isEmpty(photo.getExifInfo().getTime())) {
				value.put("time", photo.getExifInfo()
						.getTime());
			}

			if (!TextUtils.isEmpty(photo.getExifInfo().getFlash())) {
				value.put("flash", photo.getExifInfo()
						.getFlash());
			}
			if (!TextUtils.isEmpty(photo.getExifInfo().getOrientation())) {
				value.put("orientation", photo
						.getExifInfo().getOrientation());
			}
			LogUtil2.logInfoTag("zpy", "savePhoto desc = " + photo.getDescription());
			if (!TextUtils.isEmpty(photo.getDescription())) {
				value.put("description",
						photo.getDescription());
			}
			// These four columns are written here but not by replaceFeedPhotos; the stored value
			// is whatever each OrFallback getter returns.
			if (!TextUtils.isEmpty(photo.getLtUrlOrFallback())) {
				value.put("lt_url",
						photo.getLtUrlOrFallback());
			}
			if (!TextUtils.isEmpty(photo.getFtUrlOrFallback())) {
				value.put("ft_url",
						photo.getFtUrlOrFallback());
			}
			if (!TextUtils.isEmpty(photo.getXtUrlOrFallback())) {
				value.put("xt_url",
						photo.getXtUrlOrFallback());
			}
			if (!TextUtils.isEmpty(photo.getMtUrlOrFallback())) {
				value.put("mt_url",
						photo.getMtUrlOrFallback());
			}
			
			// oss_deal is written only when positive and is otherwise left null in the new row.
			if(photo.getOssDeal() > 0) {
				value.put("oss_deal",
						photo.getOssDeal());
			}
			NeoLog.info("PhotoDao", "saveFeedPhotoList oss:" + photo.getOssDeal());

			insertValues(context, value);
		}
	}

	/**
	 * Goes through updatePhotoValues with the application context and changes only width and
	 * height of rows with this photo_id.
	 */
	public static void updatePhotoSize(int width, int height, String photoId) {
		ContentValues values = new ContentValues();
		values.put("width", width);
		values.put("height", height);
		updatePhotoValues(XApplication.getContext(), photoId, values);
	}

	/**
	 * Inserts a new row rather than updating an existing one, with state SEND_DONE, the thumb path
	 * and the exif size; feed_id and the other columns stay null.
	 */
	public static void markSendDone(Context context, Photo photo) {
		ContentValues values = new ContentValues();
		values.put("state", Photo.State.SEND_DONE
				.ordinal());
		values.put("photo_id", photo.getPhotoId());
		values.put("thumb_url", photo.getThumbPath());
		values.put("height", photo.getExifInfo()
				.getHeight());
		values.put("width", photo.getExifInfo()
				.getWidth());
		insertValues(context, values);
	}

	/**
	 * For a compressed photo the row takes the compressed id and stores the compressed local path
	 * as thumb_url; otherwise thumb_url repeats the original local path. photoFromCursor later
	 * reads thumb_url into both thumbUrl and compressLocalPath.
	 */
	public static void savePendingPhoto(Context context, Photo photo) {
		ContentValues values = new ContentValues();
		values.put("local_path", photo.getUrl());
		values.put("state", Photo.State.IDLE.ordinal());
		if (photo.getCompress()) {
			values.put("photo_id",
					photo.getCompressPhotoId());
			values.put("thumb_url",
					photo.getCompressLocalPath());
		} else {
			values.put("thumb_url", photo.getUrl());
			values.put("photo_id", photo.getPhotoId());
		}
		try {
			// Reading the exif also replaces the ExifInfo on the caller's photo; if the read or
			// the size lookup throws, the row is still inserted, just without width and height.
			photo.setExifInfo(ExifReader.readExifInfo(photo.getUrl()));
			values.put("height", photo.getExifInfo()
					.getHeight());
			values.put("width", photo.getExifInfo()
					.getWidth());
		} catch (Exception e) {
			// the size is left out when the exif cannot be read
		}
		insertValues(context, values);
	}

	/**
	 * Maps the cursor's current row into a new Photo without moving the cursor, so the caller must
	 * already have positioned it on a row.
	 */
	public static Photo photoFromCursor(Cursor cursor) {
		Photo photo = new Photo();
		photo.setUrl(cursor.getString(cursor
				.getColumnIndex("local_path")));
		photo.setThumbUrl(cursor.getString(cursor
				.getColumnIndex("thumb_url")));
		photo.setCompressLocalPath(cursor.getString(cursor
				.getColumnIndex("thumb_url")));
		photo.setDetailUrl(cursor.getString(cursor
				.getColumnIndex("detail_url")));
		photo.setOriginUrl(cursor.getString(cursor
				.getColumnIndex("origin_url")));
		photo.setFeedId(cursor.getString(cursor
				.getColumnIndex("feed_id")));
		photo.setPhotoId(cursor.getString(cursor
				.getColumnIndex("photo_id")));

		photo.setRealUrl(cursor.getString(cursor
				.getColumnIndex("real_url")));

		int state = cursor.getInt(cursor
				.getColumnIndex("state"));

		// The cases 0 to 5 must stay in step with the ordinal() values the save methods store; any
		// other number falls back to IDLE.
		Photo.State pstate = Photo.State.IDLE;

		switch (state) {
		case 0:
			pstate = Photo.State.IDLE;
			break;
		case 1:
			pstate = Photo.State.WAITING;
			break;
		case 2:
			pstate = Photo.State.SENDING;
			break;
		case 3:
			pstate = Photo.State.SEND_FAILED;
			break;
		case 4:
			pstate = Photo.State.SEND_DONE;
			break;
		case 5:
			pstate = Photo.State.SAVE_ONLY;
			break;
		}
		photo.setState(pstate);

		photo.setSendedSize(cursor.getLong(cursor
				.getColumnIndex("sended_size")));

		// The same row supplies the exif fields through exifFromCursor.
		photo.setExifInfo(exifFromCursor(cursor));

		photo.setDescription(cursor.getString(cursor
				.getColumnIndex("description")));
		photo.setLtUrl(cursor.getString(cursor
				.getColumnIndex("lt_url")));
		photo.setFtUrl(cursor.getString(cursor
				.getColumnIndex("ft_url")));
		photo.setXtUrl(cursor.getString(cursor
				.getColumnIndex("xt_url")));
		photo.setMtUrl(cursor
				.getString(cursor.getColumnIndex("mt_url")));
		photo.setOssDeal(cursor
				.getInt(cursor.getColumnIndex("oss_deal")));
		
		return photo;
	}

	/**
	 * Puts all twelve exif fields, nulls and zero sizes included, unlike the save methods that
	 * skip empty ones; updateExif therefore overwrites every exif column of the rows it matches.
	 */
	public static ContentValues exifToValues(ExifInfo info) {
		ContentValues values = new ContentValues();
		values.put("model", info.getModel());
		values.put("aperture", info.getAperture());
		values.put("shutter", info.getShutter());
		values.put("iso", info.getIso());
		values.put("focal", info.getFocal());
		values.put("maker", info.getMaker());
		values.put("whiteBalance",
				info.getWhiteBalance());
		values.put("width", info.getWidth());
		values.put("height", info.getHeight());
		values.put("time", info.getTime());
		values.put("flash", info.getFlash());
		values.put("orientation",
				info.getOrientation());
		return values;
	}

	public static void updateExif(Context context, String photoId,
			ExifInfo exif) {
		ContentValues values = exifToValues(exif);
		String where = "photo_id=?";
		context.getContentResolver().update(PhotoTable.Columns.CONTENT_URI,
				values, where, new String[] { String.valueOf(photoId) });
	}

	/**
	 * Reads the twelve exif columns from the current row and neither moves nor closes the cursor.
	 */
	public static ExifInfo exifFromCursor(Cursor cursor) {
		ExifInfo info = new ExifInfo();
		info.setModel(cursor.getString(cursor
				.getColumnIndex("model")));
		info.setAperture(cursor.getString(cursor
				.getColumnIndex("aperture")));
		info.setShutter(cursor.getString(cursor
				.getColumnIndex("shutter")));
		info.setIso(cursor.getString(cursor
				.getColumnIndex("iso")));
		info.setFocal(cursor.getString(cursor
				.getColumnIndex("focal")));
		info.setMaker(cursor.getString(cursor
				.getColumnIndex("maker")));
		info.setWidth(cursor.getInt(cursor
				.getColumnIndex("width")));
		info.setHeight(cursor.getInt(cursor
				.getColumnIndex("height")));
		info.setFlash(cursor.getString(cursor
				.getColumnIndex("flash")));
		info.setWhiteBalance(cursor.getString(cursor
				.getColumnIndex("whiteBalance")));
		info.setOrientation(cursor.getString(cursor
				.getColumnIndex("orientation")));
		info.setTime(cursor.getString(cursor
				.getColumnIndex("time")));
		return info;
	}

}
