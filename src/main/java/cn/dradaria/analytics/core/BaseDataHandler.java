/*
 * No-op DataHandler. attach stores the next handler and the Android Handler for subclasses to use,
 * onAppLaunch and fetchWhiteSheet ignore their input, and sendAppInfo returns -1. Subclasses
 * override what they need, as BinderDataHandler does.
 */
package cn.dradaria.analytics.core;

import android.content.Context;
import android.os.Handler;

import cn.dradaria.analytics.callback.DataHandler;
import cn.dradaria.analytics.callback.ResultCallback;

import java.util.List;

/**
 * Base Class for All DataHandler
 */
public class BaseDataHandler implements DataHandler {

    protected DataHandler parent = null;
    protected Handler handler = null;

    @Override
    public void attach(DataHandler next, Handler handler) {
        parent = next;
        this.handler = handler;
    }

    public synchronized long sendAppInfo(Context context,List<String> reports) {
        return -1L;
    }

    @Override
    public void onAppLaunch(Context context, List<String> reports) {

    }

    @Override
    public void fetchWhiteSheet(Context context, ResultCallback resp) {


    }
}
