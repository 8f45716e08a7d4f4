/*
 * Holds the original and thumbnail image URLs from the portrait confirm response, as filled in by
 * ProfilePortraitParser.
 */
package cn.dradaria.neoshare.upload;

public class HeadShotInfo {
	private String originalUrl;
	private String thumbnailUrl;
	
	
	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	
}
