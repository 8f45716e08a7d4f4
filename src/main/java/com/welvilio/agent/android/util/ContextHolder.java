package com.welvilio.agent.android.util;

import android.content.Context;

/** The app's context, kept for the agent's parts that have none at hand. */
public final class ContextHolder {
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }
}
