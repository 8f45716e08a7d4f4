package cn.dradaria.neoshare.network.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    @Test
    public void theQueryKeepsThePutOrderEncodesValuesAndLeavesEmptyOnesOut() {
        RequestParams params = new RequestParams();
        params.put("token_id", "a b&c");
        params.put("page_size", 20);
        params.put("since_time", 5L);
        params.put("keyword", "");
        params.put("nick", "小明");

        assertEquals("token_id=a+b%26c&page_size=20&since_time=5&&nick=%E5%B0%8F%E6%98%8E", params.toQueryString());

        params.remove("page_size");
        assertEquals("token_id=a+b%26c&since_time=5&&nick=%E5%B0%8F%E6%98%8E", params.toQueryString());
    }
}
