/*
 * Parses a JSON array of withdrawal records into WithdrawDepositRecord objects. getWithdrawals
 * wraps them, together with the parser's result and error codes, in a new ApiResponse on every
 * call. Each field is copied only when its key exists, and malformed input is logged and swallowed
 * rather than thrown.
 */
package cn.dradaria.neoshare.network.request.parser2;

import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.sell.model.WithdrawDepositRecord;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalListParser extends JsonBaseParser {
	List<WithdrawDepositRecord> withdrawals;

	@Override
	public Object getParsedResult() {
		return getWithdrawals();
	}

	public ApiResponse<List<WithdrawDepositRecord>> getWithdrawals() {
		// Because the wrapper is rebuilt on each call, it reflects the current codes and list.
		// withdrawals is null inside it if the body never parsed as a JSON array.
		return new ApiResponse<List<WithdrawDepositRecord>>(getResultCode(),
				getErrorCode(), withdrawals);
	}

	@Override
	protected void parseData(String json) throws JSONException {
		JSONArray items;
		WithdrawDepositRecord info;
		try {
			items = new JSONArray(json);
			// The list is assigned only after the array parses; an element that is not an object
			// stops the loop, and earlier records are kept.
			withdrawals = new ArrayList<WithdrawDepositRecord>();
			for (int i = 0; i < items.length(); i++) {
				info = new WithdrawDepositRecord();
				JSONObject jo = items.getJSONObject(i);
				if (jo.has("id")) {
					info.setId(jo.optInt("id"));
				}
				if (jo.has("userId")) {
					info.setUserId(jo.optString("userId"));
				}
				if (jo.has("withdrawalMoney")) {
					// The withdrawal amount is narrowed to float, while rate and rateMoney stay
					// double.
					info.setWithdrawDepositMoney((float) jo
							.optDouble("withdrawalMoney"));
				}
				if (jo.has("withdrawalAccountType")) {
					info.setWithdrawalAccountType(jo
							.optString("withdrawalAccountType"));
				}
				if (jo.has("rate")) {
					info.setRate(jo.optDouble("rate"));
				}
				if (jo.has("rateMoney")) {
					info.setRateMoney(jo.optDouble("rateMoney"));
				}
				if (jo.has("operatorId")) {
					info.setOperatorId(jo.optString("operatorId"));
				}
				if (jo.has("operatorName")) {
					info.setOperatorName(jo.optString("operatorName"));
				}
				if (jo.has("createTime")) {
					// createTime is stored unchanged as the apply-date string.
					info.setApplyDate(jo.optString("createTime"));
				}
				if (jo.has("state")) {
					info.setStatus(jo.optInt("state"));
				}
				if (jo.has("reason")) {
					info.setReason(jo.optString("reason"));
				}
				if (jo.has("version")) {
					info.setVersion(jo.optString("version"));
				}
				if (jo.has("withdrawalOpenId")) {
					info.setWithdrawalOpenId(jo
							.optString("withdrawalOpenId"));
				}
				if (jo.has("withdrawalNickName")) {
					info.setWithdrawalNickName(jo
							.optString("withdrawalNickName"));
				}
				withdrawals.add(info);
			}
		} catch (JSONException e) {
			NeoLog.debug("sell", "JSONException");
		}

	}

}
