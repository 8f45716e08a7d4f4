/*
 * Receives push callbacks from the SDK base receiver, logs them, and always hands each one on to
 * the base implementation. Only batches of pass-through messages get extra work: each message with
 * non-empty content is forwarded to PassthroughHandler together with the application context from
 * PushApplication.
 */
package cn.dradaria.neopush;

import android.text.TextUtils;

import cn.dradaria.neopush.commons.PushLog;
import cn.dradaria.neopush.sdk.PushMessageReceiver;
import cn.dradaria.neopush.sdk.CommandMessage;
import cn.dradaria.neopush.sdk.PushMessage;

import java.util.List;

public class ControllerMessageReceiver extends PushMessageReceiver{

    @Override
    public void onMessages(List<PushMessage> messages) {
        PushLog.info("ControllerMessageReceiver onReceivePassThroughMessage");
        // The base class sees the whole batch before any content is handed to PassthroughHandler.
        super.onMessages(messages);
        // A null or empty list is passed to the base class and then ignored here.
        if (messages!=null&&messages.size()>0){
            PushLog.info("ControllerMessageReceiver onReceivePassThroughMessage size="+messages.size());
            for(PushMessage pushMessage:messages){
                String content=pushMessage.getContent();
                // Messages with null or empty content are skipped silently, and the rest are
                // handled one at a time in list order.
                if(!TextUtils.isEmpty(content)){
                    PushLog.info("ControllerMessageReceiver onReceivePassThroughMessage content="+content);
                    PassthroughHandler.handlePassthroughMessage(content, PushApplication.getAppContext());
                }
            }
        }
    }

    @Override
    public void onMessage(PushMessage message) {
        PushLog.info("ControllerMessageReceiver onNotificationMessageClick");
        if(message!=null){
            PushLog.info("ControllerMessageReceiver onNotificationMessageClick="+message.toString());
        }
        super.onMessage(message);
    }

    @Override
    public void onCommandResult(CommandMessage commandMessage) {
        PushLog.info("ControllerMessageReceiver onReceiveRegisterResult");
        if(commandMessage!=null){
            PushLog.info("ControllerMessageReceiver onReceiveRegisterResult="+commandMessage.toString());
        }
        super.onCommandResult(commandMessage);
    }

    @Override
    public void onCommandError(CommandMessage message) {
        PushLog.info("ControllerMessageReceiver onCommandResult");
        if(message!=null){
            PushLog.info("ControllerMessageReceiver onCommandResult="+message.toString());
        }
        super.onCommandError(message);

    }

    @Override
    public void onTopics(List<String> topics) {
        super.onTopics(topics);
    }


}
