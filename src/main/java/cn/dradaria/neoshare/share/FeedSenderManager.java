/*
 * Runs a single-slot upload queue for feeds. startPost, startNegotiate, resend and
 * cancelFeedSenderInfo post their work to a background HandlerThread, where FeedSenderInfo objects
 * are deduplicated by feed id into pendingQueue and promoted one at a time to currentSenderInfo by
 * dequeueNext. Feed and photo states are written through UnsendFeedDao and UnsendPhotoDao
 * alongside the in-memory changes. Progress per photo id is kept in progressMap and broadcast to
 * weakly held FeedSenderListeners. Success and failure results become messages for eventHandler,
 * which shows notifications and toasts, and pause stops the active upload and empties the queue
 * until resume.
 */
package cn.dradaria.neoshare.share;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.service.db.UnsendFeedDao;
import cn.dradaria.neoshare.service.db.UnsendPhotoDao;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.share.feedsender.FeedUploadHelper;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class FeedSenderManager {
    /**
     * Listeners are held weakly, so registering does not keep them alive; cleared references stay
     * in the set and every notify loop skips them. Each addListener call adds a new WeakReference,
     * and WeakReference compares by identity, so adding one listener twice gives two entries.
     */
    private Set<WeakReference<FeedSenderListener>> listeners = new HashSet<WeakReference<FeedSenderListener>>();

    /**
     * Progress per photo id as a fraction of 1: notifyPreparing stores 0.05 and video encoding
     * fills 0.05 to 1.0. It is read by getProgress.
     */
    private Map<String, Float> progressMap = new HashMap<String, Float>();

    private static FeedSenderManager instance;
    private Handler workHandler;

    /**
     * Feeds waiting their turn, in arrival order. It holds at most one entry per feed id and never
     * the feed in currentSenderInfo, since enqueueRequest checks both.
     */
    private Queue<FeedSenderInfo> pendingQueue;
    /**
     * The feed being sent. Only dequeueNext assigns it, and it sets it to null when the queue is
     * empty.
     */
    private FeedSenderInfo currentSenderInfo;
    /**
     * Whether a new request may start at once. dequeueNext sets it false, and only pause and
     * setIdle set it back to true, so until one of them runs, new requests just wait in the queue.
     */
    private boolean idle = true;
    private HandlerThread handlerThread;
    /**
     * Volatile so that a pause from any thread is seen by dequeueNext on the worker thread.
     */
    private volatile boolean paused = false;
    /**
     * Message codes handled by eventHandler.
     */
    private static final int SEND_SUCCESS = 2;
    private static final int SEND_FAIL = 3;
    private static final int FORBIDDEN_TO_UPLOAD = 5;
    private static final int UPLOAD_PHOTO_NOT_EXIST = 4;

    /**
     * Lazily creates the one manager on first call; that first call also decides which thread's
     * Looper eventHandler is bound to.
     */
    public static synchronized FeedSenderManager getInstance() {
        if (instance == null) {
            synchronized (FeedSenderManager.class) {
                if (instance == null) {
                    instance = new FeedSenderManager();
                }
            }
        }
        return instance;
    }

    private Handler eventHandler;

    /**
     * Starts the worker thread at once. Every Runnable posted to workHandler runs on it one after
     * another, which keeps the queue changes made by startPost, startNegotiate, resend and
     * cancelFeedSenderInfo in order.
     */
    private FeedSenderManager() {
        handlerThread = new HandlerThread("FeedSenderManager");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        pendingQueue = new LinkedList<FeedSenderInfo>();
        // Created with the no-argument Handler constructor, so it binds to the Looper of the
        // thread running this constructor. Notifications and toasts are shown on that thread, not
        // on the worker.
        eventHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case SEND_SUCCESS:
                    // Success messages carry the feed type as a boxed Integer in obj, as
                    // onSendSuccess sets it. Type 2 gets the video notification and any other type
                    // gets the general one.
                    int feedtype = (Integer) msg.obj;
                    LogUtil2.logFeedError("FeedSenderManager mHandler send success feedtype is:" + feedtype);
                    if (feedtype == 2) {
                        CommonUtils.showNotification(CommonUtils.STATUS_VIDEO_SUCCESS);
                    } else {
                        CommonUtils.showNotification(CommonUtils.STATUS_SUCCESS);
                    }
                    break;
                case SEND_FAIL:
                    // Failure messages carry the feed type in arg1 rather than obj, matching
                    // onSendFail; keep both sides in step when changing either.
                    int arg = msg.arg1;
                    LogUtil2.logFeedError("FeedSenderManager mHandler send fail feedtype is:" + arg);
                    if (arg == 2) {
                        CommonUtils.showNotification(CommonUtils.STATUS_VIDEO_FAIL);
                    } else {
                        CommonUtils.showNotification(CommonUtils.STATUS_FAIL);
                    }
                    break;
                case UPLOAD_PHOTO_NOT_EXIST:
                    ToastUtil.showToast(R.string.sending_photo_deleted);
                    break;
                case FORBIDDEN_TO_UPLOAD:
                    ToastUtil.showToast(R.string.forbidden_to_upload);
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * Does nothing if already paused. Otherwise it stops the active uploader, drops every queued
     * request, resets the stored unsent-feed state through UnsendFeedDao and marks the manager
     * idle. currentSenderInfo keeps its reference, so getFeedSenderInfo can still find it.
     */
    public void pause() {
        if (!paused) {
            paused = true;
            NeoLog.info("zpyzpy", "pause");

            if (currentSenderInfo != null) {
                NeoLog.info("zpyzpy", "pause pause:" + currentSenderInfo.isPost());
                currentSenderInfo.stopFileUploader();
            }
            pendingQueue.clear();
            UnsendFeedDao.resetUnsendFeedState(XApplication.getContext());
            idle = true;
        }
    }

    /**
     * Only clears the flag and dequeues nothing. Sending restarts with the next call to
     * dequeueNext, such as from startNegotiate or resend.
     */
    public void resume() {
        if (paused) {
            paused = false;
            NeoLog.info("zpyzpy", "resume");
        }
    }

    /**
     * The FeedSenderInfo is built on the calling thread, then queued on the worker. When busy, the
     * feed is marked WAITING in memory and in the database before it joins the queue; when idle,
     * it is queued and started at once. Because enqueueRequest skips a feed id that is already
     * current or queued, a repeated resend adds nothing.
     */
    public void resend(final UnsendFeed unsendFeed) {
        final FeedSenderInfo feedSenderInfo = FeedUploadHelper.resendFeed(unsendFeed);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil2.logFeedError(
                        "FeedSenderManager reSend,feedSenderInfo feedId=" + feedSenderInfo.getFeedId() + ";compress=" + feedSenderInfo.isCompress());
                if (!idle) {
                    feedSenderInfo.setState(UnsendFeed.State.WAITING);
                    UnsendFeedDao.updateFeedState(feedSenderInfo.getFeedId(), UnsendFeed.State.WAITING);
                    enqueueRequest(feedSenderInfo);
                } else {
                    enqueueRequest(feedSenderInfo);
                    dequeueNext();
                }
            }
        });
        // Counted on the calling thread as soon as the resend is posted, before the worker runs
        // it.
        UmengEventTracker.UpLoadPhotoEvents.repostPhoto();
    }

    /**
     * Looks in the active feed first, then in the queue. When neither has the photo, it returns a
     * new Photo with only its url set to photoId and its feed id set, so callers never get null.
     */
    public Photo findPhoto(String photoId, String localFeedId) {
        Photo photo;
        if ((currentSenderInfo != null) && (currentSenderInfo.getFeedId().equals(localFeedId))) {
            photo = currentSenderInfo.getPhotoById(photoId);
        } else {
            FeedSenderInfo feedSenderInfo = findPendingInfo(localFeedId);
            if (feedSenderInfo != null) {
                photo = feedSenderInfo.getPhotoById(photoId);
            } else {
                photo = null;
            }
        }
        if (photo == null) {
            photo = new Photo();
            photo.setUrl(photoId);
            photo.setFeedId(localFeedId);
        }
        return photo;
    }

    public void addListener(FeedSenderListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<FeedSenderListener>(listener));
        }
    }

    /**
     * The removal from the set inside the loop is followed at once by break, so the iterator is
     * never advanced after the change. Only the first matching entry goes, so a listener added
     * twice keeps one entry.
     */
    public void removeListener(FeedSenderListener listener) {
        synchronized (listeners) {
            Iterator<WeakReference<FeedSenderListener>> each = listeners.iterator();
            while (each.hasNext()) {
                WeakReference<FeedSenderListener> eachWeak = each.next();
                FeedSenderListener eachListener = eachWeak.get();
                if ((eachListener != null) && (eachListener.equals(listener))) {
                    listeners.remove(eachWeak);
                    break;
                }
            }
        }
    }

    /**
     * Queues the request on the worker and starts it through dequeueNext if nothing is being sent.
     * Otherwise it waits, with its pre-upload flag set to false.
     */
    public void startNegotiate(final FeedSenderInfo sendInfo) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                enqueueRequest(sendInfo);
                LogUtil2.logFeedError("FeedSenderManager startNegotiate feedId:" + sendInfo.getFeedId() + ";feedType:" + sendInfo
                        .getFeedType() + ";photo size=" + sendInfo.getPhotos().size());
                LogUtil2.logFeedError("FeedSenderManager startNegotiate idle=" + idle);
                if (idle) {
                    dequeueNext();
                } else {
                    sendInfo.setPreUpload(false);
                }
            }
        });
    }

    /**
     * Linear scan of the queue by feed id; returns the first match or null.
     */
    private FeedSenderInfo findPendingInfo(String localFeedId) {
        for (FeedSenderInfo info : pendingQueue) {
            if (info.getFeedId().equals(localFeedId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * An active feed wins over a queued one with the same id; returns null when neither matches.
     */
    public FeedSenderInfo getFeedSenderInfo(String localFeedId) {
        if ((currentSenderInfo != null) && (currentSenderInfo.getFeedId().equals(localFeedId))) {
            return currentSenderInfo;
        } else {
            return findPendingInfo(localFeedId);
        }
    }

    /**
     * Persists the feed with UnsendFeedDao.saveSendingFeed first. Feed type 2 goes through
     * startNegotiate, which posts a second Runnable, so the feed is queued only after this one
     * ends. Other types are merged into the FeedSenderInfo already tracked rather than queued, and
     * only the active one is moved to SENDING.
     */
    public void startPost(final FeedSenderInfo feedSenderInfo) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil2.logFeedError("FeedSenderManager startPost,feedSenderInfo feedId=" + feedSenderInfo.getFeedId() + ";startTime="
                        + System.currentTimeMillis());
                UnsendFeedDao.saveSendingFeed(feedSenderInfo);
                if (2 == feedSenderInfo.getFeedType()) {
                    startNegotiate(feedSenderInfo);
                } else {
                    updateFeedSenderInfo(feedSenderInfo);
                    // Only the active feed is switched to SENDING here. A queued feed keeps its
                    // state.
                    if ((currentSenderInfo != null) && feedSenderInfo.getFeedId().equals(currentSenderInfo.getFeedId())) {
                        feedSenderInfo.setState(UnsendFeed.State.SENDING);
                        UnsendFeedDao.updateFeedState(feedSenderInfo.getFeedId(), UnsendFeed.State.SENDING);
                        currentSenderInfo.notifyShareListener();
                    }
                }
            }
        });
    }

    /**
     * Lets the sending side mark the manager ready for the next request; it does not dequeue
     * anything itself.
     */
    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Copies the new data into the tracked instance through updateFrom rather than replacing it,
     * so the object in the queue or in currentSenderInfo keeps its identity and place.
     */
    private void updateFeedSenderInfo(FeedSenderInfo feedSenderInfo) {
        FeedSenderInfo existedSenderInfo;
        // When no tracked info matches, the update is only logged.
        if ((currentSenderInfo != null) && currentSenderInfo.getFeedId().equals(feedSenderInfo.getFeedId())) {
            LogUtil2.logFeedError("FeedSenderManager updateFeedSenderInfo feedid equals = " + feedSenderInfo.getFeedId());
            existedSenderInfo = currentSenderInfo;
        } else {
            LogUtil2.logFeedError("FeedSenderManager updateFeedSenderInfo feedid not equals = " + feedSenderInfo.getFeedId());
            existedSenderInfo = findPendingInfo(feedSenderInfo.getFeedId());
        }
        if (existedSenderInfo != null) {
            existedSenderInfo.updateFrom(feedSenderInfo);
        } else {
            LogUtil2.logFeedError("FeedSenderManager updateFeedSenderInfo not find the sendinfo!!!!!!!!!");
        }
    }

    /**
     * Removes at most the first entry with this feed id; the queue holds one per id anyway.
     */
    private void removeFeedInfoFromPending(String feedId) {
        Iterator<FeedSenderInfo> iterator = pendingQueue.iterator();
        while (iterator.hasNext()) {
            FeedSenderInfo info = iterator.next();
            if (info.getFeedId().equals(feedId)) {
                iterator.remove();
                LogUtil2.logFeedError("FeedSenderManager removeFeedInfoFromPending,localFeedId:" + feedId);
                break;
            }
        }
    }

    /**
     * Returns 0 for a photo with no entry.
     */
    public float getProgress(String photoId) {
        return progressMap.get(photoId) == null ? 0 : progressMap.get(photoId);
    }

    /**
     * Adds the request only when its feed id is neither the active one nor already queued. Before
     * it joins, each photo not yet SEND_DONE is set to SENDING in memory and through
     * UnsendPhotoDao, so photos that are already done keep their state on a resend.
     */
    private void enqueueRequest(FeedSenderInfo sendInfo) {
        LogUtil2.logFeedError("FeedSenderManager enqueueRequest,feedId=" + sendInfo.getFeedId());
        if (((currentSenderInfo == null) || (!currentSenderInfo.getFeedId().equals(sendInfo.getFeedId())))
                && (findPendingInfo(sendInfo.getFeedId()) == null)) {
            for (int i = 0; i < sendInfo.getPhotos().size(); i++) {
                Photo p = sendInfo.getPhotos().get(i);
                if (!p.getState().equals(Photo.State.SEND_DONE)) {
                    p.setState(Photo.State.SENDING);
                    UnsendPhotoDao.updatePhotoState(p.getPhotoId(), Photo.State.SENDING);
                }
            }
            pendingQueue.add(sendInfo);
        }
    }

    /**
     * While paused, this does nothing and keeps currentSenderInfo. Otherwise the head of the queue
     * becomes current; on an empty queue currentSenderInfo becomes null and idle is left as it
     * was. A new current feed is marked SENDING in memory and in the database, then handed to its
     * share listener's onStart.
     */
    public void dequeueNext() {
        if (!paused) {
            currentSenderInfo = pendingQueue.poll();
            if (currentSenderInfo != null) {
                idle = false;
                currentSenderInfo.setState(UnsendFeed.State.SENDING);
                UnsendFeedDao.updateFeedState((currentSenderInfo.getFeedId()), UnsendFeed.State.SENDING);
                if (currentSenderInfo.getShareListener() != null) {
                    currentSenderInfo.getShareListener().onStart(currentSenderInfo);
                }
            }
        }
    }

    public FeedSenderInfo getCurrentSenderInfo() {
        return currentSenderInfo;
    }

    /**
     * baseline is read once, before the loop. The first live listener seeds a missing entry with
     * progress itself, which gives a difference of 0, so the first call reports nothing. After
     * that a listener is told only when progress is at least one point above the baseline: from
     * 0.30, a call with 0.32 gives 2 and is reported, while 0.305 gives 0.5 and is not. The local
     * baseline is not moved after the put, so every listener in one call compares against the same
     * value.
     */
    public void notifyProgress(final String photoId, final String feedId, final float progress) {
        synchronized (listeners) {
            Float baseline = progressMap.get(photoId);
            Iterator<WeakReference<FeedSenderListener>> each = listeners.iterator();
            while (each.hasNext()) {
                WeakReference<FeedSenderListener> eachWeak = each.next();
                FeedSenderListener eachListener = eachWeak.get();
                if (eachListener != null) {
                    if (baseline == null) {
                        progressMap.put(photoId, progress);
                        baseline = progress;
                    }
                    // only report once progress has advanced by at least one percent
                    float variance = progress * 100 - baseline * 100;
                    if (variance >= 1) {
                        progressMap.put(photoId, progress);
                        eachListener.onEncodingProgress(progress, photoId, feedId);
                    }
                }
            }
        }
    }

    /**
     * Sets 0 rather than removing the entry, so the next notifyProgress uses 0 as its baseline
     * instead of seeding it: a later 0.02 gives 2 and is reported.
     */
    public void resetProgress(String photoId) {
        progressMap.put(photoId, 0.0f);
    }

    /**
     * Listeners get the new Feed on the calling thread, and the notification follows on
     * eventHandler's thread. The tracked type label is "picture" for feed type 1 and "video" for
     * any other.
     */
    public void onSendSuccess(FeedSenderInfo feedSenderInfo, Feed feed) {
        progressMap.remove(feedSenderInfo.getFeedId());
        notifyFeedChanged(feed, feedSenderInfo.isModifyFeed());
        Message msg = eventHandler.obtainMessage(SEND_SUCCESS);
        msg.obj = feedSenderInfo.getFeedType();
        msg.sendToTarget();
        String type = feedSenderInfo.getFeedType() == 1 ? "picture" : "video";
        EventTracker.PublishEvents.trackPublishSuccess(XApplication.getContext(), type, feedSenderInfo.getFeedId(), NetworkUtils.getNetworkTypeName());
    }

    /**
     * The last error's state code picks the message: 25005 gives the deleted-photo toast, 200004
     * gives the forbidden toast, and anything else, including no error, gives the failure
     * notification for the feed type. The failure is tracked in every case, with a null code when
     * there is no error.
     */
    public void onSendFail(FeedSenderInfo feedSenderInfo) {
        RequestException exception = feedSenderInfo.getLastError();
        if (exception != null && "25005".equals(exception.getStateCode())) {
            eventHandler.sendEmptyMessage(UPLOAD_PHOTO_NOT_EXIST);
        } else if (exception != null && "200004".equals(exception.getStateCode())) {
            eventHandler.sendEmptyMessage(FORBIDDEN_TO_UPLOAD);
        } else {
            Message msg = eventHandler.obtainMessage(SEND_FAIL);
            msg.arg1 = feedSenderInfo.getFeedType();
            msg.sendToTarget();
        }
        String type = feedSenderInfo.getFeedType() == 1 ? "picture" : "video";
        EventTracker.PublishEvents.trackPublishFailure(XApplication.getContext(), type, feedSenderInfo.getFeedId(), NetworkUtils.getNetworkTypeName(),
                exception != null ? exception.getStateCode() : null);
    }

    /**
     * Runs on the worker. The active feed handles its own cancel through processCancelEvent and
     * stays current; any other id is removed from the queue, and an unknown id changes nothing.
     */
    public void cancelFeedSenderInfo(final String feedId) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil2.logFeedError("FeedSenderManager cancelFeedSenderInfo localFeedId=" + feedId);
                if (currentSenderInfo != null) {
                    if (currentSenderInfo.getFeedId().equals(feedId)) {
                        LogUtil2.logFeedError("FeedSenderManager cancel current feedsendinfo!");
                        currentSenderInfo.processCancelEvent();
                    } else {
                        LogUtil2.logFeedError("FeedSenderManager cancel pending feedsendinfo!");
                        removeFeedInfoFromPending(feedId);
                    }
                } else {
                    LogUtil2.logFeedError("FeedSenderManager cancel2 pending feedsendinfo!");
                    removeFeedInfoFromPending(feedId);
                }
            }
        });
    }

    /**
     * Resets the stored progress to 0 before telling listeners; the feed id argument they get is
     * always empty.
     */
    public void notifyUploadStarted(String photoId) {
        progressMap.put(photoId, 0.0f);
        synchronized (listeners) {
            Iterator<WeakReference<FeedSenderListener>> each = listeners.iterator();
            while (each.hasNext()) {
                WeakReference<FeedSenderListener> eachWeak = each.next();
                FeedSenderListener eachListener = eachWeak.get();
                if (eachListener != null) {
                    eachListener.onUploadStarted(photoId, "");
                }
            }
        }
    }

    /**
     * Maps the encoding percent onto 0.05 to 1.0, continuing from the 0.05 that notifyPreparing
     * stores: 0 gives 0.05, 50 gives 0.525 and 100 gives 1.0. Unlike notifyProgress, every call is
     * passed on, with an empty feed id. The map is written only while a live listener exists.
     */
    public void notifyEncodingProgress(int percent, final String photoId) {
        synchronized (listeners) {
            Iterator<WeakReference<FeedSenderListener>> each = listeners.iterator();
            while (each.hasNext()) {
                WeakReference<FeedSenderListener> eachWeak = each.next();
                FeedSenderListener eachListener = eachWeak.get();
                if (eachListener != null) {
                    // encoding percent is mapped onto the range 0.05..1.0
                    float progress = 0.05f + 0.95f * percent / 100;
                    if (progressMap.get(photoId) == null) {
                        progressMap.put(photoId, progress);
                    }
                    LogUtil2.logFeedError("FeedSenderManager video encoding progress=" + progress);
                    progressMap.put(photoId, progress);
                    eachListener.onProgressUpdated(progress, photoId, "");
                }
            }
        }
    }

    /**
     * Passes progress through unchanged and does not store it in progressMap, so getProgress does
     * not reflect it.
     */
    public void notifyUploadProgress(String photoId, float progress) {
        synchronized (listeners) {
            Iterator<WeakReference<FeedSenderListener>> each = listeners.iterator();
            while (each.hasNext()) {
                WeakReference<FeedSenderListener> eachWeak = each.next();
                FeedSenderListener eachListener = eachWeak.get();
                if (eachListener != null) {
                    eachListener.onUploadProgressed(photoId, progress);
                }
            }
        }
    }

    /**
     * Starts a photo at 0.05, the lower end of the encoding range used by notifyEncodingProgress.
     */
    public void notifyPreparing(String photoId) {
        progressMap.put(photoId, 0.05f);
        synchronized (listeners) {
            Iterator<WeakReference<FeedSenderListener>> each = listeners.iterator();
            while (each.hasNext()) {
                WeakReference<FeedSenderListener> eachWeak = each.next();
                FeedSenderListener eachListener = eachWeak.get();
                if (eachListener != null) {
                    eachListener.onPreparing(photoId);
                }
            }
        }
    }

    /**
     * Listeners receive an empty feed id.
     */
    public void notifyPosted(String photoId) {
        synchronized (listeners) {
            Iterator<WeakReference<FeedSenderListener>> each = listeners.iterator();
            while (each.hasNext()) {
                WeakReference<FeedSenderListener> eachWeak = each.next();
                FeedSenderListener eachListener = eachWeak.get();
                if (eachListener != null) {
                    eachListener.onPosted(photoId, "");
                }
            }
        }
    }

    /**
     * Listeners always receive the string "1" as the feed id argument.
     */
    public void notifyStateChanged(String photoId) {
        synchronized (listeners) {
            Iterator<WeakReference<FeedSenderListener>> each = listeners.iterator();
            while (each.hasNext()) {
                WeakReference<FeedSenderListener> eachWeak = each.next();
                FeedSenderListener eachListener = eachWeak.get();
                if (eachListener != null) {
                    eachListener.onStateChanged(photoId, Integer.toString(1));
                }
            }
        }
    }

    /**
     * Called by onSendSuccess with the feed and the value of isModifyFeed.
     */
    public void notifyFeedChanged(Feed feed, boolean modified) {
        synchronized (listeners) {
            Iterator<WeakReference<FeedSenderListener>> each = listeners.iterator();
            while (each.hasNext()) {
                WeakReference<FeedSenderListener> eachWeak = each.next();
                FeedSenderListener eachListener = eachWeak.get();
                if (eachListener != null) {
                    eachListener.onFeedChanged(feed, modified);
                }
            }
        }
    }

    /**
     * Unlike pause, this drops queued requests without touching stored states, the active feed or
     * the idle flag.
     */
    public void clearPending() {
        if (pendingQueue != null) {
            pendingQueue.clear();
        }
    }

    /**
     * Computed from the active feed and the queue, independent of the idle field: true only when
     * nothing is current and nothing waits.
     */
    public boolean isIdle() {
        return (currentSenderInfo == null) && ((pendingQueue == null) || (pendingQueue.size() == 0));
    }

}
