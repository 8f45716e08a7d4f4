/*
 * Upload info used for both profile covers and circle covers; it adds nothing to the shared upload
 * state.
 */
package cn.dradaria.neoshare.upload;

public class CoverPhotoSenderInfo extends OtherPhotoSenderInfo {

	public CoverPhotoSenderInfo(PhotoSenderInfoType t) {
		super(t);
	}

	@Override
	public void initialize(SenderInfoFactory.SenderInfoBuilder builder) {
		super.initialize(builder);
	}

}
