package cn.dradaria.neoshare;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire's listener: every test starts with the JVM's own uncaught-exception handling. The push
 * service and the push app install a handler that ends the process (on a phone, only the push
 * process); in the one test JVM it would end every test after it.
 */
public class UncaughtHandlerReset extends RunListener {

    @Override
    public void testStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
