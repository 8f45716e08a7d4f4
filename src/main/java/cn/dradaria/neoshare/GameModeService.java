/*
 * Background service that pauses or resumes FeedSenderManager according to game-mode state.
 * startGameMode packs the running flag and switch bits into an intent. From Android O on, it
 * launches the service as a foreground service. Each start passes through onStartCommand, which
 * puts the service in the foreground before IntentService queues the intent for onHandleIntent on
 * its worker thread.
 */
package cn.dradaria.neoshare;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NotificationChannels;

public class GameModeService extends IntentService {

    public GameModeService() {
        super("GameModeServiceThread");
    }

    public static void startGameMode(Context context, boolean isGameRunning, int switchs){
        Intent intent = new Intent(context, GameModeService.class);
        intent.setAction("cn.dradaria.action.GAME_MODE");
        intent.putExtra("isRunning", isGameRunning);
        intent.putExtra("switchs", switchs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        NeoLog.info("GameModeService", "onCreate");
        super.onCreate();
    }

    private boolean hasPauseFlag(int switchs) {
        // Tests bit 5 (value 32): switchs 32 or 33 pause, 16 does not, and the -1 default counts
        // as set.
        return (switchs&(1<<5))!=0;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("cn.dradaria.action.GAME_MODE".equals(action)) {
            boolean isGameRunning=intent.getBooleanExtra("isRunning", false);
            int switchs=intent.getIntExtra("switchs", -1);
            NeoLog.info("devtag", "GameModeService onHandleIntent isGameRunning:"+isGameRunning);
            NeoLog.info("devtag", "GameModeService onHandleIntent gameSwitch:"+switchs);
            // Pausing needs both a running game and the flag. Any other combination resumes, so a
            // not-running broadcast always undoes an earlier pause.
            final boolean needPause=isGameRunning && hasPauseFlag(switchs);
            NeoLog.info("devtag", "GameModeService onHandleIntent needPauseNetworkRequest:"+needPause);
            if (needPause) {
                FeedSenderManager.getInstance().pause();
            } else {
                FeedSenderManager.getInstance().resume();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NeoLog.info("GameModeService", "onStartCommand");
        // Runs before super so that startForeground happens on every start, which a service
        // launched through startForegroundService must do promptly.
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        NeoLog.info("GameModeService", "onDestroy");
        super.onDestroy();
    }

    private void startForegroundNotification() {
        NotificationChannels.createGameModeChannel();
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, "gameModeId").build();
        } else {
            notification = new Notification.Builder(this).build();
        }
        startForeground(GAME_MODE_ID, notification);
    }

    /**
     * Notification id handed to startForeground; it must be non-zero.
     */
    private static final int GAME_MODE_ID = 101;
}
