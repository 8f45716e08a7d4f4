package com.welvilio.dns;

/** The one hook that the native library's events and the network collector share. */
final class NetHookHolder {
    static final NetHook INSTANCE = new NetHook();
}
