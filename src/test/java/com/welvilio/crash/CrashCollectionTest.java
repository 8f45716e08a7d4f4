package com.welvilio.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.welvilio.agent.android.Welvilio;
import com.welvilio.agent.android.comm.data.CrashLogBean;
import com.welvilio.agent.android.comm.data.OtherThreadBean;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Crash collection as the app starts it: an uncaught exception is kept on the device with its context. */
@RunWith(RobolectricTestRunner.class)
public class CrashCollectionTest {

    private static Thread crash(String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message, new IllegalArgumentException("root " + message));
        }, "worker-" + message);
        t.start();
        t.join();
        return t;
    }

    @Test
    public void anUncaughtExceptionIsKeptWithItsContext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("welvilio_CrashKeepTime", Context.MODE_PRIVATE).edit()
                .putInt("crashKeepTime", 3600).commit();
        // A push service that an earlier test created leaves a handler that ends the process.
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Welvilio.withApplicationToken("token").withAsyncStart(true).start(app);
        try {
            CrashTrail.getInstance().onClickEventEnter(new View(app), CrashCollectionTest.class);
            Thread worker = crash("boom");
            // the same crash again within five minutes is not kept twice
            crash("boom");
            assertEquals(1, app.getSharedPreferences("WelvilioCrashStore", Context.MODE_PRIVATE).getAll().size());

            List<CrashLogBean> logs = CrashReporter.loadStoredLogs();
            assertNotNull(logs);
            assertEquals(1, logs.size());
            CrashLogBean log = logs.get(0);
            assertEquals(IllegalStateException.class.getName(), log.mErrorName);
            assertEquals(IllegalArgumentException.class.getName() + ": root boom", log.mCausedBy);
            assertTrue(log.mErrorDump.contains("boom"));
            assertEquals("worker-boom", log.mThreadName);
            assertTrue(log.mCrashTrail.contains(CrashCollectionTest.class.getName()));
            for (OtherThreadBean other : log.mOtherThreadsInfo) {
                assertTrue(other.mThreadId != worker.getId());
            }

            // a native crash, reported by the native side with the app's notes
            com.welvilio.net.format.NativeCrashJniUtil jni = new com.welvilio.net.format.NativeCrashJniUtil();
            jni.addCrashTrace("scene", "upload");
            jni.throwNativeCrash("SIGSEGV in libimage.so\n#00 pc 0001f2");
            CrashLogBean nativeLog = null;
            for (CrashLogBean l : CrashReporter.loadStoredLogs()) {
                if ("NativeCrash".equals(l.mErrorName)) {
                    nativeLog = l;
                }
            }
            assertNotNull(nativeLog);
            assertEquals("SIGSEGV in libimage.so", nativeLog.mCausedBy);
            assertTrue(nativeLog.mErrorDump.contains("scene@upload"));
        } finally {
            Welvilio.getAgent().shutdown();
        }
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(earlier);
    }
}
