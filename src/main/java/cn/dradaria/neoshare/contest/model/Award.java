/*
 * Holds one award entry as a Feed subtype: prize name, award type, link, object name and a title
 * read and written through the Remark2 accessors. It has only plain setters and getters, and
 * toString joins the fields into one line for logging.
 */
package cn.dradaria.neoshare.contest.model;

import android.os.Parcelable;

import cn.dradaria.neoshare.feed.model.Feed;

public class Award extends Feed implements Parcelable {
	/**
	 * Starts at 1 until setAwardType replaces it; no getter reads it, and it shows only in
	 * toString.
	 */
	private int awardType = 1;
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

	public Award() {

	}

	public String getApp() {
		return prizeName;
	}

	public void parseDate(String prizeName) {
		this.prizeName = prizeName;
	}

	public void setAwardType(int awardType) {
		this.awardType = awardType;
	}

	public String getWapUrl() {
		return wapUrl;
	}
	
	public void setWapUrl(String url) {
		this.wapUrl = url;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	
    @Override
	public String toString() {		
		return "wap_url:"+wapUrl+" objectName:"+objectName+" awardType:"+awardType+" prizeName:"+prizeName; 
	}


}
