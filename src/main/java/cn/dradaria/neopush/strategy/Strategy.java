/*
 * Shared state for wakeup strategies: an alarm switch, a wake lock time, and a current interval
 * that subclasses read or advance.
 */
package cn.dradaria.neopush.strategy;

abstract class Strategy {

    /**
     * 闹钟开关
     */
    protected boolean alarmSwitchOn;
    /**
     * 唤醒手机时间
     */
    protected long wakeLockTime;

    protected long currentInterval;

    public void setAlarmSwitchOn(boolean alarmSwitchOff) {
        this.alarmSwitchOn = alarmSwitchOff;
    }

    public void setWakeLockTime(long wakeLockTimes) {
        this.wakeLockTime = wakeLockTimes;
    }

    public abstract long getCurrentInterval();

    public abstract long getNextInterval();
}
