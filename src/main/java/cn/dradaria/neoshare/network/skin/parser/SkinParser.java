/*
 * Reads the skin fields of the reply into a SkinModel and wraps it, with the result code, in an
 * ApiResponse. When no model was parsed, getSkin reports the result and error codes instead.
 */
package cn.dradaria.neoshare.network.skin.parser;

import cn.dradaria.neoshare.listener.SkinModel;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class SkinParser extends JsonBaseParser {

    @Override
    public Object getParsedResult() {
        return getSkin();
    }

    public ApiResponse<SkinModel> getSkin() {
        // skin is null if parseData never ran or threw, because the field is assigned only at its
        // last step. In that case a new code-only response is built on every call.
        return skin == null ? new ApiResponse<SkinModel>(getResultCode(), getErrorCode()) : skin;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        SkinModel skinModel = new SkinModel();
        // Invalid JSON throws here and leaves skin untouched. Missing string keys become "", and a
        // missing title_other becomes skin type 0.
        JSONObject jsonObject = new JSONObject(data);
        skinModel.setSkinId(jsonObject.optString("skin_id"));
        skinModel.setStatusBarColor(jsonObject.optString("status_bar_color"));
        skinModel.setTitleBarColor(jsonObject.optString("title_bar_color"));
        skinModel.setBottomBarColor(jsonObject.optString("bottom_bar_color"));
        skinModel.setDotFontColor(jsonObject.optString("dot_font_color"));
        skinModel.setDotBackColor(jsonObject.optString("dot_back_color"));
        skinModel.setZipUrl(jsonObject.optString("zip_url"));
        // skin_md5 is stored as the checksum of the zip file.
        skinModel.setZipFileMd5(jsonObject.optString("skin_md5"));
        skinModel.setSkinType(jsonObject.optInt("title_other"));
        this.skin = new ApiResponse<SkinModel>(getResultCode(), skinModel);
    }

    private ApiResponse<SkinModel> skin;

}
