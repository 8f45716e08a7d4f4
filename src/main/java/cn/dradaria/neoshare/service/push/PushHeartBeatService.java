/*
 * Started service with two jobs. It handles push message text that MessagePusher passes in the
 * intent extras, and otherwise runs a repeating timer that sends a push ping. A parsed working
 * message that asks for a refresh notifies MessagePuller, and the message is then executed and the
 * service stops itself.
 */
package cn.dradaria.neoshare.service.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.dradaria.neopush.sdk.PushCommands;
import cn.dradaria.neoshare.message.data.MessagePuller;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.model.NeoWorkingMessage;
import cn.dradaria.neoshare.service.parser.NeoMessageParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.Timer;
import java.util.TimerTask;

public class PushHeartBeatService extends Service {

    private final String TAG = PushHeartBeatService.class.getSimpleName();

    private Timer timer;

    @Override
    public IBinder onBind(Intent arg0) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NeoLog.info(TAG, "intent == " + intent);
        // A null intent, as the system passes when restarting a sticky service, or an intent
        // without a msg extra, starts the heartbeat.
        if (intent == null) {
            startHeartBeat();
        } else {
            String msg = intent.getStringExtra("msg");
            // -1 is used when the intent carries no msg_id.
            long msgId = intent.getLongExtra("msg_id", -1);
            NeoLog.info(TAG, "msg == " + msg);
            if (msg != null) {
                handlePushMessage(msg, msgId);
            } else {
                startHeartBeat();
            }
        }
        return super.onStartCommand(intent, START_REDELIVER_INTENT, startId);
    }

    private void handlePushMessage(String msg, long pushMsgId) {
        NeoMessageParser parser = new NeoMessageParser();
        parser.parseData(msg);
        NeoMessage message = parser.parseMessage();
        if (message != null) {
            if (message.getType() == NeoMessage.MessageType.NEO_WORKING_MESSAGE) {
                NeoWorkingMessage workMsg = (NeoWorkingMessage) message;
                // Listeners are told the work id and owner id from the message's work info before
                // the message itself runs.
                if (workMsg.needsRefresh()) {
                	new MessagePuller().notifyListener(workMsg.getWorkInfo().getWorkId(),workMsg.getWorkInfo().getOwnerId());
                }
            }
            message.release();
            if (message != null) {
                message.setPushMessageId(pushMsgId);
                message.execute();
            }
            // The service stops only when parsing produced a message; unparsable text leaves it
            // running.
            stopSelf();
        }

    }

    private void startHeartBeat() {
        // Cancelling the old timer first keeps repeated starts from stacking timers.
        stopHeartBeat();
        timer = new Timer(true);
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // A ping goes out only on ticks where both CommonUtils checks return true; other
                // ticks do nothing.
                if (CommonUtils.isAppInForeground() && CommonUtils.isScreenOn2()) {
                    PushCommands.sendPing(PushHeartBeatService.this);
                    Log.e("HeartBeatDebug", "makePushActive --------");
                }
            }
        };
        // First tick after 1000 ms, then every 180000 ms, which is three minutes.
        timer.schedule(task, 1000, 180000);
    }

    private void stopHeartBeat() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopHeartBeat();
    }
}
