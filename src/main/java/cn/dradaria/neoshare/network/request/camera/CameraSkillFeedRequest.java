/*
 * Requests one page of camera-skill feeds by skill key and skill type, without a token.
 * CameraSkillFeedParser parses the reply into an ApiResponse of a CameraSkillFeed list.
 */
package cn.dradaria.neoshare.network.request.camera;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.cameraskill.CameraSkillFeed;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.camera.parser.CameraSkillFeedParser;

import java.util.List;

public class CameraSkillFeedRequest extends ParamsRequest<ApiResponse<List<CameraSkillFeed>>> {

    public CameraSkillFeedRequest(String skillKey, int typeId, int pageIndex, int pageSize, ResultCallback<ApiResponse<List<CameraSkillFeed>>> resultListener) {
        super(ApiUrls.skillListUrl(), resultListener);

        addStringParam("skill_key", skillKey);

        addIntParam("camera_skill_type_id", typeId);

        addIntParam("page_index", pageIndex);

        addIntParam("page_size", pageSize);

        applyParams();
    }

    /**
     * Reports every int parameter as valid, whatever its name or value, including zero and
     * negative numbers.
     */
    @Override
    protected boolean isValidIntParam(String name, int value) {
        return true;
    }

    @Override
    protected ResultParser<ApiResponse<List<CameraSkillFeed>>> createParser() {
        return new CameraSkillFeedParser();
    }
}
