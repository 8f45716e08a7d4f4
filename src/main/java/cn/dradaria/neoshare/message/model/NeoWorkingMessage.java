package cn.dradaria.neoshare.message.model;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.ImSendManager;
import cn.dradaria.neoshare.im.WorkingMessage;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.parser2.UserParser;
import cn.dradaria.neoshare.utils.EmojiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private letter as the server hands it on (a push, or the reply to a sent letter). parse turns
 * it into a WorkingMessage; execute hands a received letter to the IM dispatcher, which stores it
 * in its conversation.
 */
public class NeoWorkingMessage extends NeoMessage {
    private WorkingMessage workingMessage = new WorkingMessage();

    public NeoWorkingMessage(MessageType type) {
        super(type);
    }

    @Override
    public void parse(JSONObject data) throws JSONException {
        super.parse(data);
        WorkingMessage message = new WorkingMessage();
        String id = data.has("msg_id") ? data.getString("msg_id") : data.optString("msgId");
        if (!TextUtils.isEmpty(id)) {
            message.setMsgId(Integer.parseInt(id));
        }
        if (data.has("session_id")) {
            message.setSessionId(data.getInt("session_id"));
        } else if (data.has("sessionId")) {
            message.setSessionId(data.getInt("sessionId"));
        }
        message.setType(data.optInt("type"));
        String content = data.has("content_link") ? data.getString("content_link") : data.optString("content");
        message.setSnippet(EmojiUtils.decodeEmoji(content));
        message.setDate(createTime > 0 ? createTime : System.currentTimeMillis());
        if (data.has("sendTime")) {
            try {
                message.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.getString("sendTime")).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (data.has("sender")) {
            UserParser userParser = new UserParser();
            userParser.parseData(data.getString("sender"));
            User sender = userParser.getUser();
            message.setTalker(sender);
            // A letter whose sender is someone else was received; one sent by this user is an echo.
            String uid = AccountPrefs.getAppUid(XApplication.getContext());
            message.setComeMsg(sender != null && !TextUtils.equals(uid, sender.getUserId()));
        }
        workingMessage = message;
    }

    public WorkingMessage getWorkingMessage() {
        return workingMessage;
    }

    /**
     * A push that names a letter without carrying its text: the letter has to be pulled from the
     * server.
     */
    public boolean needsRefresh() {
        return workingMessage.getMsgId() > 0 && TextUtils.isEmpty(workingMessage.getSnippet())
                && workingMessage.getType() == 0;
    }

    public WorkInfo getWorkInfo() {
        User talker = workingMessage.getTalker();
        return new WorkInfo(workingMessage.getMsgId(), talker == null ? null : talker.getUserId());
    }

    /** The letter a push names: its id and the user of its conversation. */
    public static class WorkInfo {
        private final int workId;
        private final String ownerId;

        WorkInfo(int workId, String ownerId) {
            this.workId = workId;
            this.ownerId = ownerId;
        }

        public int getWorkId() {
            return workId;
        }

        public String getOwnerId() {
            return ownerId;
        }
    }

    @Override
    public void prepare() {
    }

    /**
     * A received letter goes to the dispatcher, which saves it and updates its conversation.
     */
    @Override
    public void execute() {
        if (workingMessage.isComeMsg() && workingMessage.getTalker() != null && !needsRefresh()) {
            ImSendManager.getInstance().enqueue(workingMessage);
        }
    }

    @Override
    public void release() {
    }
}
