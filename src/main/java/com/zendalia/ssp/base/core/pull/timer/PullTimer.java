package com.zendalia.ssp.base.core.pull.timer;

import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.track.TrackManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 数据拉取定时器: every Config.timeoutMillis it sends the trackers still stored.
 */
public class PullTimer {
    private static final PullTimer INSTANCE = new PullTimer();

    private Timer timer;

    public static PullTimer getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        timer = new Timer("ssp-pull", true);
        long period = Math.max(Config.timeoutMillis, 60 * 1000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TrackManager.getInstance().flush();
            }
        }, period, period);
    }
}
