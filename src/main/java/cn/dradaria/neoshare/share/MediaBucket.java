/*
 * Holds one media folder's id, item count, name and display image path, plus a TYPE tag that the
 * constructor sets.
 */
package cn.dradaria.neoshare.share;

/**
 * 媒体文件的父文件夹bucket实体类，文件夹即bucket,bucket即文件夹
 */
public class MediaBucket {
	/**
	 * 父文件夹的id
	 */
	private int bucketId;
	/**
	 * 照片的数量
	 */
	private int count;
	/**
	 * 父文件夹名字
	 */
	private String bucketName;
	/**
	 * 父文件夹中的显示图片
	 */
	public String bucketMediaPath;
	
	/**
	 * Media kind of the bucket; NONE is only the initial value, which the constructor replaces.
	 */
	private TYPE bucketType = TYPE.NONE;

	public MediaBucket(TYPE t) {
		bucketType = t;
	}

	public int getBucketId() {
		return bucketId;
	}

	public void setBucketId(int buickId) {
		this.bucketId = buickId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	/**
	 * 得到显示图片的路径
	 */
	public String getBucketMediaPath() {
		return bucketMediaPath;
	}
	/**
	 * 设置显示图片的路径
	 */
	public void setBucketMediaPath(String bucketMediaPath) {
		this.bucketMediaPath = bucketMediaPath;
	}
	/**
	 * Equality and hash use only bucketId, so buckets with the same id but different names or
	 * counts count as one in sets and maps; id 5 hashes to 31 × 1 + 5 = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + bucketId;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediaBucket other = (MediaBucket) obj;
		if (bucketId != other.bucketId)
			return false;
		return true;
	}

	public enum TYPE{
		NONE, IMAGE, VIDEO, BOTH;
	}

	@Override
	public String toString() {
		return "MediaBucket [count=" + count + ", buickId=" + bucketId
				+ ", bucketName=" + bucketName + ", bucketMediaPath="
				+ bucketMediaPath + "]";
	}
}
