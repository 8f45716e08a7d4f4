/*
 * Result of a remark confirm request: the photo name from the response, stored as photoUrl, plus
 * width and height, which stay 0 when the response omits them.
 */
package cn.dradaria.neoshare.upload;

public class PhotoRemarkInfo {
	private String photoUrl;
	private int width = 0;
	private int height = 0;
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	@Override
	public String toString() {
		return "ConfirmPhotoRemarkInfo{" +
				"mPhotoRemarkUrl='" + photoUrl + '\'' +
				", mWidth=" + width +
				", mHeight=" + height +
				'}';
	}
}
