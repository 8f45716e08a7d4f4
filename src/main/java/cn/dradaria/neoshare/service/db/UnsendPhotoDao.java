/*
 * Writes the photo rows of a feed that is being sent, and later updates their progress, all
 * through PhotoDao. saveSendingPhotos inserts one IDLE row per photo under the feed id, adding
 * paths and EXIF data when its flag is set. updatePhotoState and updateSendedSize then change a
 * row's state or sent size, looked up by photo id.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.Photo.State;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.exif.ExifReader;

import java.util.List;

public class UnsendPhotoDao {
	/**
	 * Each photo gets its own insert, so an empty list inserts nothing. The photo_id stored
	 * depends on isCompress, and later updates must use that same id to find the row.
	 */
	public static void saveSendingPhotos(List<Photo> photos, String feedId, boolean isPhoto, boolean isCompress) {
		NeoLog.debug("UnsendPhotoDao", "saveSendingPhotos");
		for (Photo photo : photos) {
			NeoLog.debug("UnsendPhotoDao", "saveSendingPhotos --> " + photo);
			ContentValues values = new ContentValues();

			values.put("feed_id", feedId);
			values.put("state", Photo.State.IDLE.ordinal());
			values.put("local_path", photo.getUrl());
			// Optional paths are put only when they are non-empty, so empty strings leave those
			// columns unset.
			if(isPhoto){
				NeoLog.debug("UnsendPhotoDao" , "isPhoto true");
				if (!TextUtils.isEmpty(photo.getThumbPath()))
					values.put("thumb_url", photo.getThumbPath());
				if (!TextUtils.isEmpty(photo.getDetailPath()))
					values.put("detail_url",
							photo.getDetailPath());
				if (!TextUtils.isEmpty(photo.getOriginPath()))
					values.put("origin_url",
							photo.getOriginPath());
				if (!TextUtils.isEmpty(photo.getRealUrl()))
					values.put("real_url", photo.getRealUrl());
				if (!TextUtils.isEmpty(photo.getDescription()))
					values.put("description",
							photo.getDescription());
				if (!TextUtils.isEmpty(photo.getLtUrlOrFallback()))
					values.put("lt_url",
							photo.getLtUrlOrFallback());
				if (!TextUtils.isEmpty(photo.getFtUrlOrFallback()))
					values.put("ft_url",
							photo.getFtUrlOrFallback());
				if (!TextUtils.isEmpty(photo.getXtUrlOrFallback()))
					values.put("xt_url",
							photo.getXtUrlOrFallback());
				if (!TextUtils.isEmpty(photo.getMtUrlOrFallback()))
					values.put("mt_url",
							photo.getMtUrlOrFallback());
				if(photo.getOssDeal() > 0)
					values.put("oss_deal", photo.getOssDeal());
				
				// When the photo has a url, EXIF is read from that file and stored back on the
				// photo. Otherwise the photo's existing EXIF info is used, and it must not be
				// null.
				ExifInfo exifInfo;
				if (!TextUtils.isEmpty(photo.getUrl())) {
					exifInfo = ExifReader.read(photo.getUrl());
					photo.setExifInfo(exifInfo);
				} else {
					exifInfo = photo.getExifInfo();
				}
				
				values.put("model", exifInfo.getModel());
				values.put("aperture", exifInfo.getAperture());
				values.put("shutter", exifInfo.getShutter());
				values.put("iso", exifInfo.getIso());
				values.put("focal", exifInfo.getFocal());
				values.put("maker", exifInfo.getMaker());
				values.put("whiteBalance", exifInfo.getWhiteBalance());
				values.put("width", exifInfo.getWidth());
				values.put("height", exifInfo.getHeight());
				values.put("time", exifInfo.getTime());
				values.put("flash", exifInfo.getFlash());
				values.put("orientation", exifInfo.getOrientation());
				
			} else {
				NeoLog.debug("UnsendPhotoDao" , "isPhoto false");
			}
			if(isCompress) 
				values.put("photo_id", photo.getCompressPhotoId());
			else 
				values.put("photo_id", photo.getPhotoId());
			PhotoDao.insertValues(XApplication.getContext(), values);
		}
	}

	/**
	 * Stores the state as its ordinal, the same encoding saveSendingPhotos uses for IDLE.
	 */
	public static void updatePhotoState(String photoId, State state) {
		ContentValues values = new ContentValues();
		values.put("photo_id", photoId);
		values.put("state", state.ordinal());
		PhotoDao.updatePhotoValues(XApplication.getContext(), photoId, values);
	}

	/**
	 * Changes only sended_size; the row's state is left as it was.
	 */
	public static void updateSendedSize(long sendedSize, String photoId) {
		ContentValues values = new ContentValues();
		values.put("sended_size", sendedSize);
		PhotoDao.updatePhotoValues(XApplication.getContext(), photoId, values);
	}
}
