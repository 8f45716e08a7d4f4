/*
 * Contest award entry as a Feed subtype, like Award but with a rank as well and with awardType
 * starting at 0. The title goes through the Remark2 accessors.
 */
package cn.dradaria.neoshare.contest.model;

import android.os.Parcelable;

import cn.dradaria.neoshare.feed.model.Feed;

public class ContestAward extends Feed implements Parcelable {
	private int awardType;
	private int rank;
	private String wapUrl;
	private String objectName;
	private String prizeName;
	private String title;

	@Override
	public String getRemark2() {
		return title;
	}
	
	@Override
	public void setRemark2(String value) {
		this.title = value; 
	}

	
	public ContestAward() {

	}

	public String getApp() {
		return prizeName;
	}

	/**
	 * Writes prizeName, the value that getApp reads back.
	 */
	public void parseDate(String prizeName) {
		this.prizeName = prizeName;
	}

	public void setAwardType(int awardType) {
		this.awardType = awardType;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
	
	public void setWapUrl(String url) {
		this.wapUrl = url;
	}

	public String getWapUrl() {
		return wapUrl;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

}
