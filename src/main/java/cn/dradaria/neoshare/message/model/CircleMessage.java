package cn.dradaria.neoshare.message.model;

import android.text.TextUtils;

import cn.dradaria.neoshare.feed.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the circle message list: a notice about a circle (circle id), from a sender, with
 * its text, an optional title and extra text. An application to become a circle master
 * (SUB_TYPE_SPECIAL) also carries its handling state (kind): waiting for the manager
 * (KIND_SPECIAL), being handled (ROLE_MEMBER) or handled (ROLE_VISITOR).
 */
public class CircleMessage extends NeoMessage {
    public static final int SUB_TYPE_SPECIAL = 1;

    public static final int KIND_SPECIAL = 0;
    public static final int ROLE_MEMBER = 1;
    public static final int ROLE_VISITOR = 2;

    private String circleId;
    private User sender;
    private String content;
    private String title;
    private String notification;
    private int subType;
    private int kind;
    private long notifyTime;
    private boolean manager;
    private String pageCursor;

    public CircleMessage(MessageType type) {
        super(type);
    }

    /**
     * Reads one message of the list: msg_id, circle_id, sub_type, status (the kind), content,
     * title, notification (the extra text), create_time (ms), is_manager, cursor (the page cursor,
     * else the message id) and the sender in "user" (id, nickname, avatar, level).
     */
    public void parseDetail(JSONObject json) throws JSONException {
        msgId = json.optString("msg_id", json.optString("id"));
        circleId = json.optString("circle_id");
        subType = json.optInt("sub_type");
        kind = json.optInt("status");
        content = json.optString("content");
        title = json.optString("title");
        notification = json.optString("notification");
        notifyTime = json.optLong("create_time");
        manager = json.optInt("is_manager") == 1;
        pageCursor = json.optString("cursor", msgId);
        JSONObject userJson = json.optJSONObject("user");
        if (userJson != null) {
            sender = new User();
            sender.setUserId(userJson.optString("id"));
            sender.setNickname(userJson.optString("nickname"));
            sender.setAvatar(userJson.optString("avatar"));
            sender.setLevel(userJson.optInt("level"));
        }
    }

    /** The list parsers read each message through parse: its common fields, then its own. */
    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        parseDetail(json);
    }

    public String getMsgId2() {
        return msgId;
    }

    public String getCircleId() {
        return circleId;
    }

    public User getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public boolean isTitled() {
        return !TextUtils.isEmpty(title);
    }

    /** The extra text shown under an untitled message, such as the reason of an application. */
    public String buildNotification() {
        return notification;
    }

    public int getSubType() {
        return subType;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public long getNotifyTime() {
        return notifyTime;
    }

    /** Whether the user manages the message's circle (its creator or a master). */
    public boolean isManager() {
        return manager;
    }

    public String getPageCursor() {
        return pageCursor;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void execute() {
    }

    @Override
    public void release() {
    }
}
