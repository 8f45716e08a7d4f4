/*
 * Sends a circle id, a subject id and a photo id to a fixed endpoint under ApiConfig.getApiUrl(),
 * with the caller's authentication as the token. The result is reported as a String through
 * SimpleCodeParser.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class SubjectPhotoQuitRequest extends ParamsRequest<String> {

    private static final String quitSubjectPhotoUrl = ApiConfig.getApiUrl()
            + "circle/subject/quit_subject_photo.action";

    public SubjectPhotoQuitRequest(final String authentication, final String circleId,
                                   final String subjectId, final String photoId,
                                   final ResultCallback<String> callback) {
        super(quitSubjectPhotoUrl, callback);
        setTokenId(authentication);
        addStringParam("circle_id", circleId);
        addStringParam("subject_id", subjectId);
        addStringParam("photo_id", photoId);
        applyParams();
    }

    /**
     * Every int param is reported valid, whatever its name or value, so any check ParamsRequest
     * makes through this hook passes. All params added in this class are strings.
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
