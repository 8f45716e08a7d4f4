/*
 * Builds an upload info from a kind and a local path. The builder collects both through chained
 * setters, and createSenderInfo picks the subclass for the kind and then runs initialize, which
 * gives the info its uuid and Photo.
 */
package cn.dradaria.neoshare.upload;

public class SenderInfoFactory {
	public static class SenderInfoBuilder {
		public OtherPhotoSenderInfo.PhotoSenderInfoType type;
		public String path ;
		public SenderInfoBuilder() {
		}
		
		public SenderInfoBuilder setType(OtherPhotoSenderInfo.PhotoSenderInfoType t) {
			type = t;
			return this;
		}
		
		public SenderInfoBuilder setPath(String p) {
			path = p;
		    return this;
		}
	}
	
	/**
	 * The builder's type must be one of the seven kinds, since only these branches create an info
	 * for initialize to run on. This mapping is what the casts in confirmUpload rely on; for
	 * example, REMARK_PHOTO yields a RemarkPhotoSenderInfo.
	 */
	public static OtherPhotoSenderInfo createSenderInfo(SenderInfoBuilder builder) {
		OtherPhotoSenderInfo info = null;
		
		OtherPhotoSenderInfo.PhotoSenderInfoType type = builder.type;
		if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO) {
			info = new ProfilePortraitSenderInfo(type);
		} else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_COVER_PHOTO) {
			info = new CoverPhotoSenderInfo(type);
		} else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.REMARK_PHOTO) {
			info = new RemarkPhotoSenderInfo(type);
		} else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.SUBJECT_COVER_PHOTO) {
			info = new SubjectCoverSenderInfo(type);
		} else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.CIRCLE_COVER_PHOTO) {
			info = new CoverPhotoSenderInfo(type);
		}else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.FEED_PHOTO_COMMENT) {
			info = new FeedPhotoCommentSenderInfo(type);
		}else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.ALBUM_PHOTO_COMMENT) {
			info = new AlbumPhotoCommentSenderInfo(type);
		}
		
		info.initialize(builder);
		return info;
	}
}
