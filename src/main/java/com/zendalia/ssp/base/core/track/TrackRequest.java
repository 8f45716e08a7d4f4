/*
 * GET request that sends a set of tracking URLs one after another, running the inherited request
 * once for each with currentEntry pointing at that URL. For new URLs it first stores each one in
 * the trackers table so that an unsent one survives. Rows loaded from the table are sent as they
 * are. getUrl, getTrackerId and setupConnection all read currentEntry, and isLastBatch tells
 * TrackUploadTask when the final URL of the set is being sent.
 */
package com.zendalia.ssp.base.core.track;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.zendalia.ssp.base.core.frame.net.AbsNetTask;
import com.zendalia.ssp.base.core.frame.schedule.ITask;
import com.zendalia.ssp.base.core.host.model.MappingEntry;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.net.HttpURLConnection;
import java.util.Set;

/**
 * 实际请求服务器的请求.
 */
class TrackRequest extends AbsNetTask {

    /**
     * 是否需要自己组装UserAgent.
     */
    private boolean useUserAgent = false;

    /**
     * 是否,表示这一批是否是最后一批监播.
     */
    private boolean lastBatch = false;

    /**
     * 要发送的数据体.
     */
    private byte[] body = null;
    /**
     * 标记监播的方式.
     */
    private boolean fromTrackerList = true;

    /**
     * 要处理的监播url.
     */
    private Set<String> urls;

    /**
     * 本地数据库中要处理的监播url.
     */
    private Set<MappingEntry> trackers;

    /**
     * 正在发送的监播.
     */
    private MappingEntry currentEntry;

    /**
     * Both URL-set constructors leave fromTrackerList true, so run() stores each URL before
     * sending it. Only this constructor can turn on the user-agent header.
     */
    TrackRequest(Set<String> trackers, boolean userAgent) {
        super(ReqType.Get);
        this.useUserAgent = userAgent;
        this.urls = trackers;
        setRetryOnFailure(true);
    }

    TrackRequest(Set<String> trackers) {
        super(ReqType.Get);
        this.urls = trackers;
        setRetryOnFailure(true);
    }

    /**
     * With fromTrackerList false, run() iterates these loaded entries instead of urls.
     */
    TrackRequest(boolean fromTrackerList, Set<MappingEntry> trackers) {
        super(ReqType.Get);
        this.fromTrackerList = fromTrackerList;
        this.trackers = trackers;
        setRetryOnFailure(true);
    }

    @Override
    protected byte[] getPostData() {
        return body != null ? body : new byte[0];
    }


    @Override
    public ITask.LaunchMode getLaunchMode() {
        return ITask.LaunchMode.ADD_NEW;
    }

    @Override
    protected String getUrl() {
        // Valid only while run() is iterating; before the first URL, currentEntry is null.
        return currentEntry.key;
    }

    /**
     * 获得当前监播在数据库中存储时的id.
     */
    protected long getTrackerId() {
        // The row id from addTracker or loadTrackers. It is -1 when storing failed, and
        // deleteTracker ignores that value.
        return currentEntry.time;
    }

    @Override
    protected void setupConnection(HttpURLConnection conn) {
        if (useUserAgent) {
            String userAgent = null;
            // WebSettings.getDefaultUserAgent exists from API 17. Older versions and any failure
            // fall back to the JVM http.agent property.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    userAgent = WebSettings.getDefaultUserAgent(SdkUtils.getAppContext());
                } catch (Exception e) {
                    userAgent = System.getProperty("http.agent");
                }
            } else {
                userAgent = System.getProperty("http.agent");
            }
            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("user-agent", userAgent);
            }
        }
        //Host值不为空时在header中添加host
        if (!TextUtils.isEmpty(currentEntry.value)) {
            // A host name held in the entry's value is sent as the Host header.
            conn.setRequestProperty("Host", currentEntry.value);
        }

    }

    @Override
    public String getTaskName() {
        return getClass().getSimpleName();
    }

    @Override
    public void run() {
        if (fromTrackerList) {
            int i = 0;
            for (String url : this.urls) {
                currentEntry = new MappingEntry();
                // 正常的监播,保存数据库中
                currentEntry.key = url.trim();
                // Storing before sending keeps the URL in the table if the request fails. A later
                // success deletes it by this id.
                currentEntry.time = TrackManager.getInstance().addTracker(currentEntry.key);
                //指定域名的监播追加是否失败字段
                if (!TextUtils.isEmpty(currentEntry.key) && currentEntry.key.contains("partner.example")) {
                    // For URLs containing one specific host, is_failed=0 marks a first send. It is
                    // appended after storing, so the stored row keeps the URL without it.
                    currentEntry.key = currentEntry.key + "&is_failed=0";
                }
                Logger.debug("send url:" + currentEntry.key);
                // lastBatch turns true when the counter reaches the set size. For 3 URLs, it is
                // set just before the third request.
                if (++i == urls.size()) {
                    lastBatch = true;
                }
                super.run();
            }
        } else {
            int i = 0;
            for (MappingEntry entry : trackers) {
                currentEntry = entry;// 数据库里取出来的,只要往后台发送就可以了
                currentEntry.key = entry.key;
                //指定域名的监播追加是否失败字段
                if (!TextUtils.isEmpty(currentEntry.key) && currentEntry.key.contains("partner.example")) {
                    // Loaded rows are resends, so the same host gets is_failed=1 instead.
                    currentEntry.key = currentEntry.key + "&is_failed=1";
                }
                currentEntry.time = entry.time;
                Logger.debug("send url:" + currentEntry.key);
                // Same last-URL rule as above. An empty set runs no request and leaves lastBatch
                // false.
                if (++i == trackers.size()) {
                    lastBatch = true;
                }
                super.run();
            }
        }

    }

    boolean isLastBatch() {
        return lastBatch;
    }

}
