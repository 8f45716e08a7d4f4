/*
 * Sends a subject id with the caller's token to ApiUrls.deleteSubjectUrl(), and SimpleCodeParser
 * reduces the reply to a String. The params are added before applyParams(), so all of them are
 * present when it runs.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class SubjectActionRequest extends ParamsRequest<String> {

    public SubjectActionRequest(String token, String subjectId, ResultCallback<String> listener) {
        super(ApiUrls.deleteSubjectUrl(), listener);
        setTokenId(token);
        addStringParam("subject_id", subjectId);
        applyParams();
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
