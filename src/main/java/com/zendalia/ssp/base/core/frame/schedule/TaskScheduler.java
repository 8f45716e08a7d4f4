package com.zendalia.ssp.base.core.frame.schedule;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务调度器: 在一个后台线程上按顺序执行任务, 遵守 ITask 的 LaunchMode.
 */
public class TaskScheduler {
    private final ThreadPoolExecutor executor;

    public TaskScheduler() {
        this(1);
    }

    public TaskScheduler(int threads) {
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task) {
        if (task instanceof ITask && ((ITask) task).getLaunchMode() == ITask.LaunchMode.REPLACE_OLD) {
            String name = ((ITask) task).getTaskName();
            Iterator<Runnable> it = executor.getQueue().iterator();
            while (it.hasNext()) {
                Runnable pending = it.next();
                if (pending instanceof ITask && name != null && name.equals(((ITask) pending).getTaskName())) {
                    it.remove();
                }
            }
        }
        executor.execute(task);
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
