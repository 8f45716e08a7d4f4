package com.welvilio.agent.android.instrumentation;

import com.welvilio.url.UrlRecorder;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The woven-in OkHttp calls: each records the request's URL and runs the call it replaces. */
public class OkHttpInstrumentation {

    public static Call newCall3(OkHttpClient client, Request request) {
        UrlRecorder.getInstance().record(request.url().toString());
        return client.newCall(request);
    }
}
