/*
 * Builds the wallet summary (balance, withdrawal threshold, rate and linked withdrawal accounts)
 * as a WithdrawDepositInfo wrapped in an ApiResponse with the parser's result code. parseData
 * stores that response. getSummary falls back to an empty ApiResponse holding the result and error
 * codes when no response was stored. Any JSONException in parseData is logged and swallowed.
 */
package cn.dradaria.neoshare.network.request.parser2;

import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.sell.model.WithdrawDepositAccountInfo;
import cn.dradaria.neoshare.sell.model.WithdrawDepositInfo;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletSummaryParser extends JsonBaseParser {
	private ApiResponse<WithdrawDepositInfo> summary;

	@Override
	public Object getParsedResult() {
		return getSummary();
	}

	public ApiResponse<WithdrawDepositInfo> getSummary() {
		// The fallback is created once and then cached, so a failed or skipped parse still yields
		// a non-null response that carries the codes.
		if (summary == null) {
			summary = new ApiResponse<WithdrawDepositInfo>(getResultCode(),
					getErrorCode());
		}
		return summary;
	}

	@Override
	protected void parseData(String json) throws JSONException {
		JSONObject jsonData;
		JSONArray jsonArray;
		WithdrawDepositInfo info;
		try {
			info = new WithdrawDepositInfo();
			jsonData = new JSONObject(json);
			if (jsonData.has("balance")) {
				// Each number is read as a double and narrowed to float.
				info.setBalance((float) jsonData.optDouble("balance"));
			}
			if (jsonData.has("threshold")) {
				info.setThreshold((float) jsonData.optDouble("threshold"));
			}
			if (jsonData.has("rate")) {
				info.setRate((float) jsonData.optDouble("rate"));
			}
			if (jsonData.has("account_list")) {
				jsonArray = jsonData.getJSONArray("account_list");
				// An empty account_list leaves the account list on info unset rather than setting
				// an empty list.
				if (jsonArray != null && jsonArray.length() > 0) {
					List<WithdrawDepositAccountInfo> lists = new ArrayList<WithdrawDepositAccountInfo>();
					for (int i = 0; i < jsonArray.length(); i++) {
						WithdrawDepositAccountInfo accountInfo = new WithdrawDepositAccountInfo();
						JSONObject jo = jsonArray.getJSONObject(i);
						if (jo.has("type")) {
							accountInfo.setType(jo.optInt("type"));
						}
						if (jo.has("nick_name")) {
							accountInfo.setNickName(jo.optString("nick_name"));
						}

						lists.add(accountInfo);
					}
					info.setWithdrawDepositAccountInfoList(lists);
				}

			}

			// This line runs only when parsing completes, so after a JSONException summary stays
			// unset for getSummary to fill.
			this.summary = ApiResponse.of(getResultCode(), info);
		} catch (JSONException e) {
			NeoLog.debug("sell", "JSONException");
		}

	}

}
