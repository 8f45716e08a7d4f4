/*
 * Receives push SDK callbacks and routes them. Command results either set the push alias to the
 * stored app uid or send a token request. Batched pass-through messages are reported to ReYun and
 * forwarded to MessagePusher, and single messages of types 5 and 6 are stored or opened in
 * MessageSkipActivity. A stored uid of "0" stops every alias and token step.
 */
package cn.dradaria.neoshare.service.push;

import android.content.Intent;
import android.text.TextUtils;

import cn.dradaria.neopush.sdk.CommandMessage;
import cn.dradaria.neopush.sdk.PushCommands;
import cn.dradaria.neopush.sdk.PushMessage;
import cn.dradaria.neopush.sdk.PushMessageReceiver;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.message.data.PushMessageManager;
import cn.dradaria.neoshare.message.model.NeoMessage;
import cn.dradaria.neoshare.message.model.SystemMessage2;
import cn.dradaria.neoshare.message.view.MessageSkipActivity;
import cn.dradaria.neoshare.network.message.TokenRequest;
import cn.dradaria.neoshare.service.parser.NeoMessageParser;
import cn.dradaria.neoshare.umeng.ReYun;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class PushReceiver extends PushMessageReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();

    @Override
    public void onCommandResult(CommandMessage cmdMsg) {
        NeoLog.debug(TAG, "onReceiveRegisterResult:" + cmdMsg);
        super.onCommandResult(cmdMsg);
        String uid = AccountPrefs.getAppUid(XApplication.getContext());
        // Only "register_app" results reach this callback (MessageHandleService hands the other
        // commands, "set_alias" among them, to onCommandError), so the alias is set once per
        // registration. "0" is treated as having no user id, so the alias is set only for a real
        // uid and a successful command.
        if (cmdMsg.getResult() && !"0".equals(uid)) {
            PushCommands.setAlias(XApplication.getContext(), uid);
        }
    }

    @Override
    public void onMessages(List<PushMessage> pushMsgList) {
        NeoLog.debug(TAG, "onReceivePassThroughMessage");
        super.onMessages(pushMsgList);
        // The boolean result is not used; the call matters for the ReYun push event it records.
        validateMessages(pushMsgList);

        //************判断是否是特殊内容**********
        for (PushMessage pushMsg : pushMsgList) {
            // Only type 1 messages are parsed here, and a system message adds the special-push
            // event.
            if (pushMsg.getType() == 1) {
                String result = pushMsg.getContent();
                NeoMessageParser parser = new NeoMessageParser();
                parser.parseData(result);
                NeoMessage  message = parser.parseMessage();
                if (message != null) {
                    if (message.isSystemMessage()) {
                        ReYun.INSTANCE.onPushSpecialMsg(XApplication.getContext());
                    }
                }
            }
        }
        // While isAppUidDefault returns true, messages are still reported to ReYun but are not
        // delivered.
        if (!AccountPrefs.isAppUidDefault(XApplication.getContext())) {
            for (PushMessage pushMsg : pushMsgList) {
                if (pushMsg.getType() == 1) {
                    String result = pushMsg.getContent();
                    // The SDK message id travels with the content so PushHeartBeatService can set
                    // it on the executed message.
                    MessagePusher.getInstance().pushMessage(result,
                            pushMsg.getMessageId());
                }
            }
        }
    }

    @Override
    public void onCommandError(CommandMessage cmdMsg) {
        NeoLog.debug(TAG, "onCommandResult:" + cmdMsg);
        String uid = AccountPrefs.getAppUid(XApplication.getContext());
        // A successful active command leads to set_alias, and a successful set_alias then sends a
        // TokenRequest, so the two steps run in that order.
        if (cmdMsg.getCommand().equals("active") && cmdMsg.getResult() && !"0".equals(uid)){
            PushCommands.setAlias(XApplication.getContext(), uid);
        } else if (cmdMsg.getCommand().equals("set_alias") && cmdMsg.getResult() && !"0".equals(uid)) {
            new TokenRequest(null).execute();
        }
        super.onCommandError(cmdMsg);
    }

    @Override
    public void onMessage(PushMessage pushMessage) {
        if (null != pushMessage && !TextUtils.isEmpty(pushMessage.getContent()))
        {
        NeoMessageParser parser = new NeoMessageParser();
        parser.parseData(pushMessage.getContent());
        // Only a message that parses to a SystemMessage2 is handled here; other types are skipped.
        NeoMessage parsed = parser.parseMessage();
        SystemMessage2 message = parsed instanceof SystemMessage2 ? (SystemMessage2) parsed : null;

        // Release runs only for system messages addressed to the current user.
        if (null != message && !message.isNotForCurrentUser()) {
            message.release();
        }
      }

        // Type 5 is queued in PushMessageManager, type 6 opens MessageSkipActivity with the raw
        // content, and other types stop after the parsing step.
        if (pushMessage.getType() == 5){
            PushMessageManager.getInstance().addPushMessage(pushMessage);
        } else if (pushMessage.getType() == 6) {
            Intent intent = new Intent(XApplication.getContext(), MessageSkipActivity.class);
            intent.putExtra("msgcontent", pushMessage.getContent());
            // The activity is started from the application context, which Android allows only with
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            XApplication.getContext().startActivity(intent);
        }

    }

    /**
     * Records a ReYun push event, then returns false if any element is null and true otherwise,
     * including for an empty list.
     */
    public boolean validateMessages(List<PushMessage> pushMessages) {
        ReYun.INSTANCE.onPush(XApplication.getContext());
        boolean isOK = true;

        for (PushMessage pushMessage : pushMessages) {
            if (pushMessage == null) {
                isOK = false;
                break;
            }
        }

        return isOK;
    }
}
