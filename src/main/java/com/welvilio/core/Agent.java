package com.welvilio.core;

import com.welvilio.agent.android.webview.WebViewCollector;
import com.welvilio.network.NetState;

/** The running APM agent that collectors work for. */
public interface Agent {

    AgentImpl.DeviceInfo getDeviceInfo();

    /** The device's network now. */
    NetState getNetworkState();

    /** The WebView collector, or null when the app has not enabled it. */
    WebViewCollector getWebViewCollector();

    /** A collector's native part could not be started. */
    void onInitFailed();
}
