/*
 * Logs and then hides the breathing icon through BreathingIconUtils whenever this receiver gets a
 * broadcast, whatever the intent holds.
 */
package cn.dradaria.neoshare.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.BreathingIconUtils;

public class BreathingIconReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		AppLog.info("hbwan", "I receiver Boadrcast from launcher to close fancyIcon");
        BreathingIconUtils.hideBreathIcon(context);
    }
}
