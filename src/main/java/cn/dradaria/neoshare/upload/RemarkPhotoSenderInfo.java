/*
 * Upload info for a photo remark; the manager casts to this type to read the remark for the
 * confirm request.
 */
package cn.dradaria.neoshare.upload;

public class RemarkPhotoSenderInfo extends OtherPhotoSenderInfo {
	private String remark;//备注信息
	
	public RemarkPhotoSenderInfo(PhotoSenderInfoType t) {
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
