package com.welvilio.dns;

import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.welvilio.agent.android.Welvilio;
import com.welvilio.agent.android.comm.data.NetResultBean;
import com.welvilio.agent.android.instrumentation.OkHttpInstrumentation;
import com.welvilio.agent.android.webview.WebViewCollector;
import com.welvilio.agent.android.webview.WebViewPageData;
import com.welvilio.core.AgentConfig;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.NetJniUtil;
import com.welvilio.net.format.SocketEventData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.util.ReflectionHelpers;

/**
 * The APM agent's network collector, started as the app's start starts the agent: the lookups and
 * socket calls that the native hook reports (through its callbacks) become the agent's network
 * data, one result per HTTP exchange, with the host, the address and the phases' times.
 */
@RunWith(RobolectricTestRunner.class)
public class NetCollectorTest {
    private static final int IP = 0x0a000001; // 10.0.0.1

    private long t0;

    @Before
    public void startTheAgent() throws Exception {
        stopTheAgent();
        Application app = RuntimeEnvironment.getApplication();
        Welvilio.withApplicationToken("YOUR_WELVILIO_APP_TOKEN").withAsyncStart(true).withJsBridgeEnable(true).start(app);
        t0 = AgentConfig.currentTimeUs();
    }

    @After
    public void stopTheAgent() throws Exception {
        if (Welvilio.getAgent() != null) {
            Welvilio.getAgent().shutdown();
        }
        java.lang.reflect.Field agent = Welvilio.class.getDeclaredField("agent");
        agent.setAccessible(true);
        agent.set(null, null);
    }

    private static boolean lookup(String domain, long startUs, long endUs, int errorCode) {
        return NetJniUtil.onDns(new DnsEventData(domain, errorCode == 0 ? new int[] {IP} : null,
                Collections.singletonList("edge." + domain), startUs, endUs, errorCode));
    }

    private static SocketEventData event(int kind, int socket, long startUs, long endUs, String bytes) {
        SocketEventData event = new SocketEventData(kind, socket, startUs, endUs);
        event.localIp = 0x0a000002;
        event.localPort = 40000 + socket;
        event.targetIp = IP;
        event.targetPort = 80;
        event.data = bytes == null ? null : bytes.getBytes();
        return event;
    }

    /** A connection to 10.0.0.1:80 from {@code at}: connect (3 ms), a GET, its 200 answer, close. */
    private static void exchange(int socket, long at) {
        assertTrue(NetJniUtil.onSocket(event(SocketEventData.CONNECT, socket, at, at + 3000, null)));
        NetJniUtil.onSocket(event(SocketEventData.SEND, socket, at + 4000, at + 4000,
                "GET /feed?page=1 HTTP/1.1\r\nHost: api.example\r\nUser-Agent: okhttp/3.12.13\r\n\r\n"));
        NetJniUtil.onSocket(event(SocketEventData.RECEIVE, socket, at + 11000, at + 11000,
                "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 2\r\n\r\n{}"));
        NetJniUtil.onSocket(event(SocketEventData.CLOSE, socket, at + 12000, at + 12000, null));
    }

    private static List<NetResultBean> collect() {
        return ReflectionHelpers.<NetCollector>getField(Welvilio.getAgent(), "netCollector").collectNetResults();
    }

    @Test
    public void aLookupAndAnHttpExchangeAreTheAgentsNetworkData() {
        assertTrue(lookup("api.example", t0, t0 + 8000, 0));
        exchange(7, t0 + 9000);

        List<NetResultBean> results = collect();
        assertEquals(1, results.size());
        NetResultBean result = results.get(0);
        assertEquals("http://api.example/feed?page=1", result.mRequestUrl);
        assertEquals(1, result.mProtocolType);
        assertEquals(IP, result.mTargetIp);
        assertEquals(80, result.mTargetPort);
        assertEquals(200, result.mErrorId);
        assertEquals(8000, result.mDnsTimeUs);
        assertEquals("edge.api.example", result.mLastCName);
        assertEquals(3000, result.mConnectTimeUs);
        assertEquals(t0 + 13000, result.mStartTimeUs);
        assertEquals(t0 + 20000, result.mEndTimeUs);
        assertEquals("application/json", result.mMimeType);
        assertFalse(result.mIsWebview);
        // the connection is reported once
        assertTrue(collect().isEmpty());
    }

    @Test
    public void aConnectionTakesTheLastLookupOfItsHostBeforeIt() {
        lookup("api.example", t0, t0 + 5000, 0);
        lookup("api.example", t0 + 100000, t0 + 109000, 0);
        lookup("api.example", t0 + 300000, t0 + 302000, 0);
        exchange(8, t0 + 200000);

        assertEquals(9000, collect().get(0).mDnsTimeUs);
    }

    @Test
    public void withNetCollectionOffTheHooksEventsAreDropped() {
        Welvilio.getAgent().onInitFailed();

        assertFalse(lookup("api.example", t0, t0 + 8000, 0));
        assertFalse(NetJniUtil.onSocket(event(SocketEventData.CONNECT, 9, t0, t0 + 3000, null)));
        assertNull(collect().get(0).mRequestUrl);
    }

    @Test
    public void inTheBackgroundEventsAreMarkedAndAfterHalfAnHourDropped() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        long now = AgentConfig.currentTimeUs();
        assertTrue(lookup("gone.example", now, now + 4000, 8));
        NetResultBean failed = collect().get(0);
        assertEquals(659, failed.mErrorId);
        assertEquals(8, failed.mSubErrorId);
        assertEquals("gone.example", failed.mRequestUrl);
        assertTrue(failed.mIsBackground);

        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        now = AgentConfig.currentTimeUs();
        DnsEventData late = new DnsEventData("api.example", new int[] {IP}, Arrays.asList("x"), now, now + 1000, 0);
        assertFalse(NetCollector.recordDnsEvent(late));
        assertTrue(late.isBackground());
    }

    @Test
    public void refusedConnectionsToOneTargetGiveOneErrorNamedByTheUrlTheAppOpened() {
        OkHttpInstrumentation.newCall3(new OkHttpClient(), new Request.Builder().url("http://api.example/feed").build());
        lookup("api.example", t0 + 1000, t0 + 6000, 0);
        for (int socket = 10; socket < 12; socket++) {
            SocketEventData refused = event(SocketEventData.CONNECT, socket, t0 + socket * 100000, t0 + socket * 100000 + 500, null);
            refused.errorCode = 111;
            NetJniUtil.onSocket(refused);
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        List<NetResultBean> results = collect();
        assertEquals(1, results.size());
        assertEquals("http://api.example/feed", results.get(0).mRequestUrl);
        assertEquals(652, results.get(0).mErrorId);
        assertEquals(111, results.get(0).mSubErrorId);
        assertEquals(5000, results.get(0).mDnsTimeUs);
    }

    @Test
    public void aPageThatTheWebViewCollectorRecordedIsInTheNetworkDataToo() throws Exception {
        String page = "https://127.0.0.1/h5/annual";
        WebViewCollector.registerPageData(new WebViewPageData(page, "{\"PD\":{\"ns\":1765700000000,\"fs\":2,"
                + "\"dls\":3,\"dle\":8,\"cs\":8,\"ce\":20,\"reqs\":21,\"rsps\":40,\"rspe\":55,\"lee\":205,"
                + "\"pfl\":900,\"url\":\"" + page + "\"},\"RD\":[],\"ED\":[]}", "H5WebView", false));
        await("the page view", () -> Welvilio.getAgent().getWebViewCollector().getPageInfos().size() == 1);
        lookup("api.example", t0, t0 + 8000, 0);

        NetResultBean view = collect().get(0);
        assertEquals(page, view.mRequestUrl);
        assertTrue(view.mIsWebview);
        assertEquals(0x7f000001, view.mTargetIp);
        assertEquals(443, view.mTargetPort);
        assertEquals(2, view.mProtocolType);
        assertEquals(5000, view.mDnsTimeUs);
        assertEquals(12000, view.mConnectTimeUs);
        assertEquals(900, view.mResponseDataSize);
    }
}
