/*
 * Process-wide holder of the day and night wakeup configurations, choosing between them with
 * AppUtil.isNightTime on each interval query. onNewConfiguration applies server JSON and stores it
 * in SharedPreferences together with its cache time. initLocalConfiguration replays that stored
 * copy at startup without restamping it. Before every query, checkExpired compares the cache age
 * with expires_in and falls back to built-in defaults once it has passed, and the configurations
 * are only ever assigned from those defaults, so they are never null.
 */
package cn.dradaria.neopush.strategy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradaria.neopush.commons.AppUtil;
import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.protocol.codec.PushConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class WakeupConfiguration {
    private static WakeupConfiguration instance;

    private String version = "0";
    /**
     * Epoch milliseconds when the configuration was stored. It is 0 after clearing and -1 when
     * loaded without a stored time, and either value disables expiry.
     */
    private long cacheTime;
    /**
     * Lifetime in seconds, read from expires_in; 0 disables expiry.
     */
    private long expireTime;

    private StrategyConfiguration dayConfiguration;
    private StrategyConfiguration nightConfiguration;

    private WakeupConfiguration() {
        dayConfiguration = DayConfiguration.createDefault();
        nightConfiguration = NightConfiguration.createDefault();
    }

    public static WakeupConfiguration getInstance() {
        synchronized (WakeupConfiguration.class) {
            if (instance == null) {
                instance = new WakeupConfiguration();
            }
        }
        return instance;
    }

    public String getVersion() {
        return version;
    }

    /**
     * 初始化本地的策略
     */
    public void initLocalConfiguration(Context context) {
    	AppUtil.beginConfigAccess();
        SharedPreferences sp = context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
        String localConfigJson = sp.getString("wakeup_configuration", null);
        if (!TextUtils.isEmpty(localConfigJson)) {
            PushLog.infoTag("zpy", "initLocalConfiguration " + localConfigJson);
            // The stored time is restored before the configuration is applied, and isCache true
            // stops onNewConfiguration from overwriting it, so expiry still counts from the
            // original download.
            cacheTime = sp.getLong("last_configuration_cache_time",-1);
            onNewConfiguration(localConfigJson, context,true );
        }
        AppUtil.endConfigAccess();
    }

    /**
     * Each query runs the expiry check first, so a stale configuration is replaced by defaults
     * before an interval is chosen.
     */
    public long getOffInterval(Context context) {
        ensureConfigurations(context);
        return AppUtil.isNightTime() ? nightConfiguration.getOffInterval(context) : dayConfiguration.getOffInterval(context);
    }

    public long getOnInterval(Context context) {
        ensureConfigurations(context);
        return AppUtil.isNightTime() ? nightConfiguration.getOnInterval(context) : dayConfiguration.getOnInterval(context);
    }

    private void ensureConfigurations(Context context) {
    	checkExpired(context);
        if (nightConfiguration == null || dayConfiguration == null) {
            nightConfiguration = NightConfiguration.createDefault();
            dayConfiguration = DayConfiguration.createDefault();
        }
    }
    
    private void clearConfiguration(Context context) {
        expireTime = 0L;
        cacheTime = 0L;
        SharedPreferences sp = context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
        // Storing an empty string makes initLocalConfiguration skip the stored copy on the next
        // start.
        sp.edit().putString("wakeup_configuration", "").putLong("last_configuration_cache_time", cacheTime).apply();
        nightConfiguration = NightConfiguration.createDefault();
        dayConfiguration = DayConfiguration.createDefault();
    }
    
    private void checkExpired(Context context) {
    	PushLog.infoTag("zpy", "expireTime=" + expireTime) ;
    	PushLog.infoTag("zpy", "cacheTime=" + cacheTime) ;
    	// The age is in milliseconds and expires_in in seconds. With expires_in 3600, a copy
    	// cached at time T expires once more than 3,600,000 ms have passed.
    	boolean expired = (expireTime > 0) && (cacheTime > 0) && (System.currentTimeMillis() - cacheTime > expireTime * 1000);
    	 PushLog.infoTag("zpy", "expired=" + expired) ;
    	if (expired) clearConfiguration(context);
    }

    /**
     * Applies a wakeup configuration; when isCache is false it is also stored locally.
     */
    public void onNewConfiguration(String configJson, Context context, boolean isCache) {

        if (!TextUtils.isEmpty(configJson)) {

            // Only fresh configurations are stored and stamped. The text is saved before parsing,
            // so a malformed one is stored as well.
            if(!isCache) {
            PushLog.infoTag("zpy", "onNewConfiguration = " + configJson);
            SharedPreferences sp = context.getSharedPreferences("nubiapush_extra", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("wakeup_configuration", configJson);
            cacheTime = System.currentTimeMillis(); 
            editor.putLong("last_configuration_cache_time",cacheTime);
            editor.apply();
            }
            try {
                if (dayConfiguration == null) {
                    dayConfiguration = DayConfiguration.createDefault();
                }
                if (nightConfiguration == null) {
                    nightConfiguration = NightConfiguration.createDefault();
                }
                // version and expireTime are set before the strategies, and light is applied
                // before screen. A JSONException partway through therefore leaves the earlier
                // parts applied and the rest unchanged.
                JSONObject root = new JSONObject(configJson);
                version = root.optString("version");
                expireTime = root.optLong("expires_in");
                // light supplies the on strategies and screen the off strategies, each with a day
                // and a night entry.
                parseStrategies(context, root.getJSONObject("light"), true);
                parseStrategies(context, root.getJSONObject("screen"), false);
            } catch (JSONException e) {
                e.printStackTrace();
                PushLog.infoTag("zpy", "onNewConfiguration exception=" + e.getMessage()) ;
            }
        }
        PushLog.infoTag("zpy", "onNewConfiguration dayConfiguration=" + dayConfiguration.toString()) ;
        PushLog.infoTag("zpy", "onNewConfiguration nightConfiguration=" + nightConfiguration.toString()) ;
    }

    private void parseStrategies(Context context, JSONObject root, boolean isLight) throws JSONException {
        JSONObject wakeupUpObj = root.getJSONObject("wakeup");
        JSONObject dayObj = wakeupUpObj.getJSONObject("day");
        JSONObject nightObj = wakeupUpObj.getJSONObject("night");
        if(isLight){
            dayConfiguration.setOnStrategy(StrategyFactory.parseStrategy(dayObj));
            nightConfiguration.setOnStrategy(StrategyFactory.parseStrategy(nightObj));
            if(dayObj != null){
                // Unlike the factory, getInt throws when switch_on is absent, and it does so after
                // the on strategies were already set. A day switch other than 1 disables
                // PushConfig and stops the heartbeat.
                if (dayObj.getInt("switch_on") == 1) {
                    PushLog.infoTag("luzhi", "beatheart is on!");
                    PushConfig.getInstance().setEnabled(true);
                } else {
                    PushLog.infoTag("luzhi", "beatheart is off!");
                    PushConfig.getInstance().setEnabled(false);
                    stopBeatHeart(context);
                }
            }
        }else {
            dayConfiguration.setOffStrategy(StrategyFactory.parseStrategy(dayObj));
            nightConfiguration.setOffStrategy(StrategyFactory.parseStrategy(nightObj));
        }
    }

    private void stopBeatHeart(Context context)
    {
        // Asks the push service component to stop the heartbeat with a BEAT_HEART_STOP action.
        Intent intent = new Intent("BEAT_HEART_STOP");
        intent.setComponent(AppUtil.getServiceComponent(context.getApplicationContext()));
        context.startService(intent);
    }
}
