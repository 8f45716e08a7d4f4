/*
 * Drives one TrackRequest and collects the result of each URL it sends. A response with a status
 * below 300 deletes that URL's stored row. A higher status, a failure or onFinish clears
 * finalStatus. When the request reports its last URL, the callback runs if finalStatus is still
 * set, and unless clearDbAfterSend is true, the stored rows are resent through
 * TrackManager.sendPending.
 */
package com.zendalia.ssp.base.core.track;

import com.zendalia.ssp.base.core.host.model.MappingEntry;
import com.zendalia.ssp.base.core.report.AdRecord;
import com.zendalia.ssp.base.core.frame.callback.ReadyCallback;
import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.net.AbsNetRequest;
import com.zendalia.ssp.base.core.frame.net.response.NetResponse2;
import com.zendalia.ssp.base.core.report.ErrorReporter;
import com.zendalia.ssp.base.utils.Logger;

import java.util.Set;

/**
 * 监播上报的任务.
 */
class TrackUploadTask extends AbsNetRequest {

    /**
     * 任务回调.
     */
    private ReadyCallback callback;

    /**
     * 最终的标记,如果有一个上报错误,就不应该调回调函数.
     */
    private boolean finalStatus = true;

    /**
     * 对应的监播网络请求任务.
     */
    private TrackRequest request;

    /**
     * 为false时,最后一批发送结束后再发送数据库中的监播.
     */
    private boolean clearDbAfterSend = false;

    /**
     * @param trackers        监播URL集合
     * @param callback        回调函数
     * @param clearDbAfterSend 为false时,最后一批发送结束后再发送数据库中的监播
     */
    TrackUploadTask(Set<String> trackers, ReadyCallback callback, boolean clearDbAfterSend) {
        this.callback = callback;
        this.clearDbAfterSend = clearDbAfterSend;
        this.request = new TrackRequest(trackers);
    }

    /**
     * @param trackers        监播URL集合
     * @param callback        回调函数
     * @param clearDbAfterSend 为false时,最后一批发送结束后再发送数据库中的监播
     * @param userAgent        是否在请求头中设置UserAgent
     */
    TrackUploadTask(Set<String> trackers, ReadyCallback callback, boolean clearDbAfterSend, boolean userAgent) {
        this.callback = callback;
        this.clearDbAfterSend = clearDbAfterSend;
        this.request = new TrackRequest(trackers,userAgent);
    }

    /**
     * @param fromTrackerList  为false时发送数据库中取出的监播
     * @param trackers         数据库中获取的监播
     * @param callback         回调函数
     * @param clearDbAfterSend 为false时,最后一批发送结束后再发送数据库中的监播
     */
    TrackUploadTask(boolean fromTrackerList, Set<MappingEntry> trackers, ReadyCallback callback, boolean clearDbAfterSend) {
        this.callback = callback;
        this.clearDbAfterSend = clearDbAfterSend;
        this.request = new TrackRequest(fromTrackerList, trackers);
    }

    @Override
    protected AbsNetTask createTask() {
        // The request is built once in the constructor, and the same object is returned here.
        return this.request;
    }

    @Override
    public void onResponse(NetResponse2 response) throws Exception {
        Logger.error("监播发送结果 ,   httpCode：" + response.getStatusCode() + " , URL：" + request.getUrl());
        if (response.getStatusCode() < 300) {
            // &= true leaves the flag unchanged, so one earlier failure keeps it false for the
            // rest of the batch.
            finalStatus &= true;
            // Removing the stored copy leaves only unanswered or failed URLs for sendPending.
            TrackManager.getInstance().deleteTracker(this.request.getTrackerId());
        } else {
            Logger.error("  httpCode：" + response.getStatusCode());
            this.finalStatus = false;
        }
        //如果是最后一批,做一些后续的准备工作
        if (request.isLastBatch()) {
            // Example: three URLs answered 200, 404 and 200 leave finalStatus false, so the
            // callback is not called.
            if (this.finalStatus)
                notifyCallback();
            if (!clearDbAfterSend) {
                // The TrackManager send methods pass false and sendPending passes true, so each
                // chain resends at most once.
                TrackManager.getInstance().sendPending();
            }
        }
    }

    @Override
    public void onFailure(String error_msg, int errorNo) {
        // The stored row is kept, so this URL is sent again by the next sendPending.
        reportError(-11, "监播发送失败, error_msg : " + error_msg + "  \nURL：" + request.getUrl());
        this.finalStatus = false;
        if (!clearDbAfterSend) {
            // A failure on the last URL still triggers the resend, but the callback is never
            // called from this path.
            if (request.isLastBatch())
                TrackManager.getInstance().sendPending();
        }
    }

    @Override
    public void onFinish() {
        // Any call to onFinish marks the batch as not fully successful.
        this.finalStatus = false;
    }

    @Override
    public void onStatus(int statusCode) {
        //暂不处理
    }

    /**
     * 通知观察者,监播结束.
     */
    private void notifyCallback() {
        // The callback may be null, as in reportImpError, reportHistory and sendPending.
        if (callback != null)
            callback.onReady();
    }

    /**
     * 上报错误--发送钩子错误.
     *
     */
    private void reportError(int errno, String msg) {
        //监播发送错误 不考虑执行外层方法的广告id
        ErrorReporter.getInstance().reportError(new AdRecord(), errno, msg);
    }
}
