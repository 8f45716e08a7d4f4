/*
 * Fetches one page of monthly bills for the stored account, with pageSize as the page size and
 * since_id as an optional starting point. IncomeListParser turns the response into a
 * List<BillModel>.
 */
package cn.dradaria.neoshare.network.request4;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.parser2.IncomeListParser;
import cn.dradaria.neoshare.sell.model.BillModel;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class IncomeListRequest extends ApiRequest {

	private final String tag = IncomeListRequest.class.getSimpleName();
	@Override
	protected Object parseResponse(String response) {
		return parseIncomeList(response);
	}

	public IncomeListRequest(String since_id,int pageSize,ResultCallback<List<BillModel>> resultCallback){
		super(ApiUrls.monthBillListUrl(),resultCallback);
        RequestParams requestParams = new RequestParams();

        requestParams.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        requestParams.put("user_id", AccountPrefs.getAppUid(XApplication.getContext()));
        requestParams.put("page_size", pageSize);
        // since_id is added only when it is non-empty, so null or "" leaves the parameter out
        // entirely.
        if(!TextUtils.isEmpty(since_id))
            requestParams.put("since_id", since_id);
        setParams(requestParams);
	}
	
	//将返回的json数据解析成List<BillModel>
	protected List<BillModel> parseIncomeList(String response) {
		// The raw body is logged and parsed with a fresh parser; an empty body yields null rather
		// than an empty list.
		NeoLog.debug(tag, response);
		IncomeListParser parser = new IncomeListParser();
		parser.onRawResponse(response);
		return parser.getIncomes();
	}


}
