/*
 * Fetches the banner list for the current account: the constructor fixes the endpoint and token,
 * and the reply text goes through a banner list parser whose banners are passed on only when its
 * error code is 1.
 */
package cn.dradaria.neoshare.network.request;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.Banner;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.BannerListParser;

import java.util.List;

public class BannerRequest extends ApiRequest<List<Banner>> {

    @Override
    protected List<Banner> parseResponse(String response) {
        return parseBanners(response);
    }

    public BannerRequest(ResultCallback<List<Banner>> callback) {
        super(ApiUrls.bannerWithAdUrl, callback);
        RequestParams params = new RequestParams();
        // The token is read from account preferences once, when the request is built, not when it
        // is sent.
        params.put("token_id",
                AccountPrefs.getAppTokenId(XApplication.getContext()));
        setParams(params );
    }

    protected List<Banner> parseBanners(String response) {
        BannerListParser bannerListParser = new BannerListParser();
        bannerListParser.onRawResponse(response);
        // Any other error code gives null rather than an empty list, so callbacks receive null on
        // a server-side error.
        if (bannerListParser.getErrorCode() == 1) {
            return bannerListParser.getBanners();
        } else {
            return null;
        }
    }
}
