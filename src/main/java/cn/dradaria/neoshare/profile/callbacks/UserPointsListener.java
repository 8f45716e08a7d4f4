/*
 * Receives the loaded UserPoints on success; a failure carries no details.
 */
package cn.dradaria.neoshare.profile.callbacks;

import cn.dradaria.neoshare.profile.model.UserPoints;

public interface UserPointsListener {
    void onSuccess(UserPoints points);

    void onFailure();
}
