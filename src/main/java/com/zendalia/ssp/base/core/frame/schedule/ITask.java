package com.zendalia.ssp.base.core.frame.schedule;

/**
 * 可调度的任务.
 */
public interface ITask extends Runnable {
    /**
     * 任务入队方式: ADD_NEW 总是排队, REPLACE_OLD 替换队列中尚未执行的同名任务.
     */
    enum LaunchMode {
        ADD_NEW,
        REPLACE_OLD
    }

    LaunchMode getLaunchMode();

    String getTaskName();
}
