/*
 * Moves BinderDataHandler sends onto an executor: dispatchList queues a task that runs
 * sendAppInfo, and dispatchCallback queues one that runs sendSessionData. init must run before
 * either dispatch method, because both use the executor and handler it sets. An exception thrown
 * inside a task is caught and discarded, so neither the caller nor the callback is told about it.
 */
package cn.dradaria.analytics.core;

import android.content.Context;

import cn.dradaria.analytics.callback.ResultCallback;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class DataDispatcher {

    private ExecutorService executor = null;
    private BinderDataHandler handler;

    /**
     * dispatch data to send to BinderDataHandler
     */
    public void dispatchList(final Context context, final long time, final List<String>  reports) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.sendAppInfo(context, reports);

                } catch (Exception e) {

                }
            }
        });
    }

    public void init(ExecutorService executor,BinderDataHandler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    public void dispatchCallback(final Context context,final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.sendSessionData(context,callback);
                } catch (Exception e) {

                }
            }
        });
    }

}
