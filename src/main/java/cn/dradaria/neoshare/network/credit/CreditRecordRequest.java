/*
 * Asks for one page of the account's credit records for a given year and month. The four integers
 * become form parameters, and CreditRecordParser turns the reply into an ApiResponse that wraps a
 * list of CreditRecord. That list is null when the server reports failure or sends no records.
 */
package cn.dradaria.neoshare.network.credit;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.credit.model.CreditRecord;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.credit.parse.CreditRecordParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class CreditRecordRequest extends ParamsRequest<ApiResponse<List<CreditRecord>>> {
    private static final String PARAM_KEY_YEAR       = "year";
    private static final String PARAM_KEY_MONTH      = "month";
    private static final String PARAM_KEY_PAGE_INDEX = "page_index";
    private static final String PARAM_KEY_PAGE_SIZE  = "page_size";

    public CreditRecordRequest(int year, int month, int pageIndex, int pageSize, ResultCallback<ApiResponse<List<CreditRecord>>> callback) {
        super(ApiUrls.userWealthByMonthUrl(), callback);

        // No user id or token id is added here. Only year, month and the paging pair go out, in
        // that order, before applyParams().
        addIntParam(PARAM_KEY_YEAR, year);
        addIntParam(PARAM_KEY_MONTH, month);
        addIntParam(PARAM_KEY_PAGE_INDEX, pageIndex);
        addIntParam(PARAM_KEY_PAGE_SIZE, pageSize);

        applyParams();
    }

    @Override
    protected ResultParser<ApiResponse<List<CreditRecord>>> createParser() {
        return new CreditRecordParser();
    }
}
