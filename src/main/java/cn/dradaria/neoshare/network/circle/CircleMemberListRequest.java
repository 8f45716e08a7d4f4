/*
 * Loads a page of users in one circle and switches to a search endpoint when a nickname is given.
 * The callback receives the whole CircleListParser3. The circleId is stored in a field so that it
 * can be passed to that parser's constructor later, when the response arrives.
 */
package cn.dradaria.neoshare.network.circle;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.CircleListParser3;

public class CircleMemberListRequest extends ApiRequest {

    /**
     * Set once in the constructor and read by parseMembers, which runs only after the reply comes
     * back.
     */
    private String circleId;

    @Override
    protected Object parseResponse(final String response) {
        return parseMembers(response);
    }

    public CircleMemberListRequest(final String circleId, final int pageSize, final int pageIndex, String nickname,
                                   final ResultCallback<CircleListParser3> callback) {

        // 有昵称时使用搜索接口
        super(TextUtils.isEmpty(nickname) ? ApiUrls.userFriendUrl() : ApiUrls.searchUserFriendUrl(), callback);

        this.circleId = circleId;

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("circle_id", circleId);
        // Paging values of zero or less are left out, not sent. For example, pageSize 20 and
        // pageIndex 0 send page_size "20" and no page_index. Both values are sent as strings.
        if (pageSize > 0) {
            params.put("page_size", "" + pageSize);
        }
        if (pageIndex > 0) {
            params.put("page_index", "" + pageIndex);
        }
        if (!TextUtils.isEmpty(nickname)) {
            params.put("nickname", nickname);
        }
        setParams(params);
    }

    /**
     * 对圈子中的用户列表进行解析，解析器需要一个circleId。
     */
    protected CircleListParser3 parseMembers(final String response) {
        CircleListParser3 parser = new CircleListParser3(circleId);
        parser.onRawResponse(response);
        return parser;
    }
}
