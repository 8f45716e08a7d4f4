/*
 * Producer side of the upload queue: hands requests to the blocking queue that UploadDispatcher
 * drains.
 */
package cn.dradaria.neoshare.profile.upload;

import cn.dradaria.neoshare.utils.NeoLog;

import java.util.concurrent.BlockingQueue;

public class UploadEnqueuer {

    private static final String TAG = UploadEnqueuer.class.getSimpleName();
    private final BlockingQueue<UploadRequest> queue;

    public UploadEnqueuer(BlockingQueue<UploadRequest> queue) {
        this.queue = queue;
    }

    public void enqueue(UploadRequest req) {
        // A null queue only logs and drops the request.
        if (queue == null) {
            NeoLog.debug(TAG, "Upload BlockingQueue NULL !");
            return;
        }

        try {
            // put blocks while a bounded queue is full; if interrupted, the request is not queued.
            queue.put(req);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

}
