/*
 * Holds one photo upload: its kind, fixed at construction, and a random uuid that is also its
 * Photo's id. It also keeps the local path, the auth FileRecord the manager sets later, and a
 * cancel flag. initialize must run before getPhoto is used, since it creates the Photo.
 */
package cn.dradaria.neoshare.upload;

import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.model.FileRecord;

import java.util.UUID;

public abstract class OtherPhotoSenderInfo {
	public enum PhotoSenderInfoType {
		PROFILE_PORTRAIT_PHOTO(1), //头像上传
		PROFILE_COVER_PHOTO(2), //背景图上传
		REMARK_PHOTO(3), //图片备注
		SUBJECT_COVER_PHOTO(4), //专题封面
		CIRCLE_COVER_PHOTO(5),//圈子封面
		FEED_PHOTO_COMMENT(6),//分享图片评论
		ALBUM_PHOTO_COMMENT(6);//相册评论
		
		int type;
		PhotoSenderInfoType(int i){
			type = i;
		}
		public int getType(){
			return type;
		}
	};
	
    private PhotoSenderInfoType type;
	protected String uuid;
	protected String filePath;
	
	protected FileRecord data;
	
	protected Photo photo; 
	
	private boolean cancelled = false;
	
	public OtherPhotoSenderInfo(PhotoSenderInfoType t) {
		type = t;
	}
	
	/**
	 * Each call makes a new random uuid, so calling it twice gives the info a different id.
	 */
	public void initialize(SenderInfoFactory.SenderInfoBuilder builder) {
	    uuid = UUID.randomUUID().toString();
		filePath = builder.path;
		photo = new Photo();
		photo.setCompress(false);
		photo.setUrl(filePath);
		photo.setState(Photo.State.IDLE);
		photo.setPhotoId(uuid);
	}
	
	public void setData(FileRecord d) {
		data = d;
	}
	public FileRecord getData() {
		return data;
	}
	
	public PhotoSenderInfoType getType() {
		return type;
	}
	
	public Photo getPhoto() {
		return photo;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	/**
	 * Keeps the photo id equal to uuid; before initialize there is no photo, so only uuid changes.
	 */
	public void setUuid(String id) {
		uuid = id;
		if (photo != null) {
			photo.setPhotoId(id);
		}
	}
	
	/**
	 * synchronized so that a cancel made on one thread is seen by the manager's checks on other
	 * threads.
	 */
	public synchronized void cancel() {
		cancelled = true;
	}
	
	public synchronized boolean isCancelled() {
		return cancelled;
	}
}
