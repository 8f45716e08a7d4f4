package com.welvilio.agent.android.instrumentation;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The woven-in OkHttp calls: each runs the call it replaces. */
public class OkHttpInstrumentation {

    public static Call newCall3(OkHttpClient client, Request request) {
        return client.newCall(request);
    }
}
