package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.SearchResultObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Stand-in for the Tencent place search SDK (not served; its place search server cannot be had).
 * A search asks the place search service at the system property {@code lbssearch.base} (default
 * {@code http://127.0.0.1:8094/}, this machine) for {@code place/v1/search?...} and reads its JSON
 * answer ({@code {"status":0,"count":n,"data":[{"id","title","address","location":{"lat","lng"}}]}});
 * where no such service answers, the listener's onFailure is told.
 */
public class TencentSearch {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
    }

    public void search(final SearchParam param, final HttpResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SearchResultObject result = parse(fetch(System.getProperty("lbssearch.base",
                            "http://127.0.0.1:8094/") + "place/v1/search?" + param.toQuery()));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(200, result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(-1, String.valueOf(e.getMessage()), e);
                        }
                    });
                }
            }
        }, "place-search").start();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    static SearchResultObject parse(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        SearchResultObject result = new SearchResultObject();
        result.status = json.optInt("status");
        result.message = json.optString("message");
        if (result.status != 0) {
            throw new java.io.IOException("place search status " + result.status + ": " + result.message);
        }
        result.count = json.optInt("count");
        result.data = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            SearchResultObject.SearchResultData d = new SearchResultObject.SearchResultData();
            d.id = o.optString("id");
            d.title = o.optString("title");
            d.address = o.optString("address");
            JSONObject loc = o.optJSONObject("location");
            if (loc != null) {
                d.location = new Location().lat((float) loc.optDouble("lat")).lng((float) loc.optDouble("lng"));
            }
            result.data.add(d);
        }
        return result;
    }
}
