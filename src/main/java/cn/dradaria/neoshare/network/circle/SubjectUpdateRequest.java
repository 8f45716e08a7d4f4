/*
 * Updates a subject within a circle using the stored token, sending the intro, authentication and
 * cover only when they are non-null. ResultWrapperParser returns an ApiResponse<Void> status.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.ResultWrapperParser;

public class  SubjectUpdateRequest extends ParamsRequest<ApiResponse<Void>> {

	public SubjectUpdateRequest(String activeId, String tagId, String summary, String effort, String bgUuid, ResultCallback<ApiResponse<Void>> listener) {
        super(ApiUrls.updateSubjectAgainUrl(), listener);
        // The params are gathered in a RequestParams and set once with setParams, instead of
        // through the addStringParam calls that the other ParamsRequest subclasses use.
        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", activeId);
        params.put("subject_id", tagId);
        // Each optional field is tested against null only, so an empty string is still sent,
        // unlike the isEmpty checks in the circle update request.
        if (summary != null) {
            params.put("subject_intro", summary);
        }

        if (effort != null) {
            params.put("authentication", effort);
        }

        if (bgUuid != null) {
            params.put("cover_uuid", bgUuid);
        }
        setParams(params);
    }

    @Override
    protected ResultParser<ApiResponse<Void>> createParser() {
        return new ResultWrapperParser();
    }

}
