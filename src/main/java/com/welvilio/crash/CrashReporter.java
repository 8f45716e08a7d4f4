/*
 * Turns detected crashes into report beans and decides what happens after a crash. Records for
 * exceptions, ANRs and native crashes come from the three detectors wired up in the constructor.
 * Each build method fills the shared fields through buildCrashLog and then adds its own fields,
 * and the result becomes the record's pending log. onCrash saves that log through the crash store
 * and, depending on launch state and configuration, schedules the upload resume and shuts the
 * agent down. The values set by setThreadId and setThreadName feed both buildErrorLog and the
 * thread-dump filter.
 */
package com.welvilio.crash;

import android.os.SystemClock;

import com.welvilio.agent.android.comm.data.ANRLogBean;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.OtherThreadBean;
import com.welvilio.agent.android.util.ContextHolder;
import com.welvilio.agent.android.util.DelayedTask;
import com.welvilio.agent.android.util.StringUtils;
import com.welvilio.anr.AnrDetector;
import com.welvilio.anr.AnrRecord;
import com.welvilio.common.StorageUtils;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentImpl;
import com.welvilio.core.AgentModule;
import com.welvilio.exception.ExceptionRecord;
import com.welvilio.exception.ExceptionWatcher;
import com.welvilio.log.LogFactory;
import com.welvilio.nativecrash.NativeCrashMonitor;
import com.welvilio.nativecrash.NativeCrashRecord;
import com.welvilio.trail.TrailManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CrashReporter extends AgentModule {
    private ExceptionWatcher             watcher;  //Crash观察者
    /**
     * Id of the crashed thread. The default of -1 matches no live thread, because Java thread ids
     * are positive, so the dump then lists every thread.
     */
    private long                         threadId       = -1L;
    private String                       threadName     = "";
    private NativeCrashMonitor           monitor;       //Crash监听器,用来探测native异常
    private AnrDetector         eventHandler;  //Crash事件监听器,探测ANR异常

    public CrashReporter(AgentImpl agent) {
        super(agent);

        // The native monitor is a shared singleton, so each new reporter points it at itself. The
        // ANR detector and the exception watcher are created per reporter.
        monitor = NativeCrashMonitor.getInstance();
        monitor.setReporter(this);

        eventHandler = new AnrDetector();
        eventHandler.setReporter(this);

        watcher = new ExceptionWatcher();
        watcher.setReporter(this);
    }


    /**
     * Starts only the exception watcher and always returns true. The ANR detector is started
     * separately through startEventHandler, while stopCrashMonitoring stops both.
     */
    public final boolean startCrashMonitoring() {
        if(AgentConfig.debugEnabled) {
            logger.debug("Crash started..."); //$NON-NLS-1$
        }

        //开启线程列表观察者
        watcher.start();

        return true;
    }

    public final boolean stopCrashMonitoring() {
        if(AgentConfig.debugEnabled) {
            logger.debug("Crash stopped..."); //$NON-NLS-1$
        }

        eventHandler.stop();
        watcher.stop();

        return true;
    }

    //停止线程监听器
    public final void stopWatcher(){
        watcher.stop();
    }

    //停止事件监听器
    public final void stopEventHandler(){
        eventHandler.stop();
    }

    //开启线程监听器
    public final void startWatcher(){
        watcher.start();
    }

    //开启事件监听器
    public final void startEventHandler(){
        eventHandler.start();
    }

    //加载crash
    public static List<CrashLogBean> loadStoredLogs() {
        // Each stored record gives up its pending log, which is cleared on the record. An empty
        // store returns null rather than an empty list, so callers must check for null.
        List<CrashRecord> loadedCrashes = CrashStore.getInstance().loadCrashes();//获取Crash records
        int size = loadedCrashes.size();
        if (size > 0) {
            List<CrashLogBean> recods = new ArrayList<CrashLogBean>();
            for (int i = 0; i < loadedCrashes.size(); i++) {
                recods.add(loadedCrashes.get(i).takePendingLog());//加入crach List
            }
            return recods;
        } else {
            return null;
        }
    }

    /**
     * buildCrashLog reads device info from agent without a null check, so agent must be set. The
     * ANR record's message, thread, type, cause, part and trace then go into a nested ANR bean.
     */
    public final CrashLogBean buildAnrLog(AnrRecord crash) {
        CrashLogBean log = buildCrashLog(crash);
        ANRLogBean anrLog = new ANRLogBean();
        //都是从crash对象中取出的对象
        anrLog.mAnrMessage = crash.message;
        anrLog.mAnrThread = crash.thread;
        anrLog.mAnrType = crash.type;
        anrLog.mCausedBy = crash.causedBy;
        anrLog.mAnrPart = crash.part;
        anrLog.mAnrTrace = crash.trace;
        log.mAnrLog = anrLog;

        return log;
    }

    //生成ErrorLog
    public final CrashLogBean buildErrorLog(ExceptionRecord crash) {
        // buildCrashLog needs the agent for device info, so without an agent this logs an error
        // and returns null.
        if (agent == null) {
            LogFactory.getLogger().error("Error record crash");
            return null;
        } else {
            // After the shared fields come the exception's cause, name and dump. The thread id and
            // name are those from the latest setThreadId and setThreadName calls, defaulting to -1
            // and an empty string.
            CrashLogBean log = buildCrashLog(crash);
            log.mCausedBy = crash.causedBy;
            log.mErrorName = crash.errorName;
            log.mErrorDump = crash.errorDump;
            //线程ID
            log.mThreadId = threadId;
            //线程名称
            log.mThreadName = threadName;
            return log;
        }
    }

    //生成Native crash
    public final CrashLogBean buildNativeCrashLog(NativeCrashRecord crash) {
        CrashLogBean log = buildCrashLog(crash);
        log.mCausedBy = crash.causedBy;
        log.mErrorName = crash.errorName;
        log.mErrorDump = crash.errorDump;
        //设置安全检测环境值为1

        boolean isForceQuit = crash.errorDump.contains("317844B0CDB0A832")
                            || crash.errorDump.contains("317844B0CDB0A833");
        // This runs when the dump contains either marker string and safe guard is enabled. It
        // persists a safe-guard flag and the current app version. onCrash reads that flag on later
        // crashes and then takes the upload path even when saving failed.
        if(isForceQuit && AgentConfig.getInstance().isSafeGuardEnabled()) {
            StorageUtils.putBoolean(ContextHolder.getContext(), "CrashSafeGuard", "safeGuard", true);
            StorageUtils.putString(ContextHolder.getContext(), "AppVersion", "version", AgentImpl.getAppVersion());
        }
        return log;
    }


    /**
     * Fills the fields shared by every crash kind; agent must be non-null. The crash id is a fresh
     * random UUID on each call, separate from the record's UUID, which serves as the store key.
     * Logcat output and the dump of the other threads are added only when the configuration
     * enables them.
     */
    private CrashLogBean buildCrashLog(CrashRecord crash) {
        CrashLogBean crashLogBean = new CrashLogBean();

        //所有crach bean的通用属性填充
        crashLogBean.mCrashTime = crash.crashTime;
        crashLogBean.mCrashId = UUID.randomUUID().toString();
        //APP版本号
        crashLogBean.mAppVersion = AgentImpl.getAppVersion();
        //SDK版本号
        crashLogBean.mSdkVersion = "3.1.2.0";
        //最近APP版本号
        crashLogBean.mLastAppVersion = AgentImpl.getLastAppVersion();
        //网络访问模式
        crashLogBean.mAccessMode = agent.getDeviceInfo().getAccessMode();
        //设备状态信息
        crashLogBean.mDeviceStateInfo = agent.getDeviceInfo().getDeviceStateInfo();
        //交易路径信息
        crashLogBean.mCrashTrail = TrailManager.getTrail(crash.trail);
        //Log信息
        if(AgentConfig.getInstance().isLogcatEnabled()) {
            crashLogBean.mLogcatInfo = StringUtils.readLogcat(1000);
        }

        //栈信息
        if (AgentConfig.getInstance().isThreadDumpEnabled()) {
            List<OtherThreadBean> otherThreadInfos = new ArrayList<OtherThreadBean>();
            StringBuilder threadStack = new StringBuilder();
            // getAllStackTraces snapshots the live threads. The thread matching threadId is
            // skipped, so only threads other than the crashed one are listed.
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                OtherThreadBean threadInfo = new OtherThreadBean();
                Thread thread = entry.getKey();
                if (threadId == thread.getId()) {
                    continue;
                }
                StackTraceElement[] value = entry.getValue();
                // One builder is reused for every thread, so it is reset before each thread's
                // frames are appended.
                threadStack.setLength(0);
                if (value.length == 0) {
                    // A thread with no frames gets a single placeholder line, so no thread's dump
                    // is empty.
                    threadStack.append("at dalvik.system.NativeStart.run(Native Method)");
                } else {
                    for (StackTraceElement stack : value) {
                        threadStack.append("at " + stack.toString() + "\r\n");
                    }
                }
                //ID
                threadInfo.mThreadId = thread.getId();
                //名称
                threadInfo.mThreadName = thread.getName();
                //栈堆
                threadInfo.mThreadDump = threadStack.toString();
                otherThreadInfos.add(threadInfo);
            }
            crashLogBean.mOtherThreadsInfo = otherThreadInfos;
        }
        return crashLogBean;
    }

    //在上报崩溃时执行
    public final void onCrash(CrashRecord crash) {
        // With no agent there is nothing to save through or shut down, so the crash is dropped
        // after a log line.
        if (agent == null) {
            logger.info("Agent impl null!!!!!!!!!"); //$NON-NLS-1$
            return;
        }

        // SDK尚未启动完成时只保存crash
        if (!AgentConfig.getInstance().isLaunched()) {
            // Before launch completes, the crash is only saved; the agent is not shut down on this
            // path.
            logger.info("Crash occurred too early to BRSDK had not launched completely."); //$NON-NLS-1$

            // 尝试保存crash
            boolean saveCrash = CrashStore.getInstance().savePendingCrash(crash);

            if (saveCrash) {
                logger.info("Saved successed! BRAgent exit!"); //$NON-NLS-1$
            } else {
                logger.info("None crash saved! BRAgent exit!"); //$NON-NLS-1$
            }

            return;
        }

        // With crash collection disabled, the crash is neither saved nor uploaded, and the agent
        // shuts down at once.
        if (!agent.getDataManager().getUploadController().isCrashCollectEnabled()) {
            logger.debug("Discard crash! BRAgent exit!"); //$NON-NLS-1$
            agent.shutdown();
            return;
        }

        try {
            // With reporting disabled, the method returns after logging, without saving and
            // without shutdown.
            if (!AgentConfig.getInstance().isCrashReportEnabled()) {
                logger.info("A crash has been detected but no need to report crash from configuration! Just for printing ..."); //$NON-NLS-1$
                return;
            }

            // Saving takes the record's pending log. It returns false when there was no log, when
            // the same crash was saved within five minutes, or when writing failed.
            boolean saveCrash = CrashStore.getInstance().savePendingCrash(crash);

            boolean isSafeGuard = StorageUtils.getBoolean(agent.getContext(), "CrashSafeGuard", "safeGuard");

            // Example: with the flag false, the save true and uploads enabled, needUpload is true.
            // With the flag true, the same branch is taken even when the save is false.
            boolean needUpload = !isSafeGuard && saveCrash && agent.getDataManager().isUploadEnabled();
            if (isSafeGuard || needUpload) {
                long start = SystemClock.uptimeMillis();
                logger.info("Save successed! reporting ..."); //$NON-NLS-1$

                //停止线程监听
                watcher.stop();

                //延迟2000ms后执行回调
                DelayedTask syncObjOf = new DelayedTask(2000,
                        new CrashCallback(this));
                // The watcher is stopped first so no further exceptions are recorded. The callback
                // runs 2000 ms after start and resumes uploading on whichever crash reporter the
                // agent holds then. Shutdown is called right after the task starts.
                syncObjOf.start();
                agent.shutdown();
                long ends = SystemClock.uptimeMillis();
                logger.debug("crash collection took " + (ends - start) + "ms"); //$NON-NLS-1$
            } else {
                logger.info("No need upload  but need save."); //$NON-NLS-1$
                if (saveCrash) {
                    logger.info("Save successed! BRAgent exit!"); //$NON-NLS-1$
                } else {
                    logger.info("None crash saved! BRAgent exit!"); //$NON-NLS-1$
                }
                agent.shutdown();
            }
        } catch (Throwable e) {
            // Any throwable from saving or scheduling is logged and ends in shutdown, so nothing
            // propagates out of the crash handler.
            logger.exception("Error encountered while preparing crash for Welvilio! BRAgent exit!", e); //$NON-NLS-1$
            agent.shutdown();
            return;
        }
    }

    /** The running agent's crash reporter, or null before the agent starts. */
    public static CrashReporter getInstance() {
        AgentImpl agent = com.welvilio.agent.android.Welvilio.getAgent();
        return agent == null ? null : agent.getCrashReporter();
    }

    /** A native crash, described by the native side, with the app's recorded traces. */
    public final void reportCrash(String crashMsg) {
        // The record and its log are built before onCrash so that savePendingCrash has a pending
        // log to take. causedBy is the first line only, so "abort\nframe 0" gives "abort". A null
        // message gives an empty cause, and the dump then starts with the text null followed by
        // the trace recorder's string form.
        NativeCrashRecord crash = new NativeCrashRecord();
        crash.errorName = "NativeCrash";
        crash.causedBy = crashMsg == null ? "" : crashMsg.split("\n", 2)[0];
        crash.errorDump = crashMsg + "\n" + com.welvilio.trace.TraceRecorder.getInstance();
        crash.setPendingLog(buildNativeCrashLog(crash));
        onCrash(crash);
    }

    /**
     * Only logs built after this call see the new id, both in buildErrorLog and in the thread-dump
     * filter.
     */
    public final void setThreadId(long id) {
        threadId = id;
    }

    public final void setThreadName(String name) {
        threadName = name;
    }

    public final void loadNativeLibrary() {
        //输出进行native捕获
        LogFactory.getLogger().debug("native crash started..."); //$NON-NLS-1$
        try {
            // A failed load is logged and not rethrown, so the caller continues normally.
            System.loadLibrary("317844B0CDB0A833");
        } catch (UnsatisfiedLinkError e) {
            AgentConfig.logger.debug("Exception occured while loading 833 library");
            LogFactory.getLogger().exception("Exception occured while loading 833 library", e);
        }
    }
}
