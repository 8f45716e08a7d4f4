/*
 * Serializable holder for a timed display item, filled from a JSON string by parse or through its
 * setters.
 */
package cn.dradaria.neoshare.message.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BreathingInfo implements Serializable {

	
	private String iconMsg;
	private long startTime;
	private long endTime;
	private int type;
	private String msgdigest;
	private String objectId;
	private long activeEndTime;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	

	public String getIconMsg() {
		return iconMsg;
	}

	public void setIconMsg(String iconMsg) {
		this.iconMsg = iconMsg;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getMsgdigest() {
		return msgdigest;
	}

	public void setMsgdigest(String msgdigest) {
		this.msgdigest = msgdigest;
	}
	public long getActiveEndTime() {
		return activeEndTime;
	}

	public void setActiveEndTime(long activeEndTime) {
		// Stores the argument times 1000, so setActiveEndTime(5) makes getActiveEndTime return
		// 5000; parse passes the raw JSON value through this scaling.
		this.activeEndTime = activeEndTime * 1000;
	}
	/**
	 * Reads only four keys, and absent keys leave the current field values in place; type,
	 * msgdigest and objectId are never set here. Throws JSONException for malformed input, or for
	 * a present key whose value is not of the expected type.
	 */
	public void parse(String jsonString) throws JSONException {

		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has("icon_msg")) {
			setIconMsg(jsonObject.getString("icon_msg"));
		}
		if (jsonObject.has("start_time")) {
			setStartTime(jsonObject.getLong("start_time"));
		}

		if (jsonObject.has("end_time")) {
			setEndTime(jsonObject.getLong("end_time"));
		}
		
		if (jsonObject.has("active_end_time")) {
			setActiveEndTime(jsonObject.getLong("active_end_time"));
		}

	}
	
	@Override
	public String toString() {
		return  "type:" + type + "  iconMsg:" + iconMsg + "  startTime:"
				+ startTime + "  endTime:" + endTime + "  msgDigest:"
				+ msgdigest  + " objectidid:" + objectId;
	}
}
