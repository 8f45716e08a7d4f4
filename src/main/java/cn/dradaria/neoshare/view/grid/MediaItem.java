/*
 * Describes a media entry the grid can lay out. Subclasses report aspect ratio, span, media and
 * feed ids, contest links, a thumbnail URL and kind flags (GIF, video, panorama, half-width, fit
 * mode), while width and height are written onto the item by the row layout to fix its on-screen
 * size.
 */
package cn.dradaria.neoshare.view.grid;

import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.discovery.model.OfficialContest;

public abstract class MediaItem {
	protected int width;
	protected int height;

	protected float aspectRatio = -1.0f;


	public int getWidth() {
		return this.width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return this.height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public abstract boolean isGif();
	public abstract boolean isPanorama();

	public abstract int getMediaId();
	
	public abstract OfficialContest getOfficialContest();

	public abstract Contest getContest();

	public abstract int getSpan();

	public abstract String getThumbnailUrl(int span);

	public abstract float getAspectRatio();

	public abstract boolean isHalfWidth();

	public abstract boolean isFitHeight();

	public abstract boolean isFitWidth();
	
	public abstract int getFeedId();
	public abstract boolean isVideo();
}
