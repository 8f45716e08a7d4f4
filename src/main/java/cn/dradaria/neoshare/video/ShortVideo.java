package cn.dradaria.neoshare.video;

/**
 * One recorded clip of a short video: its file and its length in ms.
 */
public class ShortVideo {
	private long mDuration;
	private String mPath;

	public ShortVideo(long duration, String path) {
		mDuration = duration;
		mPath = path;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public String getPath() {
		return mPath;
	}
}
