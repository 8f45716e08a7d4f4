/*
 * Maps each user, social and wallet operation onto one request class. Each method builds the
 * request with the caller's ResultCallback, calls execute(), and returns the running request as a
 * cancel handle. Nothing is cached or shared between calls. login, requestPhoneCode and
 * bindAccount are package-private, so only this package can reach them, for example through
 * SocialRepository.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request4.BindAccountRequest;
import cn.dradaria.neoshare.network.request4.PayRequest;
import cn.dradaria.neoshare.network.request4.WalletSummaryRequest;
import cn.dradaria.neoshare.network.request4.WithdrawalListRequest;
import cn.dradaria.neoshare.network.feed.FindUsersByPhoneRequest;
import cn.dradaria.neoshare.network.feed.GetNicknameRequest;
import cn.dradaria.neoshare.network.feed.GetUserFavoriteRequest;
import cn.dradaria.neoshare.network.feed.GetUserGrantSigningInfoRequest;
import cn.dradaria.neoshare.network.feed.GetUserInfoRequest;
import cn.dradaria.neoshare.network.feed.ModifyUserInfoRequest;
import cn.dradaria.neoshare.network.feed.SearchUsersByNicknameRequest;
import cn.dradaria.neoshare.network.feed.SetFriendMemoRequest;
import cn.dradaria.neoshare.network.feed.UserMonthPostsRequest;
import cn.dradaria.neoshare.network.feed.UserProfileRequest;
import cn.dradaria.neoshare.profile.model.ProfileContent;
import cn.dradaria.neoshare.sell.model.WithdrawDepositInfo;
import cn.dradaria.neoshare.sell.model.WithdrawDepositRecord;
import cn.dradaria.neoshare.share.model.UserGrantSigningInfo;

import java.util.List;

public class NetworkUserApi {

    public ApiRequest<ApiResponse<User>> fetchUser(String userId, ResultCallback<ApiResponse<User>> callback) {
        // Fetches one user through GetUserInfoRequest; the callback receives the wrapped
        // ApiResponse<User>.
        ApiRequest<ApiResponse<User>> request = new GetUserInfoRequest(userId, callback);
        request.execute();
        return request;
    }

    public ApiRequest<String> updateUser(User user, boolean updateNickName,
                                         boolean updateDesc, ResultCallback<String> callback) {
        // The two flags are passed with the user to ModifyUserInfoRequest; the reply arrives as a
        // String.
        ApiRequest<String> request = new ModifyUserInfoRequest(user, updateNickName, updateDesc, callback);
        request.execute();
        return request;
    }

    ApiRequest<User> login(String userId, String token, ResultCallback<User> callback) {
        // Built on UserProfileRequest with userId and token; it delivers a bare User rather than
        // an ApiResponse.
        ApiRequest<User> request = new UserProfileRequest(userId, token, callback);
        request.execute();
        return request;
    }

    ApiRequest<String> requestPhoneCode(String phone, String code, ResultCallback<String> callback) {
        // phone and code are passed to GetNicknameRequest in that order.
        ApiRequest<String> request = new GetNicknameRequest(phone, code, callback);
        request.execute();
        return request;
    }


    ApiRequest<String> bindAccount(String usercode, String source_info, ResultCallback<String> callback) {
        // usercode and source_info are passed unchanged to SetFriendMemoRequest.
        ApiRequest<String> request = new SetFriendMemoRequest(usercode, source_info, callback);
        request.execute();
        return request;
    }

    public ApiRequest<List<User>> fetchFollowers(String userId, String token, ResultCallback<List<User>> callback) {
        // Uses FindUsersByPhoneRequest with userId and token; the result is a plain list of users.
        ApiRequest<List<User>> request = new FindUsersByPhoneRequest(userId, token, callback);
        request.execute();
        return request;
    }


    public ApiRequest<List<SimplePost>> fetchPosts(String userId, String token, int requestedYear, int requestedMonth, int requestingPage, int pageSize, ResultCallback<List<SimplePost>> callback) {
        // Year, month, page and page size go unchanged to UserMonthPostsRequest, and none of them
        // is range-checked here.
        ApiRequest<List<SimplePost>> request = new UserMonthPostsRequest(userId, token, requestedYear, requestedMonth, requestingPage, pageSize, callback);
        request.execute();
        return request;
    }

    public ApiRequest<List<User>> fetchUsers(String userId, String keyword, int page, int pageSize, ResultCallback<List<User>> callback) {
        // keyword, page and pageSize go to SearchUsersByNicknameRequest along with userId.
        ApiRequest<List<User>> request = new SearchUsersByNicknameRequest(userId, keyword, page, pageSize, callback);
        request.execute();
        return request;
    }

    public ApiRequest<ProfileContent> fetchProfile(String userId, String password, ResultCallback<ProfileContent> callback) {
        // Uses GetUserFavoriteRequest and passes password as its second argument; the result is a
        // ProfileContent.
        ApiRequest<ProfileContent> request = new GetUserFavoriteRequest(userId, password, callback);
        request.execute();
        return request;
    }

    public ApiRequest<UserGrantSigningInfo> fetchGrantSigningInfo(String userId, String password, ResultCallback<UserGrantSigningInfo> callback) {
        // Uses GetUserGrantSigningInfoRequest with userId and password.
        ApiRequest<UserGrantSigningInfo> request = new GetUserGrantSigningInfoRequest(userId, password, callback);
        request.execute();
        return request;
    }

    public ApiRequest<String> submitRating(String feedId, int measure, float rating, ResultCallback<String> callback) {
        // feedId, measure and rating go to PayRequest; rating is a float and is not validated
        // here.
        ApiRequest<String> request = new PayRequest(feedId, measure, rating,callback);
        request.execute();
        return request;
    }

    public ApiRequest<ApiResponse<WithdrawDepositInfo>> fetchSellItem(String userId, ResultCallback<ApiResponse<WithdrawDepositInfo>> callback) {
        // Fetches the wallet summary through WalletSummaryRequest, wrapped in an ApiResponse.
        ApiRequest<ApiResponse<WithdrawDepositInfo>> request = new WalletSummaryRequest(userId,callback);
        request.execute();
        return request;
    }
    
    public ApiRequest<ApiResponse<List<WithdrawDepositRecord>>> fetchSellItems(String userId, String ticket, ResultCallback<ApiResponse<List<WithdrawDepositRecord>>> callback) {
        // ticket is forwarded with userId to WithdrawalListRequest; the records come back as an
        // ApiResponse list.
        ApiRequest<ApiResponse<List<WithdrawDepositRecord>>> request = new WithdrawalListRequest(userId,ticket,callback);
        request.execute();
        return request;
    }

    /**
     * Takes a raw ResultCallback, so the compiler does not tie the callback's type to the String
     * result of BindAccountRequest.
     */
    public ApiRequest<String> submitOrder(String userId, int type, String nickname, String openid, String access_token, ResultCallback callback) {
        ApiRequest<String> request = new BindAccountRequest(userId, type, nickname, openid, access_token, callback);
        request.execute();
        return request;
    }

}
