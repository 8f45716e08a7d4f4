/*
 * Gives callers cancellable user, social and wallet operations by pairing each NetworkUserApi call
 * with a SocialResultForwarder. The forwarder wraps the caller's DataCallback, receives the
 * network result, is bound to the started request, and is returned as the CancelableRequest. Each
 * call creates a new forwarder. deleteUser is the exception: it goes to UserRepository's database
 * task and returns nothing to cancel.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.profile.model.ProfileContent;
import cn.dradaria.neoshare.sell.model.WithdrawDepositInfo;
import cn.dradaria.neoshare.sell.model.WithdrawDepositRecord;
import cn.dradaria.neoshare.share.model.UserGrantSigningInfo;

import java.util.List;

public class SocialRepository  {

    /**
     * All network calls go through this request factory, which keeps no state of its own.
     */
    private NetworkUserApi networkApi = new NetworkUserApi();
    /**
     * Created during field initialisation from XApplication.getContext(). A null context there
     * would throw in UserRepository's constructor, which calls getApplicationContext() on it.
     */
    private UserRepository userRepository = new UserRepository(XApplication.getContext());

    public CancelableRequest fetchUser(String userId, DataCallback<ApiResponse<User>> callback) {
        SocialResultForwarder<ApiResponse<User>> forwarder = new SocialResultForwarder<>(callback);
        ApiRequest<ApiResponse<User>> task = networkApi.fetchUser(userId, forwarder);
        // Binding works after the call because execute() has already run inside NetworkUserApi;
        // the forwarder now owns the handle the caller will cancel.
        forwarder.setRequest(task);
        return forwarder;
    }

    public CancelableRequest updateUser(User user, boolean updateNickName, boolean updateDesc, DataCallback<String> callback) {
        SocialResultForwarder<String> forwarder = new SocialResultForwarder<>(callback);
        // updateNickName and updateDesc pass through unchanged; the reply is a plain String.
        ApiRequest<String> task = networkApi.updateUser(user, updateNickName, updateDesc, forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }

    public CancelableRequest login(String userId, String password, DataCallback<User> callback) {
        SocialResultForwarder<User> forwarder = new SocialResultForwarder<>(callback);
        // password is handed to NetworkUserApi.login as its token argument.
        ApiRequest<User> task = networkApi.login(userId, password, forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }

    public CancelableRequest requestPhoneCode(String phone, String type,
                                              DataCallback<String> dataCallback) {
        SocialResultForwarder<String> forwarder = new SocialResultForwarder<>(dataCallback);
        // type is passed as the code argument of requestPhoneCode.
        ApiRequest<String> task = networkApi.requestPhoneCode(phone, type, forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }



    public CancelableRequest bindAccount(String usercode, String source_info,
                                              DataCallback<String> dataCallback) {
        SocialResultForwarder<String> forwarder = new SocialResultForwarder<>(dataCallback);
        // usercode and source_info pass through unchanged to the package-private bindAccount.
        ApiRequest<String> task = networkApi.bindAccount(usercode, source_info, forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }



    public CancelableRequest fetchFollowers(String userId, String phone, DataCallback<List<User>> callback) {
        SocialResultForwarder<List<User>> forwarder = new SocialResultForwarder<>(callback);
        // phone fills the token parameter of NetworkUserApi.fetchFollowers.
        ApiRequest<List<User>> request = networkApi.fetchFollowers(userId, phone, forwarder);
        forwarder.setRequest(request);
        return forwarder;
    }



    public CancelableRequest fetchPosts(String userId, String password, int requestedYear, int requestedMonth, int requestingPage, int pageSize, DataCallback<List<SimplePost>> callback) {
        SocialResultForwarder<List<SimplePost>> forwarder = new SocialResultForwarder<>(callback);
        // All paging and date arguments pass through unchanged; password goes in as the token
        // argument.
        ApiRequest<List<SimplePost>> request = networkApi.fetchPosts(userId, password, requestedYear, requestedMonth, requestingPage, pageSize, forwarder);
        forwarder.setRequest(request);
        return forwarder;
    }

    public CancelableRequest fetchUsers(String userId, String keyword, int page, int pageSize, DataCallback<List<User>> callback) {
        SocialResultForwarder<List<User>> forwarder = new SocialResultForwarder<>(callback);
        ApiRequest<List<User>> request = networkApi.fetchUsers(userId, keyword, page, pageSize, forwarder);
        forwarder.setRequest(request);
        return forwarder;
    }

    public CancelableRequest fetchProfile(String userId, String password, DataCallback<ProfileContent> callback) {
        SocialResultForwarder<ProfileContent> forwarder = new SocialResultForwarder<>(callback);
        // password is passed straight to fetchProfile.
        ApiRequest<ProfileContent> request = networkApi.fetchProfile(userId, password, forwarder);
        forwarder.setRequest(request);
        return forwarder;
    }

    public CancelableRequest fetchGrantSigningInfo(String userId, String token, DataCallback<UserGrantSigningInfo> callback) {
        SocialResultForwarder<UserGrantSigningInfo> forwarder = new SocialResultForwarder<>(callback);
        // token fills the password parameter of fetchGrantSigningInfo.
        ApiRequest<UserGrantSigningInfo> request = networkApi.fetchGrantSigningInfo(userId, token, forwarder);
        forwarder.setRequest(request);
        return forwarder;
    }

    public void deleteUser(User user){
        // Nothing is reported back and nothing can be cancelled: the DatabaseTask from
        // UserRepository.deleteUser is dropped, and that task runs UserDao.saveUserInfo with no
        // callback.
        userRepository.deleteUser(user);
    }

    public CancelableRequest submitRating(String feedId, int measure,float rating, DataCallback<String> callback) {
        SocialResultForwarder<String> forwarder = new SocialResultForwarder<>(callback);
        // feedId, measure and rating pass through to NetworkUserApi.submitRating unchanged.
        ApiRequest<String> task = networkApi.submitRating(feedId,measure,rating,forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }
    
    public CancelableRequest fetchSellItem(String userId,DataCallback<ApiResponse<WithdrawDepositInfo>> callback) {
        SocialResultForwarder<ApiResponse<WithdrawDepositInfo>> forwarder = new SocialResultForwarder<>(callback);
        ApiRequest<ApiResponse<WithdrawDepositInfo>> task = networkApi.fetchSellItem(userId,forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }

    public CancelableRequest fetchSellItems(String userId,String ticket,DataCallback<ApiResponse<List<WithdrawDepositRecord>>> callback) {
        SocialResultForwarder<ApiResponse<List<WithdrawDepositRecord>>> forwarder = new SocialResultForwarder<>(callback);
        // ticket and userId go unchanged to fetchSellItems.
        ApiRequest<ApiResponse<List<WithdrawDepositRecord>>> task = networkApi.fetchSellItems(userId,ticket,forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }

    public CancelableRequest submitOrder(String userId,int type,String nickname,String openid,String access_token,DataCallback<String> callback) {
        SocialResultForwarder<String> forwarder = new SocialResultForwarder<>(callback);
        // openid and access_token are forwarded untouched to NetworkUserApi.submitOrder along with
        // type and nickname.
        ApiRequest<String> task = networkApi.submitOrder(userId,type,nickname,openid,access_token,forwarder);
        forwarder.setRequest(task);
        return forwarder;
    }


    /**
     * Receives network results (ResultCallback) and database results (DatabaseCallback) and
     * reduces both to notifySuccess or onFailure on the wrapped DataCallback. Its cancel,
     * inherited from TaskBoundCallback, also cancels any task set with setTask.
     */
    private class SocialResultForwarder<T> extends TaskBoundCallback<T>
            implements cn.dradaria.neoshare.database.DatabaseCallback<T>, cn.dradaria.neoshare.network.core.ResultCallback<T> {

        public SocialResultForwarder(DataCallback<T> callback) {
            super(callback);
        }

        @Override
        public void onLoaded(T data) {
            notifySuccess(data);
        }

        @Override
        public void onSuccess(T data) {
            // nextTask returns null here, so every success goes straight to notifySuccess. A
            // non-null task would be kept with setTask and the success held back.
            DatabaseTask task = nextTask(data);
            if (task != null) {
                setTask(task);
            } else {
                notifySuccess(data);
            }
        }

        /* package */ DatabaseTask<T> nextTask(T data) {
            return null;
        }

        @Override
        public void onError(AccessError error) {
            // AccessError and NetworkException share one onFailure path.
            onFailure(error);
        }

        @Override
        public void onFail(NetworkException ex) {
            onFailure(ex);
        }
    }

}
