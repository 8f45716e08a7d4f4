/*
 * Submits one feedback entry. The constructor copies each field of a FeedbackUploadInfo into a
 * string parameter, adds a device id from CommonUtils, and applies them. ResultWrapperParser
 * reduces the reply to an ApiResponse with no payload, so the caller learns only the outcome.
 */
package cn.dradaria.neoshare.network.feedback;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultWrapperParser;
import cn.dradaria.neoshare.profile.model.FeedbackUploadInfo;
import cn.dradaria.neoshare.utils.CommonUtils;

public class FeedbackSubmitRequest extends ParamsRequest<ApiResponse<Void>> {

    public FeedbackSubmitRequest(FeedbackUploadInfo feedbackUploadInfo,
                                 ResultCallback<ApiResponse<Void>> responseCallback) {
        super(ApiUrls.saveFeedbackUrl, responseCallback);
        addStringParam("authentication", feedbackUploadInfo.getAuthentication());
        addStringParam("type", feedbackUploadInfo.getType());
        addStringParam("content", feedbackUploadInfo.getContent());
        // getImgUrls supplies a single string, so several image URLs travel together as one
        // photo_urls value.
        addStringParam("photo_urls", feedbackUploadInfo.getImgUrls());
        addStringParam("occur_time", feedbackUploadInfo.getOccurTime());
        addStringParam("contact_info", feedbackUploadInfo.getContactInfo());
        addStringParam("phone_model", feedbackUploadInfo.getPhoneModel());
        addStringParam("apk_detail_version", feedbackUploadInfo.getApkDetailVersion());
        // The device id is read here from CommonUtils, not taken from the upload info.
        addStringParam("device_id", CommonUtils.getDeviceId2());
        applyParams();
    }

    @Override
    protected ApiResponse<Void> parseResponse(String rawString) {
        // This class overrides parseResponse instead of createParser, so it parses the raw string
        // itself.
        ResultWrapperParser parser = new ResultWrapperParser();
        parser.onRawResponse(rawString);
        return parser.getVoidResult();
    }
}
