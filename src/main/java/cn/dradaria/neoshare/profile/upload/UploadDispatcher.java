/*
 * Runs forever on its own thread, taking upload requests from a shared blocking queue and
 * uploading each request's items in list order. Every item becomes an UploadTask submitted to a
 * pool shared by all dispatchers, and the loop blocks on its result before starting the next, so
 * only one item of a request is in flight at a time.
 */
package cn.dradaria.neoshare.profile.upload;

import cn.dradaria.neoshare.utils.NeoLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class UploadDispatcher implements Runnable {

    private static final String TAG = UploadDispatcher.class.getSimpleName();

    private BlockingQueue<UploadRequest> queue;
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public UploadDispatcher(BlockingQueue<UploadRequest> queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        for (; ; ) {
            try {
                UploadRequest req = queue.take();
                NeoLog.debug(TAG, "requestId: " + req.getRequestId());
                if (req.getImagePathList() != null) {
                    for (int i = 0; i < req.getImagePathList().size(); i++) {
                        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new UploadTask(req, i));
                        executor.submit(futureTask);
                        try {
                            // A false result or a thrown task stops the remaining items of this
                            // request; the loop then moves on to the next queued request.
                            if(!futureTask.get()) {
                                break;
                            };
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                // Pauses one second between requests; an interrupt here or in take is logged and
                // the loop keeps running.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
