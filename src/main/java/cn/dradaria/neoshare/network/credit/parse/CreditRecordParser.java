/*
 * Parses the credit-record reply. parseData fills a list of CreditRecord from
 * "wealth_consume_list", and getParsedResult wraps that list in an ApiResponse together with the
 * result code, error code and message.
 */
package cn.dradaria.neoshare.network.credit.parse;

import cn.dradaria.neoshare.credit.model.CreditRecord;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditRecordParser extends JsonBaseParser {
    /**
     * Stays null until a reply with result code 1 and a non-empty list has been parsed, so the
     * ApiResponse can carry a null list.
     */
    private List<CreditRecord> creditRecords;

    @Override
    public Object getParsedResult() {
        return buildResult();
    }

    @Override
    protected void parseData(String response) throws JSONException {
        NeoLog.info("CreditRecordParser", "parseData:" + response);
        final int resultCode = getResultCode();
        // Any result code other than 1 stops here and leaves no records.
        if (resultCode != 1) return;

        final JSONObject respObject = new JSONObject(response);
        final JSONArray creditRecordsArray = respObject.optJSONArray("wealth_consume_list");
        if (creditRecordsArray == null || creditRecordsArray.length() <= 0) return;

        creditRecords = new ArrayList<CreditRecord>();
        for (int i = 0; i < creditRecordsArray.length(); i++) {
            // getJSONObject throws JSONException when an entry is not an object, which aborts the
            // whole parse. Missing fields fall back to "", 0 and 0L through the opt getters.
            final JSONObject creditRecordObject = creditRecordsArray.getJSONObject(i);
            final CreditRecord creditRecord = new CreditRecord();
            creditRecord.setDesc(creditRecordObject.optString("creditTaskName"));
            creditRecord.setNum(creditRecordObject.optInt("wealthNumber"));
            creditRecord.setTime(creditRecordObject.optLong("createTime"));
            creditRecords.add(creditRecord);
        }
    }

    public ApiResponse<List<CreditRecord>> buildResult() {
        final int resultCode = getResultCode();
        final String errorCode = getErrorCode();
        final String msg = getMessage();

        return ApiResponse.of(resultCode, errorCode, msg, creditRecords);
    }
}
