/*
 * Serializable holder for a topic's data, with accessors only for its id, name and cover URL; the
 * other four fields have none.
 */
package cn.dradaria.neoshare.type;

import java.io.Serializable;

public class Topic implements Serializable{
  /**
   * Starts as "" rather than null, so getTopicId returns "" before any set, while the other
   * getters return null.
   */
  private String topicId = "";
  private String topicName;
  private String userName;
  private String userId;
  private String url;
  private String coverUrl;
  private String dateTime;
public String getTopicId() {
	return topicId;
}
public void setTopicId(String topicId) {
	this.topicId = topicId;
}
public String getTopicName() {
	return topicName;
}
public void setTopicName(String topicName) {
	this.topicName = topicName;
}
public String getCoverUrl() {
	return coverUrl;
}
public void setCoverUrl(String coverUrl) {
	this.coverUrl = coverUrl;
}

  
}
