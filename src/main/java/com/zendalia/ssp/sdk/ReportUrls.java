/*
 * Holds two report endpoint addresses, chosen when the object is built from Config's current
 * environment: DEBUG selects the test endpoints, while ONLINE and any other value keep the
 * production ones.
 */
package com.zendalia.ssp.sdk;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.lockscreen.cache.AdSnapshot;

/**
 * 数据上报接口实现类
 * 
 */
@Instrumented
public class ReportUrls implements AdSnapshot {

    /**
     * 广告数据的URL
     */
    private String appLogUrl = "http://applog.adserver.example/dsprtd/report/";

    /**
     * 统计日志的URL
     */
    private String developerLogUrl = "http://devlog.adserver.example/nfreport/v1.0/";


    /**
     * The environment is read only here, so a later change to it does not alter an existing
     * instance.
     */
    public ReportUrls() {
        // 判断当前环境，改成日志上报地址
        switch (Config.getEnvironment()) {
            case DEBUG:
                appLogUrl = "http://applog-test.adserver.example/dsprtd/report/";
                developerLogUrl = "http://devlog-test.adserver.example/nfreport/v1.0/";
                break;
            case ONLINE:
                appLogUrl = "http://applog.adserver.example/dsprtd/report/";
                developerLogUrl = "http://devlog.adserver.example/nfreport/v1.0/";
                break;
            // Any other environment value gets the same addresses as ONLINE, which also match the
            // field initializers.
            default:
                appLogUrl = "http://applog.adserver.example/dsprtd/report/";
                developerLogUrl = "http://devlog.adserver.example/nfreport/v1.0/";
                break;
        }
    }
}
