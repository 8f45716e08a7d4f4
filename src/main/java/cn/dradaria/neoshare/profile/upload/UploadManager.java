/*
 * Process-wide entry point for background uploads. The first getInstance call builds the queue,
 * wraps it in an UploadEnqueuer and starts a thread running UploadDispatcher on it, so enqueue
 * only adds work that the dispatcher later picks up. Upload tasks post results to the static
 * main-thread handler, which passes them to weakly held listeners.
 */
package cn.dradaria.neoshare.profile.upload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradaria.neoshare.utils.NeoLog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UploadManager {

    private static final String TAG = UploadManager.class.getSimpleName();
    private BlockingQueue<UploadRequest> queue = new LinkedBlockingQueue<>();
    private UploadEnqueuer uploader;

    private static volatile UploadManager instance;

    /**
     * Weak references let registered objects be collected without calling removeListener; access
     * is always guarded by locking this set.
     */
    private static final Set<WeakReference<Listener>> listeners = new HashSet<>();

    /**
     * The dispatcher thread is started exactly once, because this constructor only runs from the
     * locked path in getInstance.
     */
    private UploadManager() {
        if (uploader == null) {
            uploader = new UploadEnqueuer(queue);
        }
        Thread dispatcherThread = new Thread(new UploadDispatcher(queue));
        dispatcherThread.start();
    }

    /**
     * Double-checked locking on the volatile field: the unlocked first check avoids locking after
     * creation, and the locked second check stops two threads from both creating an instance.
     */
    public static UploadManager getInstance() {
        if (null == instance) {
            synchronized (UploadManager.class) {
                if (null == instance) {
                    instance = new UploadManager();
                }
            }
        }
        return instance;
    }

    public void enqueue(UploadRequest req) {
        uploader.enqueue(req);
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Compares live referents with equals and removes only the first match; it breaks right after
     * removing, so the iterator is not advanced again after the set has changed.
     */
    public void removeListener(Listener listener) {
        synchronized (listeners) {
            Iterator<WeakReference<Listener>> it = listeners.iterator();
            while (it.hasNext()) {
                WeakReference<Listener> item = it.next();
                Listener cb = item.get();
                if (cb != null) {
                    if (cb.equals(listener)) {
                        listeners.remove(item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever worker sent
     * the message. Messages without a data bundle are ignored.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            NeoLog.debug(TAG, "handleMessage " + msg);
            Bundle bundle =  msg.peekData();
            if(bundle == null) {
                return;
            }

            switch (msg.what) {
                case UploadTask.SUCCESS:
                    notifyListeners(UploadTask.SUCCESS, msg.peekData());
                    break;
                case UploadTask.UPDATING:
                    notifyListeners(UploadTask.UPDATING, msg.peekData());
                    break;
                case UploadTask.ERROR:
                    notifyListeners(UploadTask.ERROR, msg.peekData());
                    break;
                default:
                    break;
            }
        }
    };

    public interface Listener {
        void onSuccess(String requestId, String uuid, String auth);

        void onFailure(String requestId, String uuid);
    }

    /**
     * Cleared references are skipped. Only SUCCESS and ERROR lead to a callback, so an UPDATING
     * message reaches this method but no listener hears of it.
     */
    private static void notifyListeners(int status, Bundle bundle) {
        synchronized (listeners) {
            Iterator<WeakReference<Listener>> it = listeners.iterator();
            while (it.hasNext()) {
                WeakReference<Listener> item = it.next();
                Listener cb = item.get();
                if (cb != null) {
                    String reqId = bundle.getString("requestId");
                    String uuid = bundle.getString("uuid");
                    String auth = bundle.getString("auth");
                    switch (status) {
                        case UploadTask.SUCCESS:
                            cb.onSuccess(reqId, uuid, auth);
                            break;
                        case UploadTask.ERROR:
                            cb.onFailure(reqId, uuid);
                            break;
                    }
                }
            }
        }
    }

}
