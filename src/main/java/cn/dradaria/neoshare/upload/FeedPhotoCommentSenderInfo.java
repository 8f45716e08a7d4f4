/*
 * Upload info for a feed photo comment; the upload manager casts to this type to read the remark
 * and send it with the confirm request.
 */
package cn.dradaria.neoshare.upload;

public class FeedPhotoCommentSenderInfo extends OtherPhotoSenderInfo {

	private String remark;//备注信息
	
	public FeedPhotoCommentSenderInfo(PhotoSenderInfoType t) {
		super(t);
	}

	@Override
	public void initialize(SenderInfoFactory.SenderInfoBuilder builder) {
		super.initialize(builder);
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return remark;
	}
}
