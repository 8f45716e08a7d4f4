package com.welvilio.agent.android.webview;

import static cn.dradaria.neoshare.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.web.H5WebActivity;
import cn.dradaria.neoshare.web.H5WebView;

import com.welvilio.agent.android.Welvilio;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The APM agent's WebView collector, started as the app's start starts the agent (with the
 * JavaScript bridge): an H5 page that has loaded reports its timing (the test answers the page's
 * timing script as the page's JavaScript engine would) and the collector keeps the page view.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewCollectorTest {
    private static final String PAGE = "https://127.0.0.1/h5/annual";

    private WebViewCollector collector;
    private H5WebView web;

    @Before
    public void startTheAgentAndOpenAPage() {
        Application app = RuntimeEnvironment.getApplication();
        Welvilio.withApplicationToken("YOUR_WELVILIO_APP_TOKEN").withAsyncStart(true).withJsBridgeEnable(true).start(app);
        collector = Welvilio.getAgent().getWebViewCollector();
        H5WebActivity.start(app, PAGE, false);
        Intent open = shadowOf(app).getNextStartedActivity();
        H5WebActivity page = Robolectric.buildActivity(H5WebActivity.class, open).setup().get();
        web = (H5WebView) ((FrameLayout) page.findViewById(R.id.webview)).getChildAt(0);
    }

    @After
    public void stopTheAgent() throws Exception {
        Welvilio.getAgent().shutdown();
        java.lang.reflect.Field agent = Welvilio.class.getDeclaredField("agent");
        agent.setAccessible(true);
        agent.set(null, null);
        java.lang.reflect.Field upgrade = cn.dradaria.upgrade.api.NubiaUpgradeManager.class.getDeclaredField("instance");
        upgrade.setAccessible(true);
        upgrade.set(null, null);
    }

    /** The page finishes loading and its timing script answers with {@code pageData}. */
    private void loaded(String pageData) {
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("performance"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageData);
    }

    @Test
    public void aLoadedPageIsRecordedWithItsTimingAndResources() throws Exception {
        loaded("{\"PD\":{\"ns\":1765700000000,\"fs\":2,\"reqs\":10,\"rsps\":40,\"rspe\":55,\"dl\":60,\"di\":120,"
                + "\"dcles\":125,\"dclee\":130,\"dc\":200,\"les\":201,\"lee\":205,\"url\":\"" + PAGE + "\",\"pvid\":\"1\"},"
                + "\"RD\":[{\"name\":\"https://127.0.0.1/h5/a.css\",\"rt\":\"link\",\"dr\":12.5,\"fs\":70,\"rspe\":82.5}],"
                + "\"ED\":[[\"x is undefined\",\"3\",\"7\",\"a.js\",\"1\",\"at a.js:3\",\"\",\"0\",\"TypeError\",\"1765700000100\"]]}");
        await("the page view", () -> collector.getPageInfos().size() == 1);

        WebViewInfoBean view = collector.getPageInfos().get(0);
        assertEquals(PAGE, view.url);
        assertEquals(H5WebView.class.getName(), view.wn);
        assertEquals(1765700000000L, view.wpt.ns);
        assertEquals(205, view.wpt.lee);
        assertEquals(1, view.wr.size());
        assertEquals("https://127.0.0.1/h5/a.css", view.wr.get(0).name);
        assertEquals(1765700000000L, view.wr.get(0).navigationStart);
        assertEquals(1, view.we.size());
        assertEquals("TypeError", view.we.get(0).name);
        assertEquals(3, view.we.get(0).line);
    }

    @Test
    public void pageDataWithANegativeStartAndIgnoredPagesAreNotRecorded() throws Exception {
        loaded("{\"PD\":{\"ns\":-1,\"fs\":2,\"reqs\":10,\"lee\":205,\"url\":\"" + PAGE + "\"},\"RD\":[],\"ED\":[]}");
        String ignored = web.getUrl();
        WebViewCollector.ignorePage(ignored);
        loaded("{\"PD\":{\"ns\":1765700000000,\"fs\":2,\"reqs\":10,\"lee\":205,\"url\":\"" + PAGE + "\"},\"RD\":[],\"ED\":[]}");
        web.loadUrl(PAGE + "/next");
        loaded("{\"PD\":{\"ns\":1765700009000,\"fs\":3,\"reqs\":11,\"lee\":305,\"url\":\"" + PAGE + "/next\"},\"RD\":[],\"ED\":[]}");
        await("the next page's view", () -> collector.getPageInfos().size() == 1);
        List<WebViewInfoBean> views = collector.getPageInfos();
        assertEquals(PAGE + "/next", views.get(0).url);
        WebViewCollector.removePageFilter(ignored);
    }
}
