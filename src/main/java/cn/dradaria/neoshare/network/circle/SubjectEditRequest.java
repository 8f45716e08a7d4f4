/*
 * Edits a subject's intro, cover and authentication text with the caller's token, and
 * SimpleCodeParser gives the String result.
 */
package cn.dradaria.neoshare.network.circle;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class SubjectEditRequest extends ParamsRequest<String> {

    public SubjectEditRequest(String token, String subject, String intro, String cover,
                              String description, ResultCallback<String> listener) {
        super(ApiUrls.updateSubjectUrl(), listener);
        setTokenId(token);

        addStringParam("subject_id", subject);
        // The intro is added only when it is non-empty.
        if (!TextUtils.isEmpty(intro)) {
            addStringParam("subject_intro", intro);
        }
        // The cover and description are always passed to addStringParam, and whether they end up
        // in the request is left to isValidStringParam.
        addStringParam("cover_uuid", cover);
        addStringParam("authentication", description);
        applyParams();
    }

    @Override
    protected boolean isValidStringParam(String name, String value) {
        if (name.equals("subject_intro"))
            return true;
        else
            return super.isValidStringParam(name, value);
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
