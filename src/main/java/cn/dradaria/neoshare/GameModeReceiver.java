/*
 * Listens for the cn.dradaria.action.GAME_MODE broadcast and forwards its isRunning flag and
 * switchs bit field to GameModeService, which decides whether feed sending pauses.
 */
package cn.dradaria.neoshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.dradaria.neoshare.utils.NeoLog;

public class GameModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            NeoLog.info("devtag", "registerGameModeReceiver onReceive:"+intent.getAction());
            if ("cn.dradaria.action.GAME_MODE".equals(intent.getAction())) {
                boolean isGameRunning=intent.getBooleanExtra("isRunning", false);
                // A missing switchs extra defaults to -1, whose bits are all set, so the service
                // treats it as carrying the pause flag.
                int switchs=intent.getIntExtra("switchs", -1);
                NeoLog.info("devtag", "registerGameModeReceiver isGameRunning:"+isGameRunning);
                NeoLog.info("devtag", "registerGameModeReceiver gameSwitch:"+switchs);
                GameModeService.startGameMode(context, isGameRunning, switchs);
            }
        }
    }

}
