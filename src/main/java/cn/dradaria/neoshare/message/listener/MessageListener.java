/*
 * Callback for changed flags, sent either alone or paired with a NeoMessage.
 */
package cn.dradaria.neoshare.message.listener;

import cn.dradaria.neoshare.message.model.NeoMessage;

public interface MessageListener {
    void onFlagChanged(long flag);

    void onMessageFlagChanged(long flag, NeoMessage message);
}
