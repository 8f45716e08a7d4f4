package cn.dradaria.neoshare.service.http;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A request's reply reaches its callback under its tag: a body as success, no body as an error. */
@RunWith(RobolectricTestRunner.class)
public class ResultDispatcherTest {

    private final List<String> calls = new ArrayList<String>();

    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onSuccess(String responseText, String task) {
            calls.add("success " + task + " " + responseText);
        }

        @Override
        public void onError(RequestException e, String task) {
            calls.add("error " + task + " " + e.getMessage() + " " + e.getStateCode());
        }
    };

    @Test
    public void aBodyIsASuccessAndNoBodyAnErrorWithTheServerCode() {
        new ResultDispatcher("{\"code\":\"0\"}", "request_banners", callback, null, null).run();
        new ResultDispatcher("", "request_feed_list", callback, "503", "503").run();
        new ResultDispatcher(null, "request_feed_list", null, "503", "503").run();
        assertEquals("[success request_banners {\"code\":\"0\"}, error request_feed_list 503 503]", calls.toString());
    }
}
