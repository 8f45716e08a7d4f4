package cn.dradaria.neoshare.constants;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The endpoints follow the base that the neoshare.api.base setting names, else this machine. */
public class ApiConfigTest {

    private final String runBase = System.getProperty(ApiConfig.BASE_PROPERTY);

    @After
    public void restoreSetting() {
        if (runBase == null) {
            System.clearProperty(ApiConfig.BASE_PROPERTY);
        } else {
            System.setProperty(ApiConfig.BASE_PROPERTY, runBase);
        }
    }

    @Test
    public void endpointsUseTheConfiguredBase() {
        System.setProperty(ApiConfig.BASE_PROPERTY, "http://127.0.0.1:9911");
        assertEquals("http://127.0.0.1:9911/fans/getFans.action", ApiUrls.fansUrl());
        assertEquals("http://127.0.0.1:9911/system/user/get_contactions_info.action",
                ApiUrls.contactionsInfoUrl());
        assertEquals("http://127.0.0.1:9911/upload", ApiUrls.uploadUrl());
    }

    @Test
    public void withoutTheSettingTheServerOnThisMachineIsUsed() {
        System.clearProperty(ApiConfig.BASE_PROPERTY);
        assertEquals("http://127.0.0.1:8090/fans/getFans.action", ApiUrls.fansUrl());
        assertEquals("http://127.0.0.1:8090/upload", ApiUrls.uploadUrl());
    }
}
