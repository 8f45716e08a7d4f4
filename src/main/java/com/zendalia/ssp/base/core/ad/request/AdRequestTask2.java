/*
 * Builds the GET URL for an ad request. The params become a JSON string via RequestJsonBuilder,
 * are encoded with the cuid by UrlUtils, URL-encoded as UTF-8 and placed into the ad request URL
 * template, and then the shared query string is appended. The task sends no body and does no extra
 * connection setup.
 */
package com.zendalia.ssp.base.core.ad.request;

import com.zendalia.ssp.base.UrlConfig;
import com.zendalia.ssp.base.core.ad.request2.AdRequestParams;
import com.zendalia.ssp.base.core.ad.request2.RequestJsonBuilder;
import com.zendalia.ssp.base.core.common.UrlParams;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.utils.CuidManager;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

class AdRequestTask2 extends AbsNetTask {

    private AdRequestParams request;

    AdRequestTask2(AdRequestParams request) {
        super(ReqType.Get);
        this.request = request;
    }

	@Override
	protected void setupConnection(HttpURLConnection conn) {
	}

	@Override
	protected byte[] getPostData() {
		return new byte[0];
	}

    @Override
	protected String getUrl() throws UnsupportedEncodingException {
        String urlParams;
        try {
    		String params = RequestJsonBuilder.buildRequestJson(request);
        	Logger.debug("RequestAdTask params:" + params);
            urlParams = UrlUtils.encode(CuidManager.getCuid(), params);
        } catch (Exception e1) {
            e1.printStackTrace();
            // Any exception while building or encoding the params yields an empty URL instead of
            // propagating.
            return "";
        }
        
        String url = String.format(UrlConfig.getAdRequestUrl(), URLEncoder.encode(urlParams, "UTF-8"));
        
        url += UrlParams.buildQuery();

        return url;
    }

	@Override
	public ITask.LaunchMode getLaunchMode() {
		return ITask.LaunchMode.REPLACE_OLD;
	}

	@Override
	public String getTaskName() {
		// Includes the slot id, so tasks for different slots get distinct names.
		return getClass().getSimpleName() + "  :  " + request.slotId;
	}

}
