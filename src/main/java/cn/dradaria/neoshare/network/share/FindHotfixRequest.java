/*
 * Asks the hotfix URL whether a patch exists for the given app version name, also sending the
 * local patch version when there is one. HotfixParser turns the reply into a HotfixPatch.
 */
package cn.dradaria.neoshare.network.share;

import cn.dradaria.neoshare.apk.update.HotfixPatch;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.share.hotfix.HotfixParser;
import cn.dradaria.neoshare.utils.NeoLog;

public class FindHotfixRequest extends ParamsRequest<HotfixPatch> {

    public FindHotfixRequest(String userId, String versionName,
            int localPatchVersion, ResultCallback<HotfixPatch> callback) {
        super(ApiUrls.hotFixUrl, callback);
        // The userId argument goes out through setTokenId.
        setTokenId(userId);
        addStringParam("version", versionName);
        NeoLog.info("HotFix", "FindHotfixRequest localPatchVersion:" + localPatchVersion);
        // A value of 0 or below is not sent; for example, 3 sends patchVersion=3.
        if (localPatchVersion > 0) {
            addIntParam("patchVersion", localPatchVersion);
        }
        applyParams();
    }
    @Override
    protected ResultParser<HotfixPatch> createParser() {
        return new HotfixParser();
    }
    
}
