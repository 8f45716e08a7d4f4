/*
 * Holds one client's push state: app id and key, alias, topics, registration id, package name and
 * several timestamps. The state round-trips through a JSON string: parserFromSp reads the string
 * into a new object and buildToSp writes the fields back out. Both methods use the same JSON keys,
 * some of which differ from the field names, so a key changed in one method must be changed in the
 * other.
 */
package cn.dradaria.neopush.sdk;

import android.text.TextUtils;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.neopush.commons.PushLog;

@Instrumented
public class LocalRecoder implements Serializable{
    private  String appId;
    private String appKey;
    private String alias;
    /**
     * -1 is the default for every timestamp field and also the fallback parserFromSp passes to
     * optLong. A string with no such key therefore reads back with the same value a newly built
     * object has.
     */
    private long aliasSetTime = -1;
    private List<String> topics;
    private long topicSetTime = -1;
    private long lastTopicGetTime = -1;
    private long registerTime = -1;
    private String packageName;
    private String regId;


    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public long getAliasSetTime() {
        return aliasSetTime;
    }

    public void setAliasSetTime(long aliasSetTime) {
        this.aliasSetTime = aliasSetTime;
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }

    public long getTopicSetTime() {
        return topicSetTime;
    }

    public void setTopicSetTime(long topicSetTime) {
        this.topicSetTime = topicSetTime;
    }

    public long getLastTopicGetTime() {
        return lastTopicGetTime;
    }

    public void setLastTopicGetTime(long lastTopicGetTime) {
        this.lastTopicGetTime = lastTopicGetTime;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    /**
     * Returns null for null or empty input. If the string is not valid JSON, the JSONObject
     * constructor throws before recoder is assigned, so the caught exception also leads to a null
     * result.
     */
    public static LocalRecoder parserFromSp(String value){
        if(TextUtils.isEmpty(value))
            return null;
        LocalRecoder recoder = null;
        try {
            JSONObject object = new JSONObject(value);
            recoder = new LocalRecoder();
            // optString gives an empty string, not null, for a missing key. buildToSp's put with a
            // null value leaves the key out, so a field that was null when written reads back as
            // "".
            recoder.setAlias(object.optString("alias"));
            recoder.setAliasSetTime(object.optLong("alias_set_time" ,-1));
            recoder.setAppId(object.optString("appId"));
            recoder.setAppKey(object.optString("appKey"));
            // The stored key is register_set_time, not the field name, and it must match the key
            // buildToSp writes for registerTime.
            recoder.setRegisterTime(object.optLong("register_set_time" ,-1));
            // Topics are read back as a string under "topics" and turned into a list by
            // PushUtils.parseJsonArray, the reverse of the PushUtils.toJsonArray call in
            // buildToSp.
            recoder.setTopics(PushUtils.parseJsonArray(object.optString("topics")));
            recoder.setTopicSetTime(object.optLong("topic_set_time" ,-1));
            // topic_get_time holds lastTopicGetTime, and buildToSp writes it under the same key.
            recoder.setLastTopicGetTime(object.optLong("topic_get_time" ,-1));
            recoder.setRegId(object.optString("reg_id"));
            recoder.setPackageName(object.optString("package_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recoder;
    }

    /**
     * Returns null instead of throwing when any put or the final toString fails. The exception
     * message is logged through PushLog.
     */
    public String buildToSp(){
        String value = null;
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId", getAppId());
            jsonObject.put("appKey", getAppKey());
            jsonObject.put("alias",getAlias());
            jsonObject.put("alias_set_time" ,getAliasSetTime());
            jsonObject.put("topics", PushUtils.toJsonArray(getTopics()));
            jsonObject.put("topic_set_time" ,getTopicSetTime());
            jsonObject.put("topic_get_time" ,getLastTopicGetTime());
            jsonObject.put("register_set_time" , getRegisterTime());
            jsonObject.put("package_name" , getPackageName());
            jsonObject.put("reg_id" , getRegId());
            // The whole record becomes a single JSON string, which is the form parserFromSp
            // expects as its input.
            value = JSONObjectInstrumentation.toString(jsonObject);
        }catch (Exception e){
            PushLog.info("buildToSp ="+ e.getMessage());
        }
        return value;
    }

    @Override
    public String toString() {
        return "LocalRecoder{" +
                "appId='" + appId +'\''+
                "appkey='" + appKey + '\'' +
                ", alias='" + alias + '\'' +
                ", aliasSetTime=" + aliasSetTime +
                ", topics=" + topics +
                ", topicSetTime=" + topicSetTime +
                ", lastTopicGetTime=" + lastTopicGetTime +
                ", registerTime=" + registerTime +
                ", packageName='" + packageName + '\'' +
                ", regId='" + regId + '\'' +
                '}';
    }
}
