/*
 * Carries one push message read from a Bundle and converts such Bundles in two ways. fromBundle
 * fills this class, parsing the 'extra' string into a map through AppUtil.parseExtra.
 * toProtocolMessage fills a MessageContent from the same keys but keeps 'extra' as a raw string
 * and leaves out 'message_num'. fromBundles takes an outer Bundle whose values are per-message
 * Bundles and returns them as a list ordered by message id.
 */
package cn.dradaria.neopush.sdk;

import android.os.Bundle;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.message.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushMessage {

    private int messageNum;
    private long messageId;
    private String packageName;
    private int type;
    private String title;
    private String description;
    private String content;
    private int notifyId;
    private int notifyType;
    private Map<String, String> extra;

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }

    /**
     * Missing keys fall back to Bundle defaults, null for strings and 0 for numbers, so an absent
     * message_id becomes 0. The 'message_type' key fills type.
     */
    public static PushMessage fromBundle(Bundle bundles){
        PushMessage nm = new PushMessage();
        nm.setPackageName(bundles.getString("package_name"));
        nm.setContent(bundles.getString("content"));
        nm.setDescription(bundles.getString("description"));
        nm.setMessageId(bundles.getLong("message_id"));
        nm.setMessageNum(bundles.getInt("message_num"));
        nm.setNotifyType(bundles.getInt("notify_type"));
        nm.setNotifyId(bundles.getInt("notify_id"));
        nm.setTitle(bundles.getString("title"));
        nm.setType(bundles.getInt("message_type"));
        nm.setExtra(AppUtil.parseExtra(bundles.getString("extra")));
        return nm;
    }


    public static MessageContent toProtocolMessage(Bundle b){
        MessageContent nm = new MessageContent();
        nm.setPackageName(b.getString("package_name"));
        nm.setContent(b.getString("content"));
        nm.setDescription(b.getString("description"));
        nm.setMessageId(b.getLong("message_id"));
        nm.setNotifyType(b.getInt("notify_type"));
        nm.setNotifyId(b.getInt("notify_id"));
        nm.setTitle(b.getString("title"));
        nm.setType(b.getInt("message_type"));
        nm.setExtra(b.getString("extra"));
        return nm;
    }

    /**
     * A null outer Bundle yields an empty list rather than null. Each key's value is read as a
     * nested Bundle; the keys themselves are used only for logging.
     */
    public static List<PushMessage> fromBundles(Bundle bundles){
        List<PushMessage> messages = new ArrayList<>();
        if(bundles!=null){
            Set<String> keys = bundles.keySet();
            for(String k:keys){
                Bundle data = bundles.getBundle(k);
                PushLog.info("fromBundleList key = "+k+";data="+data);
                messages.add(fromBundle(data));
            }
        }
        // keySet order is not fixed, so the list is sorted ascending by messageId;
        // Collections.sort is stable, so equal ids keep their key order. Example: ids 7, 3, 5 come
        // back as 3, 5, 7.
        Collections.sort(messages, new Comparator<PushMessage>() {
            @Override
            public int compare(PushMessage lhs, PushMessage rhs) {
                return compareById(lhs,rhs);
            }

            public int compareById(PushMessage lhs, PushMessage ths){
                return Long.valueOf(lhs.getMessageId()).compareTo(ths.getMessageId());
            }
        });
        return messages;
    }

    @Override
    public String toString() {
        return "NeoPushMessage{"
            + "messageNum=" + messageNum
            + ", messageId=" + messageId
            + ", packageName='" + packageName + '\''
            + ", type=" + type
            + ", title='" + title + '\''
            + ", description='" + description + '\''
            + ", content='" + content + '\''
            + ", notifyId=" + notifyId
            + ", notifyType=" + notifyType
            + ", extra=" + extra
            + '}';
    }
}
