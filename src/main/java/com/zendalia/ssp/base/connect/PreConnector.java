package com.zendalia.ssp.base.connect;

import android.content.Context;

import com.zendalia.ssp.base.UrlConfig;
import com.zendalia.ssp.base.utils.Logger;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * 预先连接广告服务器: prepare resolves the ad host, connect opens (and closes) one connection so
 * that the first ad request finds DNS and the connection warm.
 */
public class PreConnector {
    private static PreConnector instance;

    private URL url;

    private PreConnector() {
    }

    public static synchronized PreConnector get(Context context) {
        if (instance == null) {
            instance = new PreConnector();
        }
        return instance;
    }

    public void prepare() {
        try {
            url = new URL(String.format(UrlConfig.getAdRequestUrl(), ""));
            InetAddress.getByName(url.getHost());
        } catch (Exception e) {
            Logger.warn("preConnect prepare: " + e);
        }
    }

    public void connect() {
        if (url == null) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();
        } catch (Exception e) {
            Logger.warn("preConnect connect: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
