package cn.dradaria.neoshare.message.model;

import android.content.Intent;

import org.json.JSONObject;

/**
 * One system message of a given sub_type. The common fields are set by the parsers
 * (SystemMessageParser, SystemMessage2); parseExtra reads the fields of the subtype from the
 * message's own JSON and makeClickJumpIntent says where a click on it leads (null: nowhere).
 */
public abstract class SystemMessage {
    private int subType;
    private String msgId;
    private String title;
    private String text;
    private String msgDigest;
    private String time;
    private String rawJson;
    private int appUid;
    private boolean notice;
    private boolean marked;
    private int status;
    private BreathingInfo breathingInfo;

    /**
     * Reads the common optional fields (title, notice and mark flags, status); subtypes read their
     * own.
     */
    public void parseExtra(String model) {
        try {
            JSONObject object = new JSONObject(model);
            title = object.optString("title", null);
            notice = object.optInt("is_notice") == 1;
            marked = object.optInt("is_mark") == 1;
            status = object.optInt("status");
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    public Intent makeClickJumpIntent() {
        return null;
    }

    public String getThumbUrl() {
        return null;
    }

    /** The kind of message, which is its sub type unless a subclass says otherwise. */
    public int getMessageType() {
        return subType;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMsgDigest() {
        return msgDigest;
    }

    public void setMsgDigest(String msgDigest) {
        this.msgDigest = msgDigest;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** Keeps the message's JSON, as the list parser hands it on, and reads its kind's fields. */
    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
        parseExtra(rawJson);
    }

    public int getAppUid() {
        return appUid;
    }

    public void setAppUid(int appUid) {
        this.appUid = appUid;
    }

    public boolean isNotice() {
        return notice;
    }

    public boolean isMarked() {
        return marked;
    }

    /** The state of what the message is about, such as an award's (3: to complete, 5: granted). */
    public int getStatus() {
        return status;
    }

    public BreathingInfo getBreathingInfo() {
        return breathingInfo;
    }

    public void setBreathingInfo(BreathingInfo breathingInfo) {
        this.breathingInfo = breathingInfo;
    }
}
