/*
 * Handles two app-wide broadcasts. A token error logs the account out and opens the login screen.
 * An account block shows the block dialog over whichever activity ActivityStack reports as
 * current. Other actions are only logged.
 */
package cn.dradaria.neoshare;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

public class GlobalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NeoLog.info("GlobalReceiver", "onReceive " + action);
        if ("cn.dradaria.neoshare.token_error".equals(action)) {
            AccountPrefs.logoutAndGoToLogin(context);
        } else if ("cn.dradaria.neoshare.account_block".equals(action)) {
            ActivityStack app = ActivityStack.getInstance();
            Activity activity = app.getCurrentActivity();
            CommonUtils.showAccountBlockDialog(activity);
        }
    }
}
