/*
 * Asks the server for camera skill categories. The constructor sends the model string as skill_key
 * to the skill types URL and applies the params. createParser supplies a CameraSkillParser, which
 * turns the reply into the list of CameraSkillCategory that the callback receives.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.cameraskill.CameraSkillCategory;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.parser.CameraSkillParser;

import java.util.List;

public class CameraSkillRequest extends ParamsRequest<List<CameraSkillCategory>> {

    public CameraSkillRequest(String model, ResultCallback<List<CameraSkillCategory>> callback) {
        super(ApiUrls.skillTypesUrl(), callback);
        addStringParam("skill_key", model);
        applyParams();
    }

    @Override
    protected ResultParser<List<CameraSkillCategory>> createParser() {
        return new CameraSkillParser();
    }

}
