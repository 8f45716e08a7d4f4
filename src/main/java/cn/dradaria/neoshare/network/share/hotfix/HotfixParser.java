/*
 * Reads the "data" object of a hotfix reply into a HotfixPatch holding the APK version name, a
 * has-patch flag and the patch version. getInfo and getParsedResult both return it.
 */
package cn.dradaria.neoshare.network.share.hotfix;

import cn.dradaria.neoshare.apk.update.HotfixPatch;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HotfixParser extends JsonBaseParser{
    
    private static final String TAG = HotfixParser.class.getSimpleName();
    
    public HotfixPatch getInfo() {
        return info;
    }

    /**
     * Null until a parse succeeds; it is public, so callers may also read it directly.
     */
    public HotfixPatch info;
    @Override
    public Object getParsedResult() {
        return getInfo();
    }

    @Override
    public void parseData(String data) throws JSONException {
        NeoLog.info("HotFix","parse:"+data);
        try {
            // info is replaced only after the JSON parses, so invalid data leaves the previous
            // value, which is null at first. Missing keys give "" and -1.
            JSONObject json = new JSONObject(data);
            info  = new HotfixPatch();
            info.setApkVersionName(json.optString("versionName",""));
            info.setHasPatch(json.optInt("hasPatch",-1));
            info.setPatchVersion(json.optInt("patchVersion",-1));
            NeoLog.info("HotFix", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
