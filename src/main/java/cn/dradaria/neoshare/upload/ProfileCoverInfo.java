/*
 * Holds the cover URL returned by the profile cover confirm request.
 */
package cn.dradaria.neoshare.upload;

public class ProfileCoverInfo {
	private String coverUrl;

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	
}
