package cn.dradaria.neoshare.network.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.dradaria.apiserver.ApiServer;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.network.discovery2.TagSubscribeRequest;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.utils.HashUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VolleyApiRequestTest {

    private final Map<String, String> received = new HashMap<>();
    private final List<Object> answered = new ArrayList<>();

    @Test
    public void aRequestCarriesTheDefaultsAndTheAccountsSignatureButNeverItsSecretKey() throws Exception {
        ApiServer.start();
        ApiServer.register("tag/subscribe/subscribe_tag.action", call -> {
            synchronized (received) {
                received.putAll(call.params());
            }
            return null;
        });
        AccountInfo account = new AccountInfo();
        account.setTokenId("t-1");
        account.setAccessKey("access-1");
        account.setSecretKey("secret-1");
        AccountPrefs.saveAccountInfo(RuntimeEnvironment.getApplication(), account);

        new TagSubscribeRequest(20, 1, new ResultCallback<JsonBaseParser>() {
            @Override
            public void onSuccess(JsonBaseParser value) {
                answered.add(value.getErrorCode());
            }

            @Override
            public void onFail(NetworkException e) {
                answered.add(e);
            }
        }).execute();
        long end = System.currentTimeMillis() + 10000;
        while (answered.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }

        assertEquals(Collections.singletonList((Object) 1), answered);
        assertEquals("t-1", received.get("token_id"));
        assertEquals("20", received.get("tag_id"));
        assertEquals("1", received.get("subscribe_status"));
        assertEquals("android", received.get("os_platform"));
        assertTrue(received.containsKey("time_stamp"));
        assertEquals("access-1", received.get("access_key"));
        assertFalse(received.containsKey("secret_key"));
        Map<String, String> signed = new HashMap<>(received);
        String sign = signed.remove("sign");
        signed.put("secret_key", "secret-1");
        assertEquals(HashUtils.signParams(signed), sign);
    }
}
