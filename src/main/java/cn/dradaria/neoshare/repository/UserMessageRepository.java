/*
 * Starts message- and user-related server requests. Each package-private method builds one request
 * object from its arguments and callback, executes it and returns it so the caller can track it.
 * The single instance comes from getInstance(), and the class holds no other state.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.message.model.UserRelation;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.message.ChatMessageRequest;
import cn.dradaria.neoshare.network.message.UserInfoRequest;
import cn.dradaria.neoshare.network.message.UserRelationRequest;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class UserMessageRepository {
    /**
     * volatile lets the double-checked locking in getInstance() publish a fully built instance to
     * other threads.
     */
    private volatile static UserMessageRepository instance = null;
    private UserMessageRepository() {
    }

    public static UserMessageRepository getInstance() {
        // The first check skips the lock once the instance exists. The second check, made under
        // the lock, stops two racing first callers from each building one.
        if(instance == null) {
            synchronized (UserMessageRepository.class) {
                if (instance == null) {
                    instance = new UserMessageRepository();
                }
            }
        }
        return instance;
    }

    ApiRequest<UserRelation> fetchMessage(String mid, String sender, String from,
                                          ResultCallback<UserRelation> callback) {
        ChatMessageRequest request = new ChatMessageRequest(mid, sender, from ,callback);
        request.execute();
        return request;
    }

    ApiRequest<JsonBaseParser> fetchMessageSummary(String mid, String sender, String from,
                                                   ResultCallback<JsonBaseParser> callback) {
        UserRelationRequest request = new UserRelationRequest(mid, sender,  from, callback);
        request.execute();
        return request;
    }

    ApiRequest<User> fetchUser(String id, ResultCallback<User> callback) {
        UserInfoRequest request = new UserInfoRequest(id, callback);
        request.execute();
        return request;
    }
}
