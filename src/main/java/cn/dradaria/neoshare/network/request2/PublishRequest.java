/*
 * Submits a user feedback entry built from a FeedbackUploadInfo, plus the device id, and reports
 * only the status of the reply. Instead of supplying a ResultParser, it overrides parseResponse
 * and runs a ResultWrapperParser on the body itself.
 */
package cn.dradaria.neoshare.network.request2;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultWrapperParser;
import cn.dradaria.neoshare.profile.model.FeedbackUploadInfo;
import cn.dradaria.neoshare.utils.CommonUtils;

public class PublishRequest extends ParamsRequest<ApiResponse<Void>> {

    public PublishRequest(FeedbackUploadInfo uploadInfo, ResultCallback<ApiResponse<Void>> callback) {
        // saveFeedbackUrl is read as a field, unlike the other endpoints, which come from method
        // calls.
        super(ApiUrls.saveFeedbackUrl, callback);
        addStringParam("authentication",uploadInfo.getAuthentication());
        addStringParam("type",uploadInfo.getType());
        addStringParam("content",uploadInfo.getContent());
        // photo_urls carries the image URLs as the single string getImgUrls returns.
        addStringParam("photo_urls",uploadInfo.getImgUrls());
        addStringParam("occur_time",uploadInfo.getOccurTime());
        addStringParam("contact_info",uploadInfo.getContactInfo());
        addStringParam("phone_model", uploadInfo.getPhoneModel());// 手机型号
        addStringParam("apk_detail_version", uploadInfo.getApkDetailVersion()); // 当前apk版本号
        addStringParam("device_id", CommonUtils.getDeviceId2());
        applyParams();
    }

    @Override
    protected ApiResponse<Void> parseResponse(String body) {
        ResultWrapperParser parser = new ResultWrapperParser();
        parser.onRawResponse(body);
        // Because of the Void type, the response carries status only; its payload can only be
        // null.
        return parser.getVoidResult();
    }
}
