/*
 * Upload info for a profile portrait; it adds nothing to the shared upload state.
 */
package cn.dradaria.neoshare.upload;

public class ProfilePortraitSenderInfo extends OtherPhotoSenderInfo {

	public ProfilePortraitSenderInfo(PhotoSenderInfoType t) {
		super(t);
	}

	@Override
	public void initialize(SenderInfoFactory.SenderInfoBuilder builder) {
		super.initialize(builder);
	}

}
