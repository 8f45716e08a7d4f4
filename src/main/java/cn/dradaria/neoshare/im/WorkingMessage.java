/*
 * Carries one chat message while it is shown or sent: talker, text, status, session, message id,
 * unread count and, for photo messages, the Photo. It also holds the auth id and the listener that
 * gets request and upload callbacks. OtherPhotoUploadManager reads the photo id to drop
 * duplicates, the auth id as the upload token and the listener for results. getProgress turns the
 * photo's byte counters into a percentage.
 */
package cn.dradaria.neoshare.im;

import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;

public class WorkingMessage {
	private int id;

	private int type;

	private long date;

	private String snippet;

	private User talker;

	private int status;

	/**
	 * Public as well as behind getSessionId and setSessionId, so both routes read and write the
	 * same value.
	 */
	public int sessionId;

	private String attachUrl;

	private boolean comeMsg;

	private Photo photo;

	/**
	 * Sent as the token header when OtherPhotoUploadManager builds the upload request.
	 */
	private String authId;

	private boolean pending = false;

	private boolean originPhoto;

	private int msgId;

	/**
	 * One object handles both the auth request reply and the upload events for this message.
	 */
	private UploadListener listener;

	private int msgSourceType = 0; // default value 0
	
	/**
	 * Public and false by default; setSessionLatestMsg writes the same field.
	 */
	public boolean sessionLatestMsg = false;
	
	public int unRead;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public User getTalker() {
		return talker;
	}

	public void setTalker(User talker) {
		this.talker = talker;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getAttachUrl() {
		return attachUrl;
	}

	public void setAttachUrl(String attachUrl) {
		this.attachUrl = attachUrl;
	}

	public boolean isComeMsg() {
		return comeMsg;
	}

	public void setComeMsg(boolean def) {
		comeMsg = def;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getMsgId() {
		return msgId;
	}

	public Photo getPhoto() {
		return photo;
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	public String getAuthId() {
		return authId;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	/**
	 * Percent of photo bytes sent, computed in long so sendedSize times 100 can't overflow an int:
	 * 2,500 of 10,000 gives 25. With no photo or a total of 0 it gives 0, and the division rounds
	 * down.
	 */
	public int getProgress() {
		int progress = 0;
		if (photo != null) {
			long totalSize = photo.getTotalSize();
			long sendedSize = photo.getSendedSize();
			if (totalSize > 0) {
				progress = (int) (sendedSize * 100 / totalSize);
			}
		}
		return progress;
	}

	public boolean isOriginPhoto() {
		return originPhoto;
	}

	public void setOriginPhoto(boolean originPhoto) {
		this.originPhoto = originPhoto;
	}

	public UploadListener getListener() {
		return this.listener;
	}

	public void setListener(UploadListener listener) {
		this.listener = listener;
	}

	public void setSessionLatestMsg(boolean flag) {
		this.sessionLatestMsg = flag;
	}

	public boolean isSessionLatestMsg() {
		return sessionLatestMsg;
	}

	public void setUnRead(int unRead) {
		this.unRead = unRead;
	}

	public int getUnRead() {
		return unRead;
	}

	public void setMsgSourceType(int type) {
		msgSourceType = type;
	}

	public int getMsgSourceType(){
		return msgSourceType;
	}

	
	/**
	 * Prints photo and listener through their own toString; a null talker shows as an empty
	 * talkerId.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WorkingMessage{");
		builder.append("id=").append(id);
		builder.append(", type=").append(type);
		builder.append(", date=").append(date);
		builder.append(", snippet='").append(snippet).append('\'');
		builder.append(", talkerId=").append(talker != null ? talker.getUserId() : "");
		builder.append(", status=").append(status);
		builder.append(", attachUrl='").append(attachUrl).append('\'');
		builder.append(", isComeMsg=").append(comeMsg);
		builder.append(", photo=").append(photo);
		builder.append(", authId='").append(authId).append('\'');
		builder.append(", bOriginPhoto=").append(originPhoto);
		builder.append(", listener=").append(listener);
		builder.append(", msgId=").append(msgId);
		builder.append(", mMsgSourceTyp=").append(msgSourceType);
		builder.append(", sessionLatestMsg=").append(sessionLatestMsg);
		builder.append(", unRead=").append(unRead);
		builder.append(", sessionId=").append(sessionId);
		builder.append('}');
		return builder.toString();
	}

	
}
