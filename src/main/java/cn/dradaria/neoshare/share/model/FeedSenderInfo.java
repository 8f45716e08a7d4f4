/*
 * Holds everything needed to publish one feed (text, location, labels, circle, photo or video
 * files) and drives the upload of its files, reporting progress and results to FeedSenderManager
 * and to the current FeedSenderState listener. Instances come from the Builder or from a Parcel;
 * startUploadFiles turns each photo into a FileUploadRequest, keyed by the photo URL in
 * uploadTasks and pushed onto uploadQueue, which the dispatcher from startFileUploader is given.
 * The private uploadListener writes progress and final state back into the photo of each request,
 * then aggregates them through getAllPhotoUploadResult. resetUpload, cancelFileUploadLocal and
 * processCancelEvent tear this state down again.
 */
package cn.dradaria.neoshare.share.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.encode.VideoEncoder;
import cn.dradaria.neoshare.encode.VideoEncoderStruct;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.service.db.UnsendFeedDao;
import cn.dradaria.neoshare.service.fileupload.FileUploadDispatcher;
import cn.dradaria.neoshare.service.fileupload.FileUploadRequest;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.FileUploadResult;
import cn.dradaria.neoshare.share.feedsender.FeedSenderAuth;
import cn.dradaria.neoshare.share.feedsender.FeedUploadHelper;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The upload methods and the listener callbacks share uploadTasks and the photo states, so most
 * methods that touch them are synchronized on this instance.
 */
public class FeedSenderInfo implements Parcelable {
    private boolean modifyFeed = false;
    private String title;
    /** "1" for a contribution to the experts' review. */
    private String contribute;
    private boolean compress;
    private boolean panorama;
    private String feedId;
    private String tagAndGroupId;
    private String feedTagJson;
    private String draftAtUserJoint;
    private FileRecord uploadCallback;
    private boolean resend;
    private Location location;
    private String videoTime;
    private String videoUrl;
    private int feedType;
    private boolean preUpload;
    private boolean encode;
    private boolean trim;
    private int startTime;
    private int endTime;

    private List<NeoLabel> labels;
    private CircleTopic circleTopic;
    private List<Photo> photos = new ArrayList<>();
    private int shareTo;
    private boolean post;

    private String serverId;
    private boolean videoReady;
    private boolean videoEdited;
    private long coverFrame;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public boolean isVideoReady() {
        return videoReady;
    }

    public void setVideoReady(boolean videoReady) {
        this.videoReady = videoReady;
    }

    public boolean isVideoEdited() {
        return videoEdited;
    }

    public void setVideoEdited(boolean videoEdited) {
        this.videoEdited = videoEdited;
    }

    public long getCoverFrame() {
        return coverFrame;
    }

    public void setCoverFrame(long coverFrame) {
        this.coverFrame = coverFrame;
    }

    public boolean isModifyFeed() {
        return modifyFeed;
    }

    public void setModifyFeed(boolean modifyFeed) {
        this.modifyFeed = modifyFeed;
    }

    public boolean isPanorama() {
        return panorama;
    }

    public void setPanorama(boolean panorama) {
        this.panorama = panorama;
    }

    private int shareMode;

    public void setShareMode(int shareMode) {
        this.shareMode = shareMode;
    }

    public int getShareMode() {
        return shareMode;
    }

    public void setResend(boolean resend) {
        this.resend = resend;
    }

    public boolean isResend() {
        return resend;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public RequestException getLastError() {
        return lastError;
    }

    public void setLastError(RequestException lastError) {
        this.lastError = lastError;
    }

    /**
     * Passed through the Builder, the Parcel and updateFrom without being read anywhere else in
     * this class.
     */
    private int grantAll;
    private int grantCurrent;

    /**
     * Starts at -1 and changes only through recordErrorCode, which also rewrites feedType.
     */
    private int errorCode = -1;
    private RequestException lastError;
    public List<NeoLabel> getLabels() {
        return labels;
    }

    public int getShareTo() {
        return shareTo;
    }

    public boolean isCompress() {
        return compress;
    }

    public Location getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public String getFeedId() {
        return feedId;
    }

    public int getFeedType() {
        return feedType;
    }

    public boolean isEncode() {
        return encode;
    }

    public boolean isTrim() {
        return trim;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public CircleTopic getCircleTopic() {
        return circleTopic;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public int getPhotoCount() {
        return photos.size();
    }

    public String getTagAndGroupId() {
        return tagAndGroupId;
    }

    /**
     * Starts as WAITING; getAllPhotoUploadResult moves it to UPLOAD_FIALED and processCancelEvent
     * to CANCEL.
     */
    private UnsendFeed.State state = UnsendFeed.State.WAITING;
    /**
     * Keyed by the photo's local URL, not its photo id, so one entry exists per file and a file
     * with a task already is not queued twice.
     */
    private ConcurrentHashMap<String, FileUploadRequest> uploadTasks = new ConcurrentHashMap<>();
    private FileUploadDispatcher uploadThread;
    /**
     * Shared with the FileUploadDispatcher created in startFileUploader; startUploadFile adds to
     * it and resetUpload empties it.
     */
    private BlockingQueue<FileUploadRequest> uploadQueue = new LinkedBlockingQueue<FileUploadRequest>();
    private FeedSenderState shareListener;

    public void setState(UnsendFeed.State state) {
        this.state = state;
    }

    public UnsendFeed.State getState() {
        return state;
    }

    public FeedSenderState getShareListener() {
        return shareListener;
    }

    public void setShareListener(FeedSenderState shareListener) {
        this.shareListener = shareListener;
    }

    public void setUploadCallback(FileRecord uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    public FileRecord getUploadCallback() {
        return uploadCallback;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public boolean isPreUpload() {
        return preUpload;
    }

    public void setPreUpload(boolean preUpload) {
        this.preUpload = preUpload;
    }

    public void setPost(boolean post) {
        this.post = post;
    }

    public boolean isPost() {
        return this.post;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContribute() {
        return contribute;
    }

    public void setContribute(String contribute) {
        this.contribute = contribute;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setVideoTime(String videoTime) {
        this.videoTime = videoTime;
    }

    /**
     * Stores the value as errorCode and also as feedType, with 13 turned into 1; for example
     * recordErrorCode(13) leaves errorCode 13 and feedType 1, while recordErrorCode(2) sets both
     * to 2.
     */
    public void recordErrorCode(int type) {
        errorCode = type;
        // type 13 is kept as feed type 1
        if (type == 13) {
            type = 1;
        }
        feedType = type;
    }

    public void setEncode(boolean encode) {
        this.encode = encode;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setCircleTopic(CircleTopic circleTopic) {
        this.circleTopic = circleTopic;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setTagAndGroupId(String tagAndGroupId) {
        this.tagAndGroupId = tagAndGroupId;
    }

    public void setLabels(List<NeoLabel> labels) {
        this.labels = labels;
    }

    public CircleTopic getCircle() {
        return circleTopic;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    /**
     * A null list is ignored; otherwise the photos are appended to the current list, which must
     * therefore be mutable.
     */
    public void addPhotos(List<Photo> photos) {
        if (photos != null) {
            this.photos.addAll(photos);
        }
    }

    public void setShareTo(int shareTo) {
        this.shareTo = shareTo;
    }

    /**
     * Set by the upload error callback to the photo whose request failed.
     */
    private Photo pendingPhoto;

    public void setPendingPhoto(Photo photo) {
        this.pendingPhoto = photo;
    }

    public String getFeedTagJson() {
        return feedTagJson;
    }

    public void setFeedTagJson(String feedTagJson) {
        this.feedTagJson = feedTagJson;
    }

    public String getDraftAtUserJoint() {
        return draftAtUserJoint;
    }

    public void setDraftAtUserJoint(String draftAtUserJoint) {
        this.draftAtUserJoint = draftAtUserJoint;
    }

    public void setGrantCurrent(int grantCurrent) {
        this.grantCurrent = grantCurrent;
    }

    public int getGrantCurrent() {
        return grantCurrent;
    }

    public void setGrantAll(int grantAll) {
        this.grantAll = grantAll;
    }

    public int getGrantAll() {
        return grantAll;
    }

    /**
     * Copies the editable fields from another instance; feedId, state, videoUrl, modifyFeed, the
     * listener and the upload bookkeeping are left as they are. The photo list is taken by
     * reference, not copied, and the feed type goes through recordErrorCode, so errorCode is also
     * overwritten. Passing this instance is a no-op.
     */
    public void updateFrom(FeedSenderInfo o) {
        if (o != this) {
            setTitle(o.getTitle());
            setShareTo(o.getShareTo());
            setLabels(o.getLabels());
            setTagAndGroupId(o.getTagAndGroupId());
            setCompress(o.isCompress());
            setLocation(o.getLocation());
            LogUtil2.logInfo("update photos=" + o.getPhotos().size());
            setPhotos(o.getPhotos());
            setVideoTime(o.getVideoTime());

            recordErrorCode(o.getFeedType());
            setEncode(o.isEncode());
            setTrim(o.isTrim());
            setStartTime(o.getStartTime());
            setEndTime(o.getEndTime());
            setCircleTopic(o.getCircle());
            setPreUpload(o.isPreUpload());
            setPost(o.isPost());
            setGrantCurrent(o.getGrantCurrent());
            setGrantAll(o.getGrantAll());
        }
    }

    /**
     * Creates and starts the dispatcher only once. stopFileUploader does not clear the field, so
     * calling this again after a stop does not start a new dispatcher.
     */
    public void startFileUploader() {
        if (uploadThread == null) {
            uploadThread = new FileUploadDispatcher(uploadQueue);
            uploadThread.start();
        }
    }

    public void stopFileUploader() {
        if (uploadThread != null) {
            uploadThread.requestStop();
        }
    }

    /**
     * Sums file sizes and sent bytes over the photos that have a request: a finished photo counts
     * its full file length, any other its sent size. It also copies each request's photo state
     * back onto the listed photo. The 0.5 added to the total keeps the division defined with no
     * requests, so the result is 0. Example: files of 1000 and 3000 bytes, the first done and 1000
     * bytes of the second sent, gives 2000 / 4000.5 ≈ 0.49996.
     */
    private synchronized float calculateProgress() {
        long sendSize = 0;
        long totalSize = 0;
        // Iterates over a copy so that a concurrent setPhotos or addPhotos does not disturb the
        // loop.
        List<Photo> tmpPhotos = new ArrayList<>();
        tmpPhotos.addAll(photos);
        for (Photo photo : tmpPhotos) {
            if (photo.getUrl() != null) {
                FileUploadRequest fileRequest = uploadTasks.get(photo.getUrl());
                if (fileRequest != null) {
                    totalSize += fileRequest.getFile().length();
                    photo.setState(fileRequest.getPhoto().getState());
                    if (fileRequest.getPhoto().getState() == Photo.State.SEND_DONE) {
                        sendSize += fileRequest.getFile().length();
                    } else {
                        sendSize += fileRequest.getPhoto().getSendedSize();
                    }
                }
            }
        }
        return (float) sendSize / (float) (totalSize + 0.5);
    }

    /**
     * uploadTasks is keyed by photo URL, so the argument is matched against those keys; null is
     * returned when no request exists for it.
     */
    public synchronized Photo getPhotoById(String photoId) {
        Photo returnPhoto = null;
        FileUploadRequest fileRequest = uploadTasks.get(photoId);
        if (fileRequest != null) {
            returnPhoto = fileRequest.getPhoto();
        }
        return returnPhoto;
    }

    /**
     * Only feed type 1 gets a temporary local copy of the photo before upload.
     */
    private void saveLocalPhoto(int feedtype, Photo photo) {
        if (feedtype == 1) {
            FeedUploadHelper.createTmpFile(photo);
        }
    }

    /**
     * Walks every request, collects "<photoId>.jpg" for each one that was cancelled, had sent some
     * bytes and can resume, and removes every entry from uploadTasks whether collected or not.
     * Removing through the key-set iterator is supported by ConcurrentHashMap. For ids a and b the
     * result is "a.jpg,b.jpg"; with none it is the empty string.
     */
    public String cancelAndCollectUuids() {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator it = uploadTasks.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            FileUploadRequest request = uploadTasks.get(key);
            if (request.isCancelled()
                    && (request.getPhoto().getSendedSize() > 0)
                    && request.isResumable()) {
                String uuid = request.getPhoto().getPhotoId();
                stringBuilder.append(uuid).append(".jpg").append(",");
            }
            it.remove();
        }

        // Drops the trailing comma left by the last append.
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        LogUtil2.logFeedError("FeedSenderInfo getAllCancelPhotoUuids:" + stringBuilder
                .toString());
        return stringBuilder.toString();
    }

    /**
     * Cancels only resumable requests whose photo is still SENDING; finished, failed and waiting
     * ones are left alone.
     */
    public void cancelWaitingRequests() {

        for (Photo photo : photos) {
            FileUploadRequest request = uploadTasks.get(photo.getUrl());
            if (request != null && request.isResumable() && request.getPhoto().getState() ==
                    Photo.State.SENDING) {
                LogUtil2.logFeedError("FeedSenderInfo cancelWaitingRequest:" + request.getPhoto()
                        .getPhotoId());
                request.cancel();
            }
        }
    }

    /**
     * Reports SENDING until every photo has a request. Otherwise the photos are checked in list
     * order and the first one not yet done decides: FAILED if it failed, SENDING if it is sending,
     * waiting or idle; ALL_SUCCESS only when all are done. A failure also marks the feed
     * UPLOAD_FIALED and cancels the resumable requests still sending, and full success pushes
     * progress 1.0 to the manager.
     */
    public synchronized FileUploadResult getAllPhotoUploadResult() {

        LogUtil2.logFeedError(
                "FeedSenderInfo getAllPhotoUploadResult mOriginQueue.size()=" + uploadTasks.size
                        ());
        FileUploadResult result = FileUploadResult.SENDING;
        if (uploadTasks.size() != photos.size()) {
            return result;
        }
        result = FileUploadResult.All_SUCCESS;

        for (Photo photo : photos) {
            LogUtil2.logFeedError(
                    "FeedSenderInfo getAllPhotoUploadResult,photo :" + photo.getPhotoId() + ";" +
                            "state=" +
                            photo
                                    .getState() + ";localPath=" + photo.getUrl());
            // Reads the state from the request's photo, which the upload callbacks update, rather
            // than from the listed photo.
            Photo photo1 = uploadTasks.get(photo.getUrl()).getPhoto();
            LogUtil2.logFeedError(
                    "FeedSenderInfo getAllPhotoUploadResult,photo state=" + photo.getState() + "" +
                            ";ip="
                            + NetworkUtils.getLocalIpAddress());
            if (photo1.getState() == Photo.State.SEND_FAILED) {
                setState(UnsendFeed.State.UPLOAD_FIALED);
                result = FileUploadResult.FAILED;
                cancelWaitingRequests();
                break;
            } else if (photo1.getState() == Photo.State.SENDING || photo1.getState() == Photo
                    .State.WAITING) {
                result = FileUploadResult.SENDING;
                break;
            } else if (photo1.getState() == Photo.State.IDLE) {
                result = FileUploadResult.SENDING;
                break;
            }
        }
        LogUtil2.logFeedError("FeedSenderInfo getAllPhotoUploadResult:" + result);
        if (result == FileUploadResult.All_SUCCESS) {
            FeedSenderManager.getInstance().notifyProgress(getFeedId(), "", 1.0f);
        }
        return result;
    }

    /**
     * Persists the feed's current state through UnsendFeedDao first, so the stored record is up to
     * date before the manager is told of the failure.
     */
    public void onFeedCreateFailed() {
        LogUtil2.logFeedError("FeedSenderInfo onFeedCreateFailed feedId:" + feedId + ";resend=" +
                "" + resend);
        LogUtil2.logFeedError("FeedSenderInfo onFeedCreateFailed currentNetworkState:" +
                NetworkUtils.getNetworkType());
        UnsendFeedDao.updateFeedAfterUpload(this);
        //resend 不需要通知进度条
        if (!resend) {
            FeedSenderManager.getInstance().onSendFail(this);
        }
    }

    /**
     * Reads the stored share target by feed id before converting to a Feed, then reports success
     * to the manager and finally shares the title through the open API with that target.
     */
    public void onFeedSuccess(ShareInfo shareInfo, boolean isWork, boolean isLast) {
        LogUtil2.logFeedError("FeedSenderInfo onFeedSuccess " + shareInfo.getTitle());
        int shareTo = UnsendFeedDao.getShareTo(getFeedId());
        Feed feed = UnsendFeedDao.convertToFeed(isWork, shareInfo, this, isLast);
        FeedSenderManager.getInstance().onSendSuccess(this, feed);
        FeedUploadHelper.shareByOpenApi(shareInfo.getTitle(), shareTo);
    }

    /**
     * Removes each request from uploadTasks and then cancels it; the listener callbacks ignore
     * cancelled requests, so their photos keep whatever state they had.
     */
    public synchronized void cancelFileUploadLocal() {
        LogUtil2.logFeedError("FeedSenderInfo cancelFileUploadLocal");
        Iterator it = uploadTasks.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            FileUploadRequest request = uploadTasks.get(key);
            it.remove();
            request.cancel();
        }
    }

    /**
     * gives the second item the photo id of the first
     */
    private synchronized void startUploadVideo() {
        String id = photos.get(0).getPhotoId();
        LogUtil2.logFeedError("FeedSenderInfo startUploadVideo type=video photoId:" + id);
        Photo photo = photos.get(1);
        photo.setPhotoId(id);
    }

    /**
     *
     * upload photo file
     */
    private synchronized void startUploadFile() {
        // upload file
        List<FileUploadRequest> queueToAdd = new LinkedList<>();
        List<Photo> tmpPhotos = new ArrayList<>();
        if (photos != null) {
            tmpPhotos.addAll(photos);
        }
        for (Photo photo : tmpPhotos) {
            if ((photo.getUrl() != null) && (!uploadTasks.containsKey(photo.getUrl()))) {
                prepareUploadPhoto(photo);
                LogUtil2.logFeedError("FeedSenderInfo startUploadFile photo :" + photo.toString());
                FileUploadRequest request = FeedUploadHelper.createFileUploadRequest(photo, Integer
                        .valueOf
                        (feedType), uploadCallback, uploadListener);
                request.setPaused(resend);
                uploadTasks.put(photo.getUrl(), request);
                queueToAdd.add(request);
            }
        }
        if (queueToAdd.size() > 0) {
            uploadQueue.addAll(queueToAdd);
        }

        LogUtil2.logFeedError("FeedSenderInfo startUploadFile method end");
    }

    /**
     * When compression is on and compressPhoto fails, the compressed path falls back to the
     * original URL so the photo still has a file to send.
     */
    private synchronized void prepareUploadPhoto(Photo photo) {
        if (compress) {
            photo.setCompress(true);
            if (!FeedUploadHelper.compressPhoto(photo)) {
                LogUtil2.logFeedError("FeedSenderInfo startUploadFile compress photo failed!");
                photo.setCompressLocalPath(photo.getUrl());
            }
        } else {
            photo.setCompress(false);
        }
        saveLocalPhoto(feedType, photo);
    }

    /**
     * The video step has to run first so the second item carries the shared photo id before its
     * request is built.
     */
    public synchronized void startUploadFiles() {
        LogUtil2.logFeedError("FeedSenderInfo startUploadFile");
        if ((2 == feedType) && (photos.size() == 2)) {
            startUploadVideo();
        }
        startUploadFile();
    }

    /**
     * Requires a listener; the Parcel constructor does not set one.
     */
    public void notifyShareListener() {
        getShareListener().onStart(this);
    }

    public void startWithListener(FeedSenderState shareListener) {
        setShareListener(shareListener);
        notifyShareListener();
    }

    /**
     * Stops the dispatcher's current task, cancels and clears everything still queued, cancels and
     * drops the tracked requests, then returns each photo to IDLE with no sent bytes and resets
     * the manager's progress. Since uploadTasks is empty afterwards, a later startUploadFiles
     * creates fresh requests for every photo.
     */
    public synchronized void resetUpload() {
        if (uploadThread != null) {
            uploadThread.cancelCurrentTask();
        }
        for (FileUploadRequest request : uploadQueue) {
            request.cancel();
        }
        uploadQueue.clear();
        cancelFileUploadLocal();
        for (Photo photo : photos) {
            photo.setState(Photo.State.IDLE);
            photo.setSendedSize(0L);
        }
        FeedSenderManager.getInstance().resetProgress(feedId);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value. The listener, upload bookkeeping, resend, preUpload,
     * contribute, serverId and the video flags are not carried, so they start at their defaults
     * here.
     */
    protected FeedSenderInfo(Parcel in) {// implement parcel
        modifyFeed = in.readByte() != 0;
        title = in.readString();
        feedId = in.readString();
        compress = in.readByte() != 0;
        photos = in.createTypedArrayList(Photo.CREATOR);
        feedType = in.readInt();

        videoTime = in.readString();
        videoUrl = in.readString();
        encode = in.readByte() != 0;// convert byte to boolean
        startTime = in.readInt();
        endTime = in.readInt();
        trim = in.readByte() != 0;
        circleTopic = in.readParcelable(CircleTopic.class.getClassLoader());
        labels = new ArrayList<>();
        in.readList(labels, NeoLabel.class.getClassLoader());
        tagAndGroupId = in.readString();
        panorama = in.readByte() != 0;
        shareTo = in.readInt();
        // The state travels as its enum ordinal and is turned back into a state here.
        state = UnsendFeed.toState(in.readInt(), -1);
        post = in.readInt() == 1;

        location = (Location) in.readSerializable();
        feedTagJson = in.readString();
        draftAtUserJoint = in.readString();
        shareMode = in.readInt();
        grantCurrent = in.readInt();
        grantAll = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (modifyFeed ? 1 : 0));
        dest.writeString(title);
        dest.writeString(feedId);
        dest.writeByte((byte) (compress ? 1 : 0));
        dest.writeTypedList(photos);
        dest.writeInt(feedType);

        dest.writeString(videoTime);
        dest.writeString(videoUrl);
        dest.writeByte((byte) (encode ? 1 : 0));
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeByte((byte) (trim ? 1 : 0));
        dest.writeParcelable(circleTopic, 0);
        dest.writeList(labels);
        dest.writeString(tagAndGroupId);
        dest.writeByte((byte) (panorama ? 1 : 0));
        dest.writeInt(shareTo);
        dest.writeInt(state.ordinal());
        dest.writeInt(post ? 1 : 0);
        dest.writeSerializable(location);
        dest.writeString(feedTagJson);
        dest.writeString(draftAtUserJoint);
        dest.writeInt(shareMode);
        dest.writeInt(grantCurrent);
        dest.writeInt(grantAll);
    }

    /**
     * A null photo list or state from the builder leaves the field defaults (an empty list and
     * WAITING) in place.
     */
    private FeedSenderInfo(Builder builder) {
        modifyFeed = builder.modifyFeed;
        title = builder.title;
        shareTo = builder.shareTo;
        location = builder.location;
        compress = builder.compress;
        feedId = builder.feedId;
        if (builder.photos != null) {
            photos = builder.photos;
        }
        labels = builder.labels;
        tagAndGroupId = builder.tagAndGroupId;
        if (builder.state != null) {
            state = builder.state;
        }
        shareListener = builder.shareListener;
        panorama = builder.panorama;
        feedType = builder.feedType;
        videoTime = builder.videoTime;
        encode = builder.encode;
        videoUrl = builder.videoUrl;
        trim = builder.trim;
        startTime = builder.startTime;
        endTime = builder.endTime;
        circleTopic = builder.circleTopic;
        feedTagJson = builder.feedTagJson;
        shareTo = builder.shareTo;
        draftAtUserJoint = builder.draftAtUserJoint;
        shareMode = builder.shareMode;
        grantCurrent = builder.grantCurrent;
        grantAll = builder.grantAll;
    }

    public static class Builder {
        private boolean modifyFeed;
        private String title;
        private boolean compress;
        private boolean panorama;
        private String feedId;
        private String tagAndGroupId;
        private String feedTagJson;
        private String draftAtUserJoint;
        private Location location;
        private String videoTime;
        private String videoUrl;
        private int feedType;
        private boolean encode;
        private boolean trim;
        private int startTime;
        private int endTime;
        private int shareTo;
        private CircleTopic circleTopic;

        private List<NeoLabel> labels;
        private List<Photo> photos;
        private UnsendFeed.State state;
        /**
         * Unless changed, a built instance starts with INIT_STATE as its listener.
         */
        private FeedSenderState shareListener = FeedSenderState.INIT_STATE;
        private int shareMode;
        private int grantAll;
        private int grantCurrent;

        public Builder() {

        }

        public FeedSenderInfo build() {
            return new FeedSenderInfo(this);
        }

        public Builder withFeedTagJson(String feedTagJson) {
            this.feedTagJson = feedTagJson;
            return this;
        }

        public Builder withDraftAtUserJoint(String draftAtUserJoint) {
            this.draftAtUserJoint = draftAtUserJoint;
            return this;
        }

        public Builder withPanorama(boolean pano) {
            this.panorama = pano;
            return this;
        }

        public Builder withFeedType(int type) {
            this.feedType = type;
            return this;
        }

        public Builder withEncode(boolean encode) {
            this.encode = encode;
            return this;
        }

        public Builder withTrim(boolean trim) {
            this.trim = trim;
            return this;
        }

        public Builder withStartTime(int start) {
            this.startTime = start;
            return this;
        }

        public Builder withVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
            return this;
        }

        public Builder withVideoTime(String videoTime) {
            this.videoTime = videoTime;
            return this;
        }

        public Builder withCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public Builder withCircleTopic(CircleTopic circle) {
            this.circleTopic = circle;
            return this;
        }

        public Builder withShareTo(int shareTo) {
            this.shareTo = shareTo;
            return this;
        }

        public Builder withEndTime(int end) {
            this.endTime = end;
            return this;
        }

        public Builder withLocation(Location location) {
            this.location = location;
            return this;
        }

        /**
         * A null id is stored as the empty string, which withPhotos then rejects.
         */
        public Builder withFeedId(String id) {
            if (id != null) {
                this.feedId = id;
            } else {
                this.feedId = "";
            }
            return this;
        }

        public Builder withShareMode(int shareMode) {
            this.shareMode = shareMode;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withGrantCurrent(int grantCurrent) {
            this.grantCurrent = grantCurrent;
            return this;
        }

        /**
         * Must follow withFeedId with a non-empty id, or it throws IllegalArgumentException. Each
         * photo is stamped with that feed id and the list itself is kept, not copied; a null list
         * leaves the previous one unchanged.
         */
        public Builder withPhotos(List<Photo> photos) {
            if (TextUtils.isEmpty(this.feedId)) {
                throw new IllegalArgumentException("you must setFeedId before setPhotos");
            }
            if (photos != null) {
                for (Photo photo : photos) {
                    photo.setFeedId(this.feedId);
                }
                this.photos = photos;
            }
            return this;
        }

        public Builder withTagAndGroupId(String keyword) {
            this.tagAndGroupId = keyword;
            return this;
        }

        public Builder withLabels(List<NeoLabel> labels) {
            this.labels = labels;
            return this;
        }

        public Builder withState(UnsendFeed.State state) {
            this.state = state;
            return this;
        }

        public Builder withGrantAll(int grantAll) {
            this.grantAll = grantAll;
            return this;
        }
    }

    public void setVideoEncoderStruct(VideoEncoderStruct videoEncoderStruct) {
        this.videoEncoderStruct = videoEncoderStruct;
    }

    public boolean isEncoding() {
        return encoding;
    }

    public void setEncoding(boolean encoding) {
        this.encoding = encoding;
    }

    private boolean encoding;
    private VideoEncoderStruct videoEncoderStruct;
    /**
     * Order matters: the encoder is stopped and the uploads are cancelled before the stored feed
     * is deleted, and only then is the state set to CANCEL and the listener switched to
     * COMPLETED_STATE.
     */
    public synchronized void processCancelEvent() {
        LogUtil2.logFeedError("FeedSenderPostingState processCancelEvent feedid=" + getFeedId() +
                ";isPreUpload=" + isPreUpload());
        releaseVideoEncoder();
        cancelFileUploadLocal();
        FeedSenderAuth.cancelFileUpload(this);
        FeedDao.deleteFeed(XApplication.getContext(), feedId, true);
        setState(UnsendFeed.State.CANCEL);
        startWithListener(FeedSenderState.COMPLETED_STATE);
    }

    /**
     * Acts only while an encoder struct is set and encoding is flagged; any exception from
     * stopping or releasing is swallowed so the cancellation can go on.
     */
    private void releaseVideoEncoder() {
        if (videoEncoderStruct == null) {
            return;
        }
        if (isEncoding()) {
            try {
                VideoEncoder videoEncoder = new VideoEncoder();
                videoEncoder.stopEncodeVideoStruct(videoEncoderStruct);
                videoEncoder.releaseVideoStruct(videoEncoderStruct);
            } catch (Exception e) {
            }
        }
    }
    public boolean isCancelled() {
        return state == UnsendFeed.State.CANCEL;
    }

    /**
     * Recomputes the overall fraction from every request, not just the one that reported, and
     * passes it to the manager along with the given id.
     */
    public void updateProgress(String photoId) {
        float progress = calculateProgress();
        FeedSenderManager.getInstance().notifyProgress(getFeedId(), photoId, progress);
    }

    public static final Creator<FeedSenderInfo> CREATOR = new Creator<FeedSenderInfo>() {
        @Override
        public FeedSenderInfo createFromParcel(Parcel in) {
            return new FeedSenderInfo(in);
        }

        @Override
        public FeedSenderInfo[] newArray(int size) {
            return new FeedSenderInfo[size];
        }
    };

    /**
     * For feed type 2 the size is that of the video file; otherwise the sizes of all photo files
     * with a URL are summed, and File.length gives 0 for a missing file. A null videoUrl makes new
     * File throw NullPointerException, which is caught, so the empty string is returned.
     */
    public String getTotalSizeText() {
        long size = 0;
        String formatString = "";
        try {
            if (feedType == 2) {
                File file = new File(videoUrl);
                size = file.length();
            } else {
                for (Photo photo : photos) {
                    if (photo != null && photo.getUrl() != null) {
                        File file = new File(photo.getUrl());
                        size += file.length();
                    }
                }
            }
            formatString = CommonUtils.formatFileSize(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatString;
    }

    /**
     * Runs for each request created in startUploadFile; every callback first checks that the
     * request was not cancelled, so a request cancelled by a reset or cancel leaves its photo
     * state untouched.
     */
    private FileUploadRequest.UploadListener uploadListener =
            new FileUploadRequest.UploadListener() {
        @Override
        public void onProgress(FileUploadRequest request, long progress) {
            if (!request.isCancelled()) {
                // Stores the sent byte count on the request's photo, which calculateProgress reads
                // when updateProgress runs.
                request.getPhoto().setSendedSize(progress);
                updateProgress(request.getFileKey());
            }
        }

        @Override
        public void onSuccess(FileUploadRequest request) {
            //图片上传成功
            LogUtil2.logFeedError("FeedSenderInfo mFileUploadListener onComplete," +
                    "photo filepath=" + request.getFile().getPath() + ";photoId ="
                    + request.getFileKey());
            if (!request.isCancelled()) {
                request.getPhoto().setState(Photo.State.SEND_DONE);
                LogUtil2.logInfoTag("FeedSenderInfo", "mFileUploadListener onComplete " +
                        "isPost = " + isPost ());
                // Aggregation and listener notification only happen when the post flag is set;
                // otherwise the photo is just marked done.
                if (isPost()) {
                    FileUploadResult result = getAllPhotoUploadResult();
                    LogUtil2.logFeedError("FeedSenderInfo mFileUploadListener onComplete " +
                            "result=" + result);
                    getShareListener().onUploaded(result, FeedSenderInfo.this);
                }
            }
        }

        @Override
        public void onError(FileUploadRequest request, RequestException e) {
            //图片上传失败
            LogUtil2.logFeedError("FeedSenderInfo mFileUploadListener onError photo :" + request
                    .getPhoto() + ";exception=" + e.getMessage() + ";" + e.getStateCode());
            if (!request.isCancelled()) {
                request.getPhoto().setState(Photo.State.SEND_FAILED);
                // Keeps the failed photo and the error for later use, and asks the dispatcher to
                // stop so no further queued file is sent after a failure.
                setPendingPhoto(request.getPhoto());
                setLastError(e);
                stopFileUploader();
                LogUtil2.logInfoTag("FeedSenderInfo",
                        "mFileUploadListener onError isPost = " + isPost());
                if (isPost()) {
                    getShareListener().onUploaded(FileUploadResult.FAILED, FeedSenderInfo.this);
                }
            }
        }
    };

    /**
     * Tests for feed type 1, while startUploadVideo and getTotalSizeText use feed type 2.
     */
    public boolean isVideoFeed() {
        return feedType == 1;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FeedSenderInfo{");
        sb.append("isModifyFeed='").append(modifyFeed).append('\'');
        sb.append("title='").append(title).append('\'');
        sb.append(", feedid='").append(feedId).append('\'');
        sb.append(", compress=").append(compress);
        sb.append(", photos=").append(photos);
        sb.append(", feedtype=").append(feedType);
        sb.append(", shareTo=").append(shareTo);
        sb.append(", videotime='").append(videoTime).append('\'');
        sb.append(", videoURL='").append(videoUrl).append('\'');
        sb.append(", encode=").append(encode);
        sb.append(", starttime=").append(startTime);
        sb.append(", endtime=").append(endTime);
        sb.append(", trim=").append(trim);
        sb.append(", feedTagJson=").append(feedTagJson);
        // Topic id and name are added only when a circle topic is set.
        sb.append(circleTopic == null? "" : ", circleTopic=" + "{" +
                        " circleId=" + circleTopic.getTopicId() + " circleName=" + circleTopic.getName() + " }");
        sb.append(", tagAndGroupId='").append(tagAndGroupId).append('\'');
        sb.append(", panorama=").append(panorama);
        sb.append(", draftAtUserJoint=").append(draftAtUserJoint);
        sb.append(", grantCurrent=").append(grantCurrent);
        sb.append(", grantAll=").append(grantAll);
        sb.append('}');
        return sb.toString();
    }

}
