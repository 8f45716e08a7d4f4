/*
 * Fetches one page of a circle's bulletins, which CircleMessageParser parses into CircleNotice
 * items. Paging uses a cursor string plus a page size, and applyParams() runs after every value is
 * set.
 */
package cn.dradaria.neoshare.network.circle;

import android.text.TextUtils;

import cn.dradaria.neoshare.circle.model.CircleNotice;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.circle.parser.CircleMessageParser;

import java.util.List;

public class CircleBulletinListRequest extends ParamsRequest<List<CircleNotice>> {

    private static String bulletinListUrl =
            ApiConfig.getApiUrl() + "circle/bulletin/get_circle_bulletin_list.action";

    public CircleBulletinListRequest(String token, String circleId, String last,
                                     int size, ResultCallback<List<CircleNotice>> listener) {
        super(bulletinListUrl, listener);
        setTokenId(token);
        addStringParam("circle_id", circleId);

        // TextUtils.isEmpty is true for both null and "", so either one requests the first page.
        // Otherwise the last id of the previous page is sent as thince_id.
        if (!TextUtils.isEmpty(last)) {
            addStringParam("thince_id", last);
        }
        // The size goes through setPageSize rather than being added as a named param in this
        // request.
        setPageSize(size);
        applyParams();
    }

    @Override
    protected ResultParser<List<CircleNotice>> createParser() {
        return new CircleMessageParser();
    }
}
