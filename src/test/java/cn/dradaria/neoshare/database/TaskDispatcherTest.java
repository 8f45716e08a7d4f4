package cn.dradaria.neoshare.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {

    private final List<String> delivered = new ArrayList<>();
    private final CountDownLatch posted = new CountDownLatch(1);
    private String worker;

    private DatabaseTask<String> task(final String result) {
        return new DatabaseTask<String>(new DataCallback<String>() {
            @Override
            public void onSuccess(String value) {
                delivered.add(value + "@" + Thread.currentThread().getName());
            }

            @Override
            public void onError(AccessError error) {
                delivered.add("error");
            }
        }) {
            @Override
            protected void doInBackground() {
                worker = Thread.currentThread().getName();
                postResult(result);
                posted.countDown();
            }
        };
    }

    @Test
    public void aTaskRunsOnADaoWorkerAndItsResultArrivesOnTheMainThread() throws Exception {
        TaskDispatcher.getInstance().submit(task("rows"));
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(worker, worker.startsWith("DaoPool-"));
        assertEquals(Collections.singletonList("rows@" + Thread.currentThread().getName()), delivered);
    }

    @Test
    public void aTaskCancelledAfterPostingOrBeforeSubmittingNeverReachesItsCallback() throws Exception {
        DatabaseTask<String> task = task("rows");
        TaskDispatcher.getInstance().submit(task);
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        task.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        DatabaseTask<String> never = task("never");
        never.cancel();
        TaskDispatcher.getInstance().submit(never);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.emptyList(), delivered);
    }
}
