/*
 * Loads two follower lists one after the other and hands them back together in one map. The
 * special-followers request runs first. Only when it succeeds is page 1, with page size 15, of the
 * user's friends requested. When that also succeeds, the caller gets a map with the first list
 * under "special" and the second under "all". A failure at either step goes straight to the
 * caller's onFail, and after a first-step failure the second request is never sent.
 */
package cn.dradaria.neoshare.network.feed;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowersLoader {
	public void loadFollowers(final String userId, final ResultCallback<Map<String, List<User>>> callback) {
		GetSpecialFollowersRequest getSpecialFollowersRequest =
				new GetSpecialFollowersRequest(userId, new ResultCallback<List<User>>() {
					@Override
					public void onSuccess(final List<User> list) {
						NeoLog.info("FollowersFragment", "onSuccess 1");
						GetUserFriendsRequest getUserFriendsRequest =
								new GetUserFriendsRequest(userId, 1, 15, new ResultCallback<List<User>>() {
									@Override
									public void onSuccess(List<User> list1) {
										NeoLog.info("FollowersFragment", "onSuccess 2");

										Map<String, List<User>> result = new HashMap<String, List<User>>();
										result.put("special", list);
										result.put("all", list1);
										callback.onSuccess(result);

									}

									@Override
									public void onFail(NetworkException e) {
										NeoLog.info("FollowersFragment", "onFail 2");
										callback.onFail(e);
									}
								});
						getUserFriendsRequest.execute();
					}

					@Override
					public void onFail(NetworkException e) {
						NeoLog.info("FollowersFragment", "onFail 1");
						callback.onFail(e);
					}
				});
		getSpecialFollowersRequest.execute();
	}
}
