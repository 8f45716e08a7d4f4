/*
 * Calls the refresh-expire-time endpoint with an empty parameter set.
 */
package cn.dradaria.neoshare.network.request2;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.NeoLog;

/**
 * 不解析返回的数据
 */
public class NoResultRequest extends ApiRequest<Void> {

    private final String TAG = NoResultRequest.class.getSimpleName();

    public NoResultRequest(ResultCallback<Void> callback) {
        super(ApiUrls.refreshExpireTimeUrl(), callback);
        setParams(new RequestParams());
    }

    @Override
    protected Void parseResponse(String data) {
        NeoLog.debug(TAG, "parse：" + data);
        return null;
    }
}
