/*
 * Pins or unpins a subject with the caller's token, sending set_top as an int, and
 * SimpleCodeParser gives the String result.
 */
package cn.dradaria.neoshare.network.circle;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;

public class SubjectSetTopRequest extends ParamsRequest<String> {

    public SubjectSetTopRequest(String token, String subject, int top,
                                ResultCallback<String> listener) {
        super(ApiUrls.topSubjectUrl(), listener);

        setTokenId(token);
        addStringParam("subject_id", subject);
        // The top argument is meant to be 1 or 0, and the override below checks it.
        addIntParam("set_top", top);
        applyParams();
    }

    /**
     * For set_top, a value such as 2 or -1 fails this check. Other int params go to the base class
     * check.
     */
    @Override
    protected boolean isValidIntParam(String name, int value) {
        // set_top only accepts 0 or 1
        if ("set_top".equals(name))
            return (value == 1 || value == 0);
        else
            return super.isValidIntParam(name, value);
    }

    @Override
    protected ResultParser<String> createParser() {
        return new SimpleCodeParser();
    }
}
