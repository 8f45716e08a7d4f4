/*
 * Publishes a feed of photos in the background and keeps the local database in step with each
 * stage. sendFeed hands each SendRequest to a single worker thread. That thread stores or marks
 * the feed row, checks the login token, optionally recompresses the photos, locks their files and
 * appends the request to a FIFO queue. Only one request is in flight at a time, held in
 * mSendingInfo while bIdle is false: pollRequest starts it by creating the feed on the server with
 * its first photo, and each successful callback of mInsertPhotoListener uploads the next unsent
 * photo until all are done. Finishing or failing a feed sets bIdle and polls the next request.
 * Progress goes to weakly held listeners, and results go through mHandler, which runs on the
 * thread that built the sender and drives sharing, toasts and failure logs.
 */
package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.feed.model.Feed;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.dradaria.neoshare.ActivityTracker;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.Feed.FeedStatus;
import cn.dradaria.neoshare.feed.Feed.NCategory;
import cn.dradaria.neoshare.sharesdk.ShareFlags;
import cn.dradaria.neoshare.feed.FeedSendEvents.SendProgressListener;
import cn.dradaria.neoshare.feed.FeedWorker.WorkerHandler;
import cn.dradaria.neoshare.feed.Photo.PhotoState;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.model.FeedQueryResult;
import cn.dradaria.neoshare.service.parser.FeedResponse;
import cn.dradaria.neoshare.service.db.FeedDbHelper;
import cn.dradaria.neoshare.service.db.PhotoDbHelper;
import cn.dradaria.neoshare.service.db.ProfileDbHelper;
import cn.dradaria.neoshare.share.QzoneShare;
import cn.dradaria.neoshare.share.ShareStrategy;
import cn.dradaria.neoshare.share.ShareStrategy.ShareListener;
import cn.dradaria.neoshare.share.ShareTask;
import cn.dradaria.neoshare.stats.Analytics;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.util.BitmapSaver;
import cn.dradaria.neoshare.util.FileLocker;
import cn.dradaria.neoshare.view.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage:
 * <pre class="prettyprint">
 * mFeedSender = new FeedSender(context);
 * mFeedSender.sendFeed(new SendRequest.Builder().
 *                 setTitle(mTitle).
 *                 setFeedId(mFeedId).
 *                 setPhotos(mPhotos).
 *                 setTid(mTid).
 *                 setWeixinPhoto(mWxPhotoFile).
 *                 setUserId(userId).
 *                 setToken(token).
 *                 setCompress(mCompress).
 *                 setShareToQzone(mShareToQzone).
 *                 setShareToWeixin(mShareToWeixin).
 *                 setShareToTimeline(mShareToTimeline).
 *                 setShareToWeibo(mShareToWeibo).
 *                 build());
 * </pre>
 *
 */
@SuppressLint("SimpleDateFormat")
public class FeedSender {
    private static final String TAG = FeedSender.class.getSimpleName();
    /**
     * Message codes handled by mHandler. HANDLE_WEIXIN_SHARE carries a Feed, MSG_SEND_FAIL carries
     * the JSON string built by sendFailedMsg, and the other two carry nothing.
     */
    private static final int HANDLE_WEIXIN_SHARE = 1;
    private static final int MSG_SEND_SUCCESS = 2;
    private static final int MSG_SEND_FAIL = 3;
    private static final int MSG_SENDING = 4;
    /**
     * The request currently being uploaded. It is set only by pollRequest under lock and becomes
     * null when pollRequest finds the queue empty.
     */
    private SendRequest mSendingInfo;
    /**
     * Guards mRequestQueue and the hand-over in pollRequest; bIdle itself is also read and written
     * outside this lock.
     */
    private Object lock = new Object();
    /**
     * True while no request is in flight. Besides gating pollRequest, it picks the stored feed
     * state: SENDING when the new feed will start at once, WAITING when another feed is uploading.
     */
    private boolean bIdle = true;
    private final long INTERVAL = 800L;
    private long mTime = -1L;
    /**
     * Created by the instance initializer, so it is bound to the Looper of the thread that
     * constructs FeedSender, and that thread must have one.
     */
    private Handler mHandler;
    private HandlerThread mWorkerThread;
    /**
     * Receives every runnable from runOnWorkerThread. Because one HandlerThread runs them in
     * posting order, database writes, queue changes and listener calls made through it never
     * overlap.
     */
    private WorkerHandler mWorker;
    private XApplication mApp;
    /**
     * Request codes of the form "feedId,photoId" whose upload progress reached 1.0. An error
     * reported after the body was fully sent can then be checked against the server instead of
     * failing outright.
     */
    private List<String> mPostedPhoto;
    /**
     * Last overall progress reported for each key; onProgress fills it with feed ids.
     */
    private Map<String, Float> mProgressMap;
    
    /**
     * Listeners are held weakly, so registering does not keep them alive. Cleared references stay
     * in the set and are skipped when notifying, and every access synchronizes on the set.
     */
    private Set<WeakReference<SendProgressListener>> mListeners = new HashSet<WeakReference<SendProgressListener>>();
    public float getProgress(String photoId){
        // Entries are keyed by the feed ids that onProgress writes, and the argument is looked up
        // as such a key; a missing entry gives 0.
        return mProgressMap.get(photoId)==null?0.0f:mProgressMap.get(photoId);
    }

    /**
     * Wall-clock times taken in the upload callbacks: mStartTime when an upload starts and
     * mRequestTime when its progress reaches 1.0. Both are only reported in the failure JSON.
     */
    private long mStartTime, mRequestTime;
    /**
     * Only the application context is kept, so the sender does not hold the caller's Activity.
     * This body runs after the instance initializer has already created mHandler.
     */
    public FeedSender(Context context) {
        mApp = (XApplication) context.getApplicationContext();
        mWorkerThread = new HandlerThread("FeedSender");
        mWorkerThread.setPriority(Thread.MAX_PRIORITY);
        mWorkerThread.start();
        mWorker = new WorkerHandler(mWorkerThread.getLooper());
        mRequestQueue = new LinkedList<SendRequest>();
        mPostedPhoto = new ArrayList<String>();
        mProgressMap = new HashMap<String, Float>();
    }

    /**
     * Returns at once; all the work below runs later on the worker thread, so requests sent in a
     * row are stored and queued in call order.
     */
    public void sendFeed(final SendRequest info) {
        DebugLog.debug(TAG,"sendFeed");
        runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                // A feed id already in the database means a resend: the row and its photos are
                // reused and only the feed state is reset.
                boolean wasInFeedSender = FeedDbHelper.exists(XApplication.getContext(),info.getFeedId());
                // Asks mHandler to record the sending state; that happens on mHandler's thread,
                // not here.
                mHandler.obtainMessage(MSG_SENDING).sendToTarget();
                if(wasInFeedSender){
                    updateFeedForResend(info);
                } else {
                    createFeedToDb(info);
                }
                boolean isTokenValid = NetworkService.getInstance().isTokenValid(LoginHelper.getToken(mApp));
                DebugLog.debug(TAG,"sendFeed isTokenValid:"+isTokenValid);
                // With a rejected token the feed never reaches the queue. onTokenError only posts
                // its listener call, so listeners hear "10004" after this runnable finishes, and
                // onFeedCreateFailed with isPosted false marks the feed and all its photos failed.
                if(!isTokenValid){
                    onTokenError(info.getFeedId());
                    onFeedCreateFailed(info.getFeedId(),null,false);
                    sendFailedMsg(-1, "token error", info);
                } else {
                    // Compression runs only for a new feed that asked for it; for a resend the &&
                    // chain stops before compressPhotos and the paths already stored are reused.
                    // If any photo fails, a toast appears after one second and the feed is marked
                    // failed.
                    if (!wasInFeedSender && info.isCompress() && !compressPhotos(info.getPhotos())) {
                        showErrorMessage();
                        onFeedCreateFailed(info.getFeedId(),null,false);
                        sendFailedMsg(-1, mApp.getString(R.string.image_error), info);
                    } else {
                        // Files are locked before queueing, so they stay locked through the wait
                        // and the upload; unlockFiles runs in onInsertPhotoSuccess once every
                        // photo is sent.
                        lockFiles(info);
                        createFeedOnServer(info);
                    }
                }
            }
            
        });
 
    }

    /**
     * WeakReference does not override equals, so adding the same listener twice gives two entries,
     * and each entry gets every callback.
     */
    public void addSenderListener(SendProgressListener listener) {
        synchronized (mListeners) {
            mListeners.add(new WeakReference<SendProgressListener>(listener));
        }
    }

    /**
     * Matches by identity against live referents and removes only the first match.
     */
    public void removeSenderListener(SendProgressListener listener) {
        synchronized (mListeners) {
            for (WeakReference<SendProgressListener> weakListener : mListeners) {
                SendProgressListener strongListener = weakListener.get();
                if (strongListener != null && strongListener == listener) {
                    mListeners.remove(weakListener);
                    // Leaving the loop right after remove keeps the for-each from using the set's
                    // iterator after a change, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    private void showErrorMessage() {
        // The toast is posted to mHandler with a 1000 ms delay, so it runs on the thread that
        // built the sender rather than on the worker thread.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ToastUtils.show(R.string.image_error,Toast.LENGTH_SHORT);
            }
        }, 1000);
    }

    private void onTokenError(final String feedId){
        DebugLog.debug(TAG, "onTokenError");
        // Posting instead of calling directly means listeners are told only after the worker's
        // current task, including any database updates it still makes, has finished.
        runOnWorkerThread(new Runnable() {

            @Override
            public void run() {

                synchronized (mListeners) {

                    for (WeakReference<SendProgressListener> weakListener : mListeners) {

                        // Listeners whose referent was collected are skipped; the error string
                        // passed here is always "10004".
                        if (weakListener.get() != null) {
                            weakListener.get().onError("10004");
                        }

                    }

                }

            }
        });

    }


    /**
     * Inserts the profile row, then one photo row per photo, then the feed row, all under the
     * local feed id. It reads bIdle to choose the feed state, so the state reflects whether an
     * upload was in flight when the row was written.
     */
    private void createFeedToDb(SendRequest info) {
        saveProfileInfo();

        for (Photo photo : info.getPhotos()) {

            ContentValues values = new ContentValues();
            values.put("feed_id", photo.getFeedId());
            values.put("local_path", photo.getLocalPath());
            values.put("description", photo.getDescription());
            // New photos start IDLE, and enqueueRequest moves them to SENDING or WAITING before
            // upload. Photo states and feed statuses are stored as enum ordinals, so reordering
            // those enums changes the meaning of rows already saved.
            values.put("state", PhotoState.IDLE.ordinal());
            values.put("photo_id", photo.getPhotoId());
            // EXIF is read from the file now on disk, and the same ExifInfo is kept on the Photo
            // as well as in the row.
            ExifInfo exif = AnalyticsHelper.readExif(photo.getLocalPath());
            photo.setExifInfo(exif);
            values.put("model", exif.getModel());
            values.put("aperture", exif.getAperture());
            values.put("shutter", exif.getShutter());
            values.put("iso", exif.getIso());
            values.put("focal", exif.getFocal());
            values.put("maker", exif.getMaker());
            values.put("whiteBalance", exif.getWhiteBalance());
            values.put("width", exif.getWidth());
            values.put("height", exif.getHeight());
            values.put("time", exif.getTime());
            values.put("flash", exif.getFlash());
            values.put("orientation", exif.getOrientation());
            PhotoDbHelper.insert(XApplication.getContext(),values);
        }

        // Local wall-clock time in the form "yyyy-MM-dd HH:mm:ss", with the formatter built per
        // call. onFeedFinish replaces this value with the server time.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = f.format(new Date(System.currentTimeMillis()));

        ContentValues values = new ContentValues();
        values.put("feed_id", info.getFeedId());
        values.put("user_id", info.getUserId());
        values.put("fav_count", 0);
        values.put("comment_count", 0);
        values.put("time", time);
        values.put("title", info.getTitle());
        values.put("content", info.getContent());
        // The feed row's preview path is the first photo's, so the request must hold at least one
        // photo or get(0) throws IndexOutOfBoundsException.
        Photo photo = info.getPhotos().get(0);
        values.put("local_path",photo.getLocalPath());
        // The share targets are stored as a bit mask. Each enabled platform ORs its flag into
        // ShareFlags.NONE.
        int shareTo = ShareFlags.NONE;
        if(info.isShareToQzone()){
            shareTo|=ShareFlags.QQ_ZONE;
        }
        if(info.isShareToWeibo()){
            shareTo|=ShareFlags.WEIBO;
        }
        // isShareToWeixin and isShareToTimeline can both be set; the mask then keeps both bits,
        // and shareToWX later sends two shares for such a row.
        if(info.isShareToWeixin()){
            shareTo|=ShareFlags.WECHAT_SESSION;
        }
        if(info.isShareToTimeline()){
            shareTo|=ShareFlags.WECHAT_TIMELINE;
        }
        values.put("shareto", shareTo);
        values.put("weixin_photo_path",info.getWeixinPhotoPath());
        values.put("topicId",info.getTopicId());
        values.put("latitude",info.getLatitude());
        values.put("longtitude",info.getLongitude());
        values.put("location",info.getLocation());
        // The remark always starts as the NEWS category name in parentheses, "(NEWS)".
        // onFeedFinish may append further "(category)" groups, for example giving "(NEWS)(X)".
        NCategory category = NCategory.NEWS;
        values.put("remark","("+category.name()+")");
        // photo_count is the size of the photo list at this moment.
        values.put("photo_count",info.getPhotoCount());
        // pollRequest later overwrites this state with SENDING when it actually takes the request
        // from the queue.
        if(bIdle){
            values.put("state", FeedStatus.SENDING.ordinal());
        } else {
            values.put("state", FeedStatus.WAITING.ordinal());
        }
        // These booleans are stored as the strings "yes" and "no" rather than as numbers.
        values.put("compress",info.isCompress()?"yes":"no");
        values.put("topicId",info.getTopicId());
        values.put("label",info.getLabel());
        values.put("act", info.getAct());
        values.put("store", info.isStore() ? "yes" : "no");
        values.put("browse", 0);
        values.put("contribute", info.getContribute());
        values.put("tags",info.getTags());
        FeedDbHelper.insert(mApp,values,true);
    }



    /**
     * Called only after every photo compressed, so each Photo's local path now names the
     * compressed copy. Rows are matched by photo id and get the new path plus EXIF read back from
     * that copy, which holds only the tags writeExifInfo carried over.
     */
    private void updatePhotoPath(List<Photo> photos) {
        for(Photo photo : photos){
            ContentValues values = new ContentValues();
            values.put("local_path", photo.getLocalPath());
            ExifInfo exif = AnalyticsHelper.readExif(photo.getLocalPath());
            photo.setExifInfo(exif);
            values.put("model", exif.getModel());
            values.put("aperture", exif.getAperture());
            values.put("shutter", exif.getShutter());
            values.put("iso", exif.getIso());
            values.put("focal", exif.getFocal());
            values.put("maker", exif.getMaker());
            values.put("whiteBalance", exif.getWhiteBalance());
            values.put("width", exif.getWidth());
            values.put("height", exif.getHeight());
            values.put("time", exif.getTime());
            values.put("flash", exif.getFlash());
            values.put("orientation", exif.getOrientation());
            PhotoDbHelper.updateByPhotoId(XApplication.getContext(), photo.getPhotoId(), values);
        }
    }

    /**
     * Only the feed row's state changes. Photo rows keep their stored states, and which photos are
     * sent again is decided by the in-memory Photo states in the request.
     */
    private void updateFeedForResend(SendRequest info) {
        DebugLog.debug(TAG,"updateFeedForResend");
        ContentValues values = new ContentValues();
        values.put("feed_id", info.getFeedId());
        if(bIdle){
            values.put("state", FeedStatus.SENDING.ordinal());
        } else {
            values.put("state", FeedStatus.WAITING.ordinal());
        }
        FeedDbHelper.update(XApplication.getContext(),info.getFeedId(), values, true);
    }

    
    /**
     * Database counterpart of Photo.setState; callers change both so memory and rows stay in step.
     */
    private void updatePhotoState(String photoId,PhotoState state){
        ContentValues values = new ContentValues();
        values.put("photo_id", photoId);
        values.put("state", state.ordinal());
        PhotoDbHelper.updateByPhotoId(XApplication.getContext(),photoId, values);
    }

    /**
     * When another request is in flight, the new one waits in the queue and is polled when that
     * feed finishes or fails.
     */
    private void createFeedOnServer(SendRequest info) {
        enqueueRequest(info);
        if(bIdle){
            pollRequest();
        }
    }
    
    /**
     * FIFO queue of requests waiting to upload; it is only touched under lock.
     */
    private Queue<SendRequest> mRequestQueue;
    
    /**
     * Takes the next request and starts its upload. An empty queue leaves mSendingInfo null and
     * bIdle unchanged, so callers set bIdle to true before calling this on completion.
     */
    private void pollRequest(){
        synchronized (lock) {            
            mSendingInfo = mRequestQueue.poll();
            if (mSendingInfo != null) {
                bIdle = false;
                ContentValues values = new ContentValues();
                values.put("feed_id", mSendingInfo.getFeedId());
                values.put("state", FeedStatus.SENDING.ordinal());
                FeedDbHelper.update(XApplication.getContext(),mSendingInfo.getFeedId(), values, true);
                // The log statement itself calls checkFeedCreated, so the server query and any
                // database write it makes run here and again in the if below.
                DebugLog.debug("wangmin", "pollRequest checkFeedCreated():"+checkFeedCreated());
                // A server feed already holding the first photo means an earlier attempt got that
                // far. The tid is stored, and the upload resumes at the first photo not marked
                // SEND_DONE instead of creating a second feed.
                if (checkFeedCreated()) {
                    DebugLog.debug("wangmin", "pollRequest checkFeedCreated():true");
                    insertPhotoToFeed(mSendingInfo);
                } else {
                    Photo photo = mSendingInfo.getPhotos().get(0);
                    String photoId = photo.getPhotoId();
                    photo.setUploadInfo(AnalyticsHelper.getUploadInfo(photo.getLocalPath()));
                    // The request code joins feed id and photo id with a comma and the callbacks
                    // split on it, so neither id may contain a comma. From here the upload
                    // continues only through mInsertPhotoListener.
                    NetworkService.getInstance().createFeed(mApp, mSendingInfo.getFeedId() + "," + photoId, mInsertPhotoListener, mSendingInfo);
                }
            }
        }
        
    }

    
    /**
     * A request with no photos is not queued at all, so it never reaches pollRequest and its
     * stored state stays as written.
     */
    private void enqueueRequest(SendRequest info) {
        synchronized (lock) {            
            if (info.getPhotoCount() != 0) {
                for (int i = 0; i < info.getPhotos().size(); i++) {
                    Photo photo = info.getPhotos().get(i);
                    // Photos already sent keep SEND_DONE. Only the photo at index 0 is set SENDING
                    // and the rest WAITING; when index 0 is already done, no photo is marked
                    // SENDING here. Each change is written to the database too.
                    if (photo.getState().equals(PhotoState.SEND_DONE))
                        continue;
                    if(i==0){
                        photo.setState(PhotoState.SENDING);
                        this.updatePhotoState(photo.getPhotoId(), PhotoState.SENDING);
                    } else {                        
                        photo.setState(PhotoState.WAITING);
                        this.updatePhotoState(photo.getPhotoId(), PhotoState.WAITING);
                    }
                }
                mRequestQueue.add(info);
            }
        }
    }
    
    /**
     * Waits for a server query by the first photo's id while pollRequest holds lock. It returns
     * true only when the reply code is 1 and carries a non-empty tid; the tid is then saved on the
     * request, and the first photo and the feed are updated in the database.
     */
    private boolean checkFeedCreated() {
        Photo photo = mSendingInfo.getPhotos().get(0);
        String photoId = photo.getPhotoId();
        FeedQueryResult parser = NetworkService.getInstance().queryFeedByPhoto(mSendingInfo.getToken(), photoId);
        if (parser.getCode() == 1) {
            String tid = parser.getData().getTid();
            if (!TextUtils.isEmpty(tid)) {
                mSendingInfo.setTid(tid);
                updatePhotoDbOnSuccess(mSendingInfo.getFeedId(), photoId, tid);
                return true;
            }
        }
        return false;
    }

    /**
     * The query result is attached to the caller's parser so the caller can read the outcome from
     * it; true means the parser's code is 1.
     */
    private boolean checkPhotoPosted(FeedResponse parser, String photoId) {
        FeedQueryResult result = NetworkService.getInstance().queryFeedByPhoto(mSendingInfo.getToken(), photoId);
        parser.setQueryResult(result);
        if (parser.getCode() == 1) {
            return true;
        }
        return false;
    }

    /**
     * The index to send is the number of photos already SEND_DONE, which is right only while the
     * done photos form a prefix of the list. With 3 photos, after one is done the index is 1 and
     * isLastPhoto is "no"; after two it is 2, equal to 3 - 1, so it is "yes".
     */
    private void insertPhotoToFeed(SendRequest info) {
        int sendingIndex = info.getSentCount();
        // List.get throws IndexOutOfBoundsException when every photo is already done; the null
        // check below only catches a null element.
        Photo photo = info.getPhotos().get(sendingIndex);
        if (photo == null) {
            throw new IllegalArgumentException("has wrong photos");
        }
        String isLastPhoto = "no";
        if (sendingIndex == info.getPhotoCount() - 1) {
            isLastPhoto = "yes";
        }
        photo.setState(PhotoState.SENDING);
        this.updatePhotoState(photo.getPhotoId(), PhotoState.SENDING);
        // Upload info is taken from the file just before sending, so it describes the compressed
        // copy when compression ran.
        photo.setUploadInfo(AnalyticsHelper.getUploadInfo(photo.getLocalPath()));
        NetworkService.getInstance().insertPhoto(mApp, info.getFeedId() + "," + photo.getPhotoId(), mInsertPhotoListener,isLastPhoto, photo,info);

    }

    /**
     * Runs on the worker thread. The first photo with a matching id is marked SEND_DONE in memory,
     * which moves getSentCount on by one. Equal counts then mean the whole feed is done; otherwise
     * the next photo is sent.
     */
    private void onInsertPhotoSuccess(String feedId, String photoId, FeedResponse parser) {
        for (Photo p : mSendingInfo.getPhotos()) {
            if (p.getPhotoId().equals(photoId)) {
                p.setState(PhotoState.SEND_DONE);
                break;
            }
        }
        if (mSendingInfo.getPhotoCount() == mSendingInfo.getSentCount()) {
            onFeedFinish(feedId, photoId, parser);
            // onFeedFinish has already turned an empty server feed id into a failure. Returning
            // here skips the success message, sharing, unlocking and the upload analytics event.
            if (TextUtils.isEmpty(parser.getFeedId())) {
                return;
            }
            mHandler.obtainMessage(MSG_SEND_SUCCESS).sendToTarget();
            // onFeedFinish renamed the feed row to the server feed id, so the row is looked up by
            // that id, and its stored share flags decide what shareByOpenApi does.
            shareByOpenApi(FeedDbHelper.query(XApplication.getContext(), parser.getFeedId()));
            unlockFiles(mSendingInfo);
            // The next queued request starts only after this request's files are unlocked.
            bIdle = true;
            pollRequest();
        } else {
            // A tid from the reply replaces the stored one. An empty tid keeps the old value in
            // memory and, through updatePhotoDbOnSuccess, in the row.
            String tid = parser.getTid();
            if (!TextUtils.isEmpty(tid)) {
                mSendingInfo.setTid(tid);
            }
            updatePhotoDbOnSuccess(feedId, photoId, tid);
            insertPhotoToFeed(mSendingInfo);
        }
        // Counted once for each photo that succeeds, except on the early return above.
        Analytics.onUploadSuccess();
    }

    /**
     * Marks one photo row SEND_DONE and keeps the feed row in SENDING, adding the tid only when it
     * is non-empty.
     */
    private void updatePhotoDbOnSuccess(final String feedId,final String photoId, String tid) {
        ContentValues values = new ContentValues();
        values.put("photo_id", photoId);
        values.put("state", PhotoState.SEND_DONE.ordinal());
        PhotoDbHelper.updateByPhotoId(XApplication.getContext(),photoId, values);
        ContentValues values1 = new ContentValues();
        values1.put("state", FeedStatus.SENDING.ordinal());
        values1.put("feed_id", feedId);
        if(!TextUtils.isEmpty(tid)){
            values1.put("tid", tid);
        }
        FeedDbHelper.update(XApplication.getContext(),feedId, values1, true);
        runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                synchronized (mListeners) {
                    for (WeakReference<SendProgressListener> weakListener : mListeners) {
                        SendProgressListener strongListener = weakListener.get();
                        if (strongListener != null) {
                        }
                    }
                }                
            }
        });
    }

    /**
     * Moves the local records over to the server's feed id. Photo rows of the local feed get the
     * server id and SEND_DONE; the feed row gets SEND_DONE, the server id, tie_url and the server
     * time.
     */
    private void onFeedFinish(String feedId, String photoId, FeedResponse parser) {
        if (TextUtils.isEmpty(parser.getFeedId())) {
            onFeedCreateFailed(feedId,null,false);
        } else {
            ContentValues values = new ContentValues();
            values.put("feed_id", parser.getFeedId());
            values.put("state", PhotoState.SEND_DONE.ordinal());
            PhotoDbHelper.updateByFeedId(XApplication.getContext(),feedId, values);
            ContentValues values1 = new ContentValues();
            values1.put("state", FeedStatus.SEND_DONE.ordinal());
            values1.put("feed_id", parser.getFeedId());
            values1.put("tie_url", parser.getTieUrl());
            values1.put("time", parser.getTime());
            // A row already stored under the server id is merged before the rename. Its category
            // is appended to the local remark when it is not NONE, the remark is non-empty and
            // does not already contain it, so "(NEWS)" becomes "(NEWS)(X)". That row is then
            // deleted so only one row carries the id.
            Feed feed = FeedDbHelper.query(XApplication.getContext(),parser.getFeedId());
            if(feed!=null){
                String remark = FeedDbHelper.getRemark(mApp,feedId);
                if(!feed.getCategory().equals(NCategory.NONE.name()) && !TextUtils.isEmpty(remark)){
                    if(!remark.contains(feed.getCategory())){
                        values1.put("remark", remark+"("+feed.getCategory()+")");
                    }
                }
                FeedDbHelper.delete(mApp, parser.getFeedId(), false);
            }
            // The update is matched by the old local id, and it is this update that writes the
            // server id into the row.
            FeedDbHelper.update(mApp, feedId, values1, true);            
        }        
    }

    /**
     * isPosted true means the server already got part of the feed, so the photo states are left
     * alone. Only the feed is marked failed. Error "10004" notifies listeners and does not poll
     * the next request; any other outcome for the feed in flight moves on to the queue.
     */
    private void onFeedCreateFailed(String feedId,String errorCode,boolean isPosted) {
        DebugLog.debug("wangmin", "onFeedCreateFailed feedId:"+feedId);
        if(!isPosted){
            ContentValues values = new ContentValues();
            values.put("state", PhotoState.SEND_FAILED.ordinal());
            PhotoDbHelper.updateByFeedId(XApplication.getContext(),feedId, values);
        }
        ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("state", FeedStatus.SEND_FAILED.ordinal());
        FeedDbHelper.update(XApplication.getContext(),feedId, values, true);
        // With no request in flight, the code goes on to reset bIdle and poll. Only a failure for
        // a feed other than the one in flight stops after the database update.
        if (mSendingInfo != null && !feedId.equals(mSendingInfo.getFeedId())) {
            return;
        }
        bIdle = true;
        if(!TextUtils.isEmpty(errorCode)){
            if(errorCode.equals("10004")){
                // After this branch bIdle is true but nothing is polled. Queued requests wait
                // until a later createFeedOnServer sees bIdle and polls.
                onTokenError(feedId);
            } else {
                pollRequest();
            }
        } else {
            pollRequest();
        }
    }

    /**
     * Posts to the worker Looper; runnables run one at a time in posting order, after the task
     * that posted them.
     */
    private void runOnWorkerThread(Runnable r) {
        mWorker.post(r);
    }

    private boolean isPhotoPosted(String requestCode) {
        // Request codes enter this list in onProgress, and no code in this class removes them.
        return mPostedPhoto.contains(requestCode);
    }

    @SuppressWarnings("deprecation")
    private void saveProfileInfo() {
        String uid = LoginHelper.getUserId(mApp);
        ContentValues values = new ContentValues();
        values.put("user_id", uid);
        values.put("name", LoginHelper.getName(mApp));
        values.put("nickname", LoginHelper.getNickname(mApp));
        values.put("sign", LoginHelper.getSign(mApp));
        values.put("sex", LoginHelper.getSex(mApp));
        values.put("avatar", LoginHelper.getAvatar(mApp));
        ProfileDbHelper.insert(mApp, values);
    }

    /**
     * One callback object serves both createFeed and insertPhoto and tells them apart only by
     * request code. onError and onComplete move their work to the worker thread; onProgress and
     * onStart run on whatever thread the network layer calls them on and touch shared fields
     * directly.
     */
    private RequestCallback mInsertPhotoListener = new InsertPhotoListener() {

        @Override
        public void onError(final ServiceError error, final String requestCode) {
            DebugLog.debug(TAG,
                    "mInsertPhotoListener onError requestCode:" + requestCode + " | stateCode:"
                            + error.getStateCode());
            // Request codes are "feedId,photoId". A code without a comma makes codes[1] throw
            // ArrayIndexOutOfBoundsException before anything is posted.
            String[] codes = requestCode.split(",");
            final String feedId = codes[0];
            final String photoId = codes[1];
            runOnWorkerThread(new Runnable() {

                @Override
                public void run() {
                    DebugLog.debug(TAG, "mInsertPhotoListener onError isPosted:"
                            + isPhotoPosted(requestCode));
                    FeedResponse parser = new FeedResponse();
                    // If the body had fully gone out before the error, the server is asked whether
                    // the photo arrived, and a reply with code 1 is handled as a normal success.
                    boolean isPosted = isPhotoPosted(requestCode);
                    if(isPosted && checkPhotoPosted(parser, photoId)){
                        DebugLog.debug(TAG, "mInsertPhotoListener onError parser:"+parser);
                        if (parser.getCode() == 1) {
                            onInsertPhotoSuccess(feedId, photoId, parser);
                        }
                    } else {
                        // This path passes isPosted true, so photo rows keep their states and only
                        // the feed row becomes SEND_FAILED. errorCode is null, so the next request
                        // is polled.
                        DebugLog.debug(TAG, "onFeedCreateFailed photoId:"+photoId);
                        sendFailedMsg(error.getStateCode(), error.getMessage(), mSendingInfo);
                        onFeedCreateFailed(feedId,null,true);
                        Analytics.onEvent("UpLoadPhoto", "POST_PHOTO_FAILED");
                    }
                    
                }
            });
        }

        @Override
        public void onComplete(final String result, final String requestCode) {

            DebugLog.debug(TAG, "mInsertPhotoListener onComplete requestCode:" + requestCode);
            String[] codes = requestCode.split(",");
            final String feedId = codes[0];
            final String photoId = codes[1];
            runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    // The reply is parsed on the worker thread, not on the network callback's
                    // thread.
                    FeedResponse parser = new FeedResponse();
                    parser.parse(result);
                    DebugLog.debug(TAG, "mInsertPhotoListener onComplete feed:" + parser);
                    // Reply code 1 and the error code "300002" both count as success and lead to
                    // the next photo or to the finish.
                    if(parser.getCode() == 1|| "300002".equals(parser.getErrorCode())){
                        onInsertPhotoSuccess(feedId, photoId, parser);
                    } else {
                    	// The failure report uses 200 as its code and the server's error code as
                    	// msg. The same error code then decides in onFeedCreateFailed whether
                    	// listeners hear "10004" or the next request is polled.
                    	String errorCode = parser.getErrorCode();
                    	sendFailedMsg(200, errorCode, mSendingInfo);
                        onFeedCreateFailed(feedId,errorCode,true);
                        DebugLog.debug(TAG, "errorCode:"+errorCode);
                        Analytics.onEvent("UpLoadPhoto", "POST_PHOTO_FAILED");
                    }
                }
            });
            
        }

        @Override
        public void onProgress(float progress, String requestCode) {
            DebugLog.debug(TAG, "mInsertPhotoListener onProgress progress:" + progress);
            // Full progress marks the body as sent: the time is kept for the failure report, and
            // the request code is recorded for onError.
            if (progress >= 1.0f) {
                mRequestTime = System.currentTimeMillis();
                mPostedPhoto.add(requestCode);
            }
            String[] codes = requestCode.split(",");
            final String feedId = codes[0];
            final String photoId = codes[1];
            // Reads mSendingInfo from the callback's thread; the counts come from the in-memory
            // photo states.
            int sentIndex = mSendingInfo.getSentCount();
            int totalCount = mSendingInfo.getPhotoCount();
            if (sentIndex < totalCount) {
                // Overall progress spreads this photo's share over what remains: d2 = d1 +
                // progress / (total - sent) * (1 - d1), which equals (sent + progress) / total.
                // With 4 photos, 1 done and progress 0.5, d1 is 0.25 and d2 is 0.25 + 0.5 / 3 *
                // 0.75 = 0.375.
                float d1 = (float) ((sentIndex + 0.0) / totalCount);
                final float d2 = d1+progress/(totalCount-sentIndex)*(1-d1);
                // The first value for a feed is only stored, never reported. After that a value is
                // reported and stored once it has grown by at least one percentage point: after
                // 0.375, a value of 0.38 is skipped and 0.39 is sent.
                if(mProgressMap.get(feedId)==null){
                    mProgressMap.put(feedId, d2);
                }
                if(d2*100-mProgressMap.get(feedId)*100>=1){
                    mProgressMap.put(feedId, d2);
                    // Listeners receive onProgress on the worker thread, not on mHandler's thread.
                    runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mListeners) {
                                for (WeakReference<SendProgressListener> weakListener : mListeners) {
                                    SendProgressListener strongListener = weakListener.get();
                                    if (strongListener != null) {
                                        strongListener.onProgress(d2, feedId, photoId);
                                    }
                                }
                            }                
                        }
                    });
                }
                
            }
            DebugLog.debug("FeedListAdapter", "onSendProgress");

        }

        @Override
        public void onStart(String requestCode) {
            DebugLog.debug(TAG, "mInsertPhotoListener onStart requestCode:" + requestCode);
            // Only the most recent start is kept; each new upload overwrites it.
            mStartTime = System.currentTimeMillis();
        }

    };

    /**
     * Stops at the first photo that fails. Photos before it already point at their compressed
     * copies in memory, but the database paths are rewritten only when all succeed.
     */
    private boolean compressPhotos(List<Photo> photos) {
        for (Photo photo : photos) {
            if (!compressPhoto(photo)) {
                return false;
            }
        }
        updatePhotoPath(photos);
        return true;
    }

    /**
     * Runs after compression, so the compressed copies are the files locked; unlockFiles must be
     * given the same paths.
     */
    private void lockFiles(SendRequest request) {
        for (Photo photo : request.getPhotos()) {
            FileLocker.INSTANCE.lock(photo.getLocalPath());
        }
        if (!TextUtils.isEmpty(request.getWeixinPhotoPath())) {
            FileLocker.INSTANCE.lock(request.getWeixinPhotoPath());
        }
    }

    /**
     * Mirrors lockFiles path for path, including the extra photo path when present.
     */
    private void unlockFiles(SendRequest request) {

        for (Photo photo : request.getPhotos()) {
            FileLocker.INSTANCE.unlock(photo.getLocalPath());
        }
        if (!TextUtils.isEmpty(request.getWeixinPhotoPath())) {
            FileLocker.INSTANCE.unlock(request.getWeixinPhotoPath());
        }
    }

    /**
     * Decodes a subsampled copy of the photo, saves it as a new JPEG and points the Photo at it.
     * Returns true only if BitmapSaver reports success and copying EXIF raises no IOException; the
     * decoded bitmap is recycled in every case.
     */
    private boolean compressPhoto(Photo photo) {
        Bitmap bitmap = null;
        boolean result = false;
        try {
            String imagePath = photo.getLocalPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            BitmapFactory.Options optstemp = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            optstemp.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, optstemp);
            int height = optstemp.outHeight;
            int width = optstemp.outWidth;

            float roundSampleSize;

            // height / width is integer division, so the ratio is truncated. 5000 by 1000 gives 5
            // and takes the tall branch, while 4500 by 1000 gives 4 and does not. Any photo wider
            // than tall gives 0, which is below 0.25 and takes the second branch.
            if (height / width > 4) {
                roundSampleSize = width / 750f;
                DebugLog.verbose("zpy", ">4 --->:" + roundSampleSize);
            } else if (height / width < 0.25) {
                roundSampleSize = height / 750f;
                DebugLog.verbose("zpy", "<0.25 --->:" + roundSampleSize);
            } else {
                // A photo 3000 wide and 4000 tall gives a ratio of 1 and a factor of 3000 / 900 ≈
                // 3.33.
                roundSampleSize = width / 900f;
                DebugLog.verbose("zpy", "normal --->:" + roundSampleSize);
            }
            // power is the bit length of the truncated factor: 3 is "11", so 2. A factor below 1
            // truncates to 0, whose string "0" gives 1.
            int power = Integer.toBinaryString((int) roundSampleSize).length();
            DebugLog.verbose("zpy", "power--->" + power);
            float threshold;
            // Factors below 2 are rounded up once they exceed 1.5; larger ones are allowed up to 3
            // * (power - 1). The factor 3.33 with power 2 has threshold 3, so it becomes 2^2 = 4,
            // while a width of 1200 gives 1.33, not above 1.5, and stays as is.
            if (roundSampleSize < 2) {
                threshold = 1.5f;
            } else {
                threshold = 3 * (power - 1);
            }
            
            DebugLog.verbose("zpy", "threshold--->" + threshold);
            if (roundSampleSize > threshold) {
                roundSampleSize = (float) (Math.pow(2.0, power));
            }
            Log.e("zpy", "roundSampleSize scale:" + roundSampleSize);
            // The cast truncates, so 1.33 becomes 1 and a factor below 1 becomes 0; inSampleSize
            // values of 1 or less decode at full size.
            options.inSampleSize = (int) roundSampleSize;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            DebugLog.info(TAG, "origin photo name=" + photo.getLocalPath());
            File dir = new File(Constant.compressPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The compressed file is named by the current millisecond inside
            // Constant.compressPath.
            imagePath = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
            DebugLog.info(TAG, "compress photo name=" + imagePath);
            // result comes from BitmapSaver.save. The EXIF copy and the path switch below still
            // run when it is false, unless the EXIF copy throws.
            result = BitmapSaver.save(imagePath, bitmap);
            writeExifInfo(photo.getLocalPath(), imagePath);
            // From here the Photo, and later the database, refer to the compressed copy; this
            // method does not change the original file.
            photo.setLocalPath(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.debug(TAG, "e:" + e);
            result = false;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return result;
    }

    /**
     * Copies a fixed set of EXIF tags from the original to the copy, each only when the original
     * has it; any other tag, such as location data, is not carried over. saveAttributes rewrites
     * the destination file, and an empty path on either side makes the method do nothing.
     */
    private static void writeExifInfo(String oriPicPath, String desPicPath) throws IOException {
        if (!TextUtils.isEmpty(oriPicPath) && !TextUtils.isEmpty(desPicPath)) {
            ExifInterface oriExifInterface = new ExifInterface(oriPicPath);
            ExifInterface desExifInterface = new ExifInterface(desPicPath);
            if (oriExifInterface.getAttribute(ExifInterface.TAG_MODEL) != null) {
                DebugLog.verbose("zpy", "writeExifInfo model-->"
                        + oriExifInterface.getAttribute(ExifInterface.TAG_MODEL));
                desExifInterface.setAttribute(ExifInterface.TAG_MODEL,
                        oriExifInterface.getAttribute(ExifInterface.TAG_MODEL));
            }
            if (oriExifInterface.getAttribute(ExifInterface.TAG_MAKE) != null) {
                DebugLog.verbose("zpy", "writeExifInfo make-->"
                        + oriExifInterface.getAttribute(ExifInterface.TAG_MAKE));
                desExifInterface.setAttribute(ExifInterface.TAG_MAKE,
                        oriExifInterface.getAttribute(ExifInterface.TAG_MAKE));
            }
            if (oriExifInterface.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                DebugLog.verbose("zpy",
                        "writeExifInfo datetime-->"
                                + oriExifInterface.getAttribute(ExifInterface.TAG_DATETIME));
                desExifInterface.setAttribute(ExifInterface.TAG_DATETIME,
                        oriExifInterface.getAttribute(ExifInterface.TAG_DATETIME));
            }

            if (oriExifInterface.getAttribute(ExifInterface.TAG_ISO) != null) {
                DebugLog.verbose("zpy", "writeExifInfo iso-->"
                        + oriExifInterface.getAttribute(ExifInterface.TAG_ISO));
                desExifInterface.setAttribute(ExifInterface.TAG_ISO,
                        oriExifInterface.getAttribute(ExifInterface.TAG_ISO));
            }
            if (oriExifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) {
                DebugLog.verbose("zpy", "writeExifInfo white blance-->"
                        + oriExifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
                desExifInterface.setAttribute(ExifInterface.TAG_WHITE_BALANCE,
                        oriExifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            }
            if (oriExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
                DebugLog.verbose("zpy", "writeExifInfo ORIENTATION-->"
                        + oriExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
                desExifInterface.setAttribute(ExifInterface.TAG_ORIENTATION,
                        oriExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
            }

            if (oriExifInterface.getAttribute(ExifInterface.TAG_FLASH) != null) {
                DebugLog.verbose("zpy", "writeExifInfo flash-->"
                        + oriExifInterface.getAttribute(ExifInterface.TAG_FLASH));
                desExifInterface.setAttribute(ExifInterface.TAG_FLASH,
                        oriExifInterface.getAttribute(ExifInterface.TAG_FLASH));
            }
            if (oriExifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
                DebugLog.verbose("zpy", "writeExifInfo focal length-->"
                        + oriExifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                desExifInterface.setAttribute(ExifInterface.TAG_FOCAL_LENGTH,
                        oriExifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            }
            if (oriExifInterface.getAttribute(ExifInterface.TAG_F_NUMBER) != null) {
                DebugLog.verbose("zpy", "writeExifInfo aperture-->"
                        + oriExifInterface.getAttribute(ExifInterface.TAG_F_NUMBER));
                desExifInterface.setAttribute(ExifInterface.TAG_F_NUMBER,
                        oriExifInterface.getAttribute(ExifInterface.TAG_F_NUMBER));
            }
            if (oriExifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
                DebugLog.verbose("zpy", "writeExifInfo exposure-->"
                        + oriExifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                desExifInterface.setAttribute(ExifInterface.TAG_EXPOSURE_TIME,
                        oriExifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            }
            desExifInterface.saveAttributes();
        }
    }

    /**
     * Holds one send. Most fields are final, but tid changes during the upload and the Photo
     * objects in the list change state as they are sent. The list is the same object given to the
     * Builder, not a copy.
     */
    public static final class SendRequest {
        private final String token;
        private final String userId;
        private final boolean shareToWeixin;
        private final boolean shareToWeibo;
        private final boolean shareToQzone;
        private final boolean shareToTimeline;
        private final String latitude;
        private final String longitude;
        private final String location;
        private final String title;
        private final String feedId;
        private final String content;
        private final String reserved;
        private List<Photo> photos = new ArrayList<Photo>();
        private String weixinPhotoPath;
        private final boolean compress;
        private String topicId;
        private final String label;
        private final String act;
        private String tid;
        private boolean store;
        private String contribute;
        private String tags;
        SendRequest(Builder builder) {
            token = builder.token;
            userId = builder.userId;
            title = builder.title;
            content = builder.content;
            shareToQzone = builder.shareToQzone;
            shareToWeibo = builder.shareToWeibo;
            shareToWeixin = builder.shareToWeixin;
            shareToTimeline = builder.shareToTimeline;
            weixinPhotoPath = builder.weixinPhoto;
            topicId = builder.topicId;
            reserved = builder.reserved;
            latitude = builder.latitude;
            longitude = builder.longitude;
            location = builder.location;
            feedId = builder.feedId;
            compress = builder.compress;
            if (builder.photos != null) {
                photos = builder.photos;
            }
            label = builder.label;
            act = builder.act;
            store = builder.store;
            tid = builder.tid;
            contribute = builder.contribute;
            tags = builder.tags;
        }

        public String getTags() {
            return tags;
        }

        public String getToken() {
            return token;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isShareToQzone() {
            return shareToQzone;
        }

        public boolean isShareToWeixin() {
            return shareToWeixin;
        }

        public boolean isShareToTimeline() {
            return shareToTimeline;
        }

        public boolean isShareToWeibo() {
            return shareToWeibo;
        }

        public boolean isCompress() {
            return compress;
        }

        public String getTopicId() {
            return topicId;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getLocation() {
            return location;
        }

        public String getTitle() {
            return title;
        }

        public String getFeedId() {
            return feedId;
        }

        public List<Photo> getPhotos() {
            return photos;
        }

        public String getContent() {
            return content;
        }

        public int getPhotoCount() {
            return photos.size();
        }

        /**
         * Counts photos in SEND_DONE by walking the list on each call. The result serves as the
         * index of the next photo to send, so done photos are expected to form a prefix.
         */
        public int getSentCount() {
            int result = 0;
            for (Photo photo : photos) {
                if (photo.getState().equals(PhotoState.SEND_DONE)) {
                    result++;
                }
            }
            return result;
        }
        
        public String getTid() {
            return tid;
        }
        
        public void setTid(String tid) {
            this.tid = tid;
        }
        
        public String getWeixinPhotoPath() {
            return weixinPhotoPath;
        }

        public String getLabel() {
            return label;
        }

        public String getAct() {
            return act;
        }

        public boolean isStore() {
            return store;
        }

        public String getContribute() {
            return contribute;
        }

        public final static class Builder {
            private String token;
            private String userId;
            private boolean shareToQzone;
            private boolean shareToWeibo;
            private boolean shareToWeixin;
            private boolean shareToTimeline;
            private String weixinPhoto;
            private String topicId;
            private String reserved;
            private String latitude;
            private String longitude;
            private String location;
            private String feedId;
            private String title;
            private String content;
            private boolean compress;
            private List<Photo> photos;
            private String label;
            private String act;
            private String tid;
            private boolean store = false;
            private String contribute;
            private String tags;
            public Builder setLabel(String label) {
                this.label = label;
                return this;
            }

            public Builder setAct(String act) {
                this.act = act;
                return this;
            }

            public Builder setToken(String token) {
                this.token = token;
                return this;
            }

            public Builder setUserId(String userId) {
                this.userId = userId;
                return this;
            }

            public Builder setShareToQzone(boolean shareToQzone) {
                this.shareToQzone = shareToQzone;
                return this;
            }

            public Builder setShareToWeibo(boolean shareToWeibo) {
                this.shareToWeibo = shareToWeibo;
                return this;
            }

            public Builder setShareToWeixin(boolean shareToWeixin) {
                this.shareToWeixin = shareToWeixin;
                return this;
            }

            public Builder setShareToTimeline(boolean shareToTimeline) {
                this.shareToTimeline = shareToTimeline;
                return this;
            }

            public Builder setTopicId(String topicId) {
                this.topicId = topicId;
                return this;
            }

            public Builder setLatitude(String latitude) {
                this.latitude = latitude;
                return this;
            }

            public Builder setLongitude(String longitude) {
                this.longitude = longitude;
                return this;
            }

            public Builder setLocation(String location) {
                this.location = location;
                return this;
            }

            public Builder setFeedId(String feedId) {
                this.feedId = feedId;
                return this;
            }

            public Builder setCompress(boolean compress) {
                this.compress = compress;
                return this;
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            /**
             * Order matters: setFeedId must come first, because each given Photo gets the feed id
             * stamped onto it here, which changes the caller's Photo objects. A null list is
             * ignored.
             */
            public Builder setPhotos(List<Photo> photos) {
                if (TextUtils.isEmpty(feedId)) {
                    throw new IllegalArgumentException("you must setFeedId before setPhotos");

                }
                if (photos != null) {
                    for(Photo photo: photos){
                        photo.setFeedId(feedId);
                    }
                    this.photos = photos;
                }
                
                return this;
            }

            public Builder setWeixinPhoto(String weixinPhoto) {
                DebugLog.debug(TAG, "setWeixinPhoto weixinPhoto:" + weixinPhoto);
                this.weixinPhoto = weixinPhoto;
                return this;
            }
            
            public Builder setTid(String tid) {
                this.tid = tid;
                return this;
            }

          public Builder setContribute(String contribute) {
                this.contribute = contribute;
                return this;
            }
            public Builder setTags(String tags) {
                this.tags = tags;
                return this;
            }
            
            public Builder disableStore() {
                store = false;
                return this;
            }

            /**
             * Each photo needs a non-empty photo id. The loop reads photos directly, so setPhotos
             * must have received a non-null list before build, or a NullPointerException is
             * thrown.
             */
            public SendRequest build() {
                for(Photo photo : photos){
                    if(TextUtils.isEmpty(photo.getPhotoId())){
                        throw new IllegalArgumentException("you must set photoId");
                    }
                }
                DebugLog.debug("zpy","build:"+shareToTimeline);
                return new SendRequest(this);
            }
        }

    }

    {
        // An instance initializer runs before the constructor body, so this Handler exists before
        // the worker thread starts. The no-argument Handler binds to the constructing thread's
        // Looper, and every case below runs there.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // This is the delayed second share that shareToWX posts when both targets are
                    // selected. It uses ShareTask type 1, the type used for isShareToTimeline.
                    case HANDLE_WEIXIN_SHARE:
                        Feed weixinFeed = (Feed) msg.obj;
                        ShareStrategy weixinShare = new ShareTask(mApp, 1);
                        weixinShare.share(AnalyticsHelper.toShareContent(weixinFeed));
                        break;
                  case MSG_SEND_SUCCESS:
                        AnalyticsHelper.updateSendState(AnalyticsHelper.SEND_STATE_SUCCESS);
                        break;
                   // msg.obj is the JSON string from sendFailedMsg(int, String, SendRequest). It
                   // may be shown as a toast and is then uploaded as a log through the
                   // one-argument overload.
                   case MSG_SEND_FAIL:
                       AnalyticsHelper.updateSendState(AnalyticsHelper.SEND_STATE_FAILED);
                       showError((String) msg.obj);
                       sendFailedMsg((String) msg.obj);
                       break;
                   case MSG_SENDING:
                       AnalyticsHelper.updateSendState(AnalyticsHelper.SEND_STATE_SENDING);
                       break;
                    default:
                        break;
                }
            }
        };
    }
    /**
     * Builds the failure report and hands it to mHandler. sendingIndex is the 1-based position of
     * the photo that failed: with 3 photos and 1 done it is 2. With a null request only the code
     * is included, and a JSONException stops adding fields but the message is still sent with what
     * was added.
     */
    private void sendFailedMsg(int code,String type,SendRequest mSendingInfo2) {
        DebugLog.debug(TAG,"onSendFailed info:"+mSendingInfo2);
        Message failedMsg = mHandler.obtainMessage(MSG_SEND_FAIL);
        JSONObject json = new JSONObject();
        try {
            json.accumulate("code", code);
            if(mSendingInfo2!=null){
                json.accumulate("userid",mSendingInfo2.getUserId());
                json.accumulate("title",mSendingInfo2.getTitle());
                json.accumulate("totalCount",mSendingInfo2.getPhotoCount());
                json.accumulate("sendingIndex",mSendingInfo2.getSentCount()+1);
                json.accumulate("starttime",mStartTime);
                json.accumulate("requesttime",mRequestTime);
                json.accumulate("endtime",System.currentTimeMillis());
                json.accumulate("domain", ApiConfig.getHostUrl());
                json.accumulate("msg",type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        failedMsg.obj = json.toString();
        failedMsg.sendToTarget();
    }


    /**
     * Sends the failure report as a log entry with fixed package and language fields, the device
     * model, the OS release and the app version with "_log" appended. It runs on mHandler's
     * thread.
     */
    private void sendFailedMsg(String type) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("package_name", "cn.dradaria.neoshare");
        params.put("model", Build.MODEL);
        params.put("language", "zh");
        params.put("sys_version", Build.VERSION.RELEASE);
        params.put("app_version", ApiConfig.versionName+"_log");
        params.put("log_msg", type);
        NetworkService.getInstance().sendLog("",params);
    }

    /**
     * Share chain for a finished feed. When the row has the isShareToQzone flag and an Activity is
     * in front, that share runs first, and each of its outcomes (cancel, error, complete)
     * continues to shareToWX; otherwise shareToWX runs at once. A null row shares nothing.
     */
    private void shareByOpenApi(final Feed feed){
        DebugLog.debug("wangmin", "shareByOpenApi feed:"+feed);
        if(feed==null){
            return;
        }
        if (feed.isShareToQzone()) {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            DebugLog.debug(TAG, "shareByOpenApi activity:"+activity);
            if (activity != null) {
                QzoneShare qzoneShare = new QzoneShare(activity);
                qzoneShare.share(AnalyticsHelper.toShareContent(feed), new ShareListener() {
                    
                    @Override
                    public void onCancel() {
                        shareToWX(feed);
                    }
                    
                    @Override
                    public void onError() {
                        shareToWX(feed);
                    }
                    
                    @Override
                    public void onComplete() {
                        shareToWX(feed);
                    }
                });
            } else {
               shareToWX(feed);
            }
        } else {
           shareToWX(feed);
        }
    }
    
    /**
     * ShareTask type 0 serves isShareToWeixin and type 1 serves isShareToTimeline. With both
     * flags, type 0 is shared now and the type 1 share follows 1000 ms later through
     * HANDLE_WEIXIN_SHARE; with neither flag nothing happens.
     */
    private void shareToWX(Feed feed){
        if (feed.isShareToWeixin() || feed.isShareToTimeline()) {
            ShareStrategy share = null;
            if (feed.isShareToWeixin() && feed.isShareToTimeline()) {
                share = new ShareTask(mApp, 0);
                Message weixinMessage = mHandler.obtainMessage(HANDLE_WEIXIN_SHARE, feed);
                mHandler.sendMessageDelayed(weixinMessage, 1000);
            } else if (feed.isShareToWeixin()) {
                share = new ShareTask(mApp, 0);
            } else if (feed.isShareToTimeline()) {
                share = new ShareTask(mApp, 1);
            }
            if (share != null) {
                share.share(AnalyticsHelper.toShareContent(feed));
            }
        }
    }

	/**
	 * Parses the failure report and shows a toast only when its msg field is "200004". Other
	 * messages show nothing, and text that is not JSON is only printed.
	 */
	private void showError(String str) {
		
		try {
			JSONObject j = new JSONObject(str);
			if (j.has("msg")) {
				String msg = j.getString("msg");
				if ("200004".equals(msg)) {

					ToastUtils.show(R.string.id_ban_sendfeed, Toast.LENGTH_SHORT);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}


}
