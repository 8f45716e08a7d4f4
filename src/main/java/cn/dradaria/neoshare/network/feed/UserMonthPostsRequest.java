/*
 * Requests a page of one user's posts from the month-photo URL, optionally narrowed to a year and
 * month. SimplePostListParser turns the reply into the list.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.parser4.SimplePostListParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;

import java.util.List;

public class UserMonthPostsRequest extends ParamsRequest<List<SimplePost>> {

    public UserMonthPostsRequest(String token, String userId, int year, int month, int pageIndex,
            int pageSize, ResultCallback<List<SimplePost>> callback) {
        super(ApiUrls.userMonthPhotoUrl(), callback);
        setTokenId(token);
        addStringParam("user_id", userId);
        // Both values are sent only when both are positive. For example, year 0 with month 3 sends
        // neither field.
        if (year > 0 && month > 0) {
            addIntParam("year", year);
            addIntParam("month", month);
        }
        // The page index and page size are always sent as given.
        addIntParam("pageindex", pageIndex);
        addIntParam("pagesize", pageSize);
        applyParams();
    }

    @Override
    protected ResultParser<List<SimplePost>> createParser() {
        return new SimplePostListParser();
    }
}
