/*
 * Upload info for an album photo comment, adding a settable remark to the state every upload info
 * shares.
 */
package cn.dradaria.neoshare.upload;

public class AlbumPhotoCommentSenderInfo extends OtherPhotoSenderInfo {

	private String remark ;//备注信息
	public AlbumPhotoCommentSenderInfo(PhotoSenderInfoType t) {
		super(t);
	}

	@Override
	public void initialize(SenderInfoFactory.SenderInfoBuilder builder) {
		super.initialize(builder);
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}

}
