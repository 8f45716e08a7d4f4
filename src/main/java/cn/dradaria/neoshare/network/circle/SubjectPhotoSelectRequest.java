/*
 * Posts circle, subject and photo ids to a fixed endpoint under ApiConfig.getApiUrl(), with the
 * caller's authentication as the token, and gets a String result from SimpleCodeParser through
 * createParser. Apart from the endpoint path it matches SubjectPhotoQuitRequest.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

/**
 * 为话题选择作品。
 */
public class SubjectPhotoSelectRequest extends ParamsRequest<String> {

    private static final String selectSubjectPhotoUrl = ApiConfig.getApiUrl()
            + "circle/subject/select_subject_photo.action";

    public SubjectPhotoSelectRequest(final String authentication, final String circleId,
                                     final String subjectId, final String photoId, final ResultCallback<String> callback) {
        super(selectSubjectPhotoUrl, callback);
        setTokenId(authentication);
        addStringParam("circle_id", circleId);
        addStringParam("subject_id", subjectId);
        addStringParam("photo_id", photoId);
        applyParams();
    }

    /**
     * Accepts every int param regardless of name or value, so any int check ParamsRequest makes
     * through this hook never rejects one.
     */
    @Override
    protected boolean isValidIntParam(final String name, final int value) {
        return true;
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
