/*
 * Extends Feed with award details: a count, a name, a description and an image URL. Two of them
 * ride on accessors whose names say something else.
 */
package cn.dradaria.neoshare.circle.model;

import cn.dradaria.neoshare.feed.model.Feed;

public class CircleTopicAwardFeed extends Feed {
	
    private int count;
	
	private String awardName;
	
	private String awardDescription;
	/**
	 *设置图片显示URL
	 */
	private String awardImage;


	public String getAwardImage() {
		return awardImage;
	}

	public void setAwardImage(String awardImage) {
		this.awardImage = awardImage;
	}

	/**
	 * In this subclass the inherited type2 accessors read and write the award count, not a type
	 * value.
	 */
	@Override
	public int getType2() {
		return count;
	}

	@Override
	public void setType2(int type) {
		this.count = type;
	}

	public String getApp() {
		return awardName;
	}

	/**
	 * Stores the given string unchanged as the award name, which getApp returns; nothing is
	 * parsed.
	 */
	public void parseDate(String date) {
		awardName = date;
	}


	public String getAwardDescription() {
		return awardDescription;
	}

	public void setAwardDescription(String summary) {
		awardDescription = summary;
	}
}
