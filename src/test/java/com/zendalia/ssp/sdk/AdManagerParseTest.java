package com.zendalia.ssp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendalia.ssp.sdk.inf.AdInfFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerParseTest {

    private static String ad(String slot) {
        return "{\"adslot_id\":\"" + slot + "\",\"ad_type\":4,\"interaction_type\":2,\"w\":1,\"h\":1,\"creative_type\":2,"
                + "\"imgurl\":\"http://127.0.0.1:1/i.png\",\"clkurl\":\"http://127.0.0.1:1/c\",\"bundle\":\"cn.example.app\","
                + "\"imptrackers\":[],\"clktrackers\":[],\"dwnlst\":[],\"dwnltrackers\":[],\"intltrackers\":[],"
                + "\"actvtrackers\":[],\"exposuretrackers\":[]}";
    }

    @Test
    public void serverAdListsAreParsedOnlyForSuccessfulAnswers() {
        AdInfFactory.getInstance().attach(RuntimeEnvironment.getApplication(), "neoshare", true);
        AdInfFactory.getInstance().getAdManager();
        String ok = "{\"error_code\":0,\"expiration_time\":0,\"get_ad_in_same_view_interval\":0,\"adms\":["
                + ad("a") + "," + ad("b") + "]}";
        assertEquals(2, AdManager.parseAds(ok).size());
        assertNull(AdManager.parseAds("{\"error_code\":6,\"expiration_time\":0,\"get_ad_in_same_view_interval\":0}"));
    }
}
