package cn.dradaria.neopush.protocol;

import android.content.Context;

import cn.dradaria.neopush.protocol.codec.BasePacket;

/** What the connection tells its owner: login accepted, closed with a code, a packet, and when to retry or recheck. */
public interface ConnectionHandler {

    void onOpen();

    void onClose(int code);

    void onMessage(BasePacket packet);

    /** The first connect attempt failed. */
    void onReconnect();

    /** The process lock was held too long after connecting. */
    void onScreenCheck();

    Context getContext();
}
