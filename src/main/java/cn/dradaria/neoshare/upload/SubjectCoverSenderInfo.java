/*
 * Upload info for a subject cover; it adds nothing to the shared upload state.
 */
package cn.dradaria.neoshare.upload;

public class SubjectCoverSenderInfo extends OtherPhotoSenderInfo {

	public SubjectCoverSenderInfo(PhotoSenderInfoType t) {
		super(t);
	}

	@Override
	public void initialize(SenderInfoFactory.SenderInfoBuilder builder) {
		super.initialize(builder);
	}

}
