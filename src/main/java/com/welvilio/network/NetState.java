package com.welvilio.network;

/**
 * The device's network (access type, network type, signal) when a session or record was seen.
 */
public class NetState {
}
