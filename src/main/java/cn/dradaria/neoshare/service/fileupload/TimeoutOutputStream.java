/*
 * Wraps an output stream so that each whole-array write arms a 120-second timer. If the write has
 * not returned by then, the listener is handed the underlying stream. Other write overloads pass
 * through without a timer.
 */
package cn.dradaria.neoshare.service.fileupload;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class TimeoutOutputStream extends DataOutputStream {
    private Timer timer;
    private OutputStream target;
    private TimeoutListener listener;
    private long timeoutMillis;

    public TimeoutOutputStream(OutputStream os, TimeoutListener listener) {
        super(os);
        target = os;
        this.listener = listener;
        timeoutMillis = 120000L;
        timer = new Timer();
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                listener.onTimeout(target);
            }
        };
        timer.schedule(task, timeoutMillis);
        super.write(buffer);
        // Cancelling after a completed write stops the listener from firing for writes that
        // finished in time.
        task.cancel();
    }

    @Override
    public void close() throws IOException {
        // Stops the timer thread before closing the wrapped stream.
        timer.cancel();
        super.close();
    }

    public interface TimeoutListener {
        void onTimeout(OutputStream target);
    }
}
