/*
 * Mutable holder for one media item's metadata: offset string, comment, spherical label, size,
 * bitrate, file size, duration, creation time and gyro samples. Values arrive through setters, and
 * toString formats them for logging. mError has no setter here, and ARMetadataRetriever caches an
 * instance only while it reads 0.
 */
package com.melsatra.insta360.arutils.metadata;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ARMetadata {
	/**
	 * Zero means success; the retriever retries on any other value and does not cache it.
	 */
	int mError = 0;
	String mOffset;
	String mComment;
	String mSpherical;
	int mWidth;
	int mHeight;
	int mBitrate;
	long mFileSize;
	long mDurtation;
	long mCreateTime;
	float[] mGyroData;

	public String getOffset() {
		return mOffset;
	}

	public void setOffset(String mOffset) {
		this.mOffset = mOffset;
	}

	public void setComment(String mComment) {
		this.mComment = mComment;
	}

	public String getComment() {
		return mComment;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	/**
	 * Widens the int field to long, so values above Integer.MAX_VALUE still cannot be stored.
	 */
	public long getBitrate() {
		return mBitrate;
	}

	public void setBitrate(int mBitrate) {
		this.mBitrate = mBitrate;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long mFileSize) {
		this.mFileSize = mFileSize;
	}

	public long getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(long mCreateTime) {
		this.mCreateTime = mCreateTime;
	}

	public void setDurtation(long mDurtation) {
		this.mDurtation = mDurtation;
	}

	public long getDurtation() {
		return mDurtation;
	}

	public float[] getGyroData() {
		return mGyroData;
	}

	public void setGyroData(float[] gyroData) {
		this.mGyroData = gyroData;
	}

	public int getError() {
		return mError;
	}

	public String getSpherical() {
		return mSpherical;
	}

	public void setSpherical(String sspherical) {
		this.mSpherical = sspherical;
	}

	@Override
	public String toString() {
		// The gyro array follows the formatted time with no label or separator, so a line reads
		// like "mCreateTime=<time>[0.5,1.0,], mError=0".
		return "ARMetadata{" +
				"mOffset='" + mOffset + '\'' +
				", mComment='" + mComment + '\'' +
				", mWidth=" + mWidth +
				", mHeight=" + mHeight +
				", mBitrate=" + mBitrate +
				", mFileSize=" + mFileSize +
				", mDurtation=" + mDurtation +
				", mCreateTime=" + getDateTime(mCreateTime) + getGyroString() +
				", mError=" + mError +
				", mSpherical=" + mSpherical +
				'}';
	}

	/**
	 * Returns an empty string when there is no gyro data; otherwise each value gets a trailing
	 * comma, so {0.5, 1.0} renders as [0.5,1.0,].
	 */
	private String getGyroString() {
		StringBuilder sb = new StringBuilder();
		if (mGyroData != null) {
			sb.append("[");
			for (float f : mGyroData) {
				sb.append(f).append(",");
			}
			sb.append("]");
		}
		return sb.toString();
	}

	/**
	 * Treats the stored time as seconds since the epoch, multiplying by 1000 to get the
	 * milliseconds Date expects. It formats in the default time zone with a new formatter on each
	 * call.
	 */
	private String getDateTime(long timesamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/ HH:mm:ss");
		return sdf.format(new Date(1000 * timesamp));
	}
}
