/*
 * Uploads photos one at a time in three server steps: an auth request that returns a FileRecord, a
 * file upload through the dispatcher queue, and for most kinds a confirm request. submit hands an
 * info to a background HandlerThread, which makes its temp file and queues it; one lazily started
 * worker thread takes the infos in order and starts the auth step for each. authRequestCount gates
 * the worker so that only one info, held in currentInfo, is in flight. The callbacks read
 * currentInfo and post results to a main-looper handler, which tells the weakly held listeners and
 * then opens the gate, unless a confirm step is still to come.
 */
package cn.dradaria.neoshare.upload;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.data.FeedHttpCallback;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.fileupload.FileUploadDispatcher;
import cn.dradaria.neoshare.service.fileupload.FileUploadRequest;
import cn.dradaria.neoshare.service.http.RequestCallback;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.parser.SenderAuthParser;
import cn.dradaria.neoshare.share.feedsender.FeedUploadHelper;
import cn.dradaria.neoshare.share.model.FileRecord;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.HandlerUtil;
import cn.dradaria.neoshare.utils.NeoLog;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class OtherPhotoUploadManager {
	private static final String TAG = "upload";
	/**
	 * Message codes posted to mainHandler; notifyListeners maps each code to one UploadListener
	 * method.
	 */
	private static final int MSG_TYPE_AUTH_FAILED = 1;
	private static final int MSG_TYPE_UPLOAD_FAILED = 2;
	private static final int MSG_TYPE_UPLOAD_SUCCESS = 3;

	private static final int MSG_TYPE_CONFIRM_FAILED = 4;
	private static final int MSG_TYPE_CONFIRM_SUCCESS = 5;
	/**
	 * Number of FileUploadDispatcher threads sharing uploadQueue; with 1, uploads run strictly one
	 * after another.
	 */
	private static final int CLIENT_NUM = 1;

	private static OtherPhotoUploadManager instance;

	/**
	 * Background thread whose handler runs submit's work and the temp-file deletions, in the order
	 * they were posted.
	 */
	private HandlerThread handlerThread;
	private Handler handler;
	/**
	 * Started by the first submit and never replaced; the null check runs only on the background
	 * thread, so two submits cannot start two workers.
	 */
	private Thread worker = null;

	/**
	 * Infos waiting for the worker; enqueue drops an info whose uuid is already waiting here.
	 */
	private BlockingQueue<OtherPhotoSenderInfo> pendingQueue;
	private BlockingQueue<FileUploadRequest> uploadQueue;
	private FileUploadDispatcher[] uploaders;

	/**
	 * Weak references let a registered listener be garbage collected; every access synchronizes on
	 * the set.
	 */
	private Set<WeakReference<UploadListener>> listeners =  new HashSet<WeakReference<UploadListener>>();
	private boolean stopped = false;
	/**
	 * Written by the worker only once the gate is 0, and read by every callback and by
	 * notifyListeners.
	 */
	private OtherPhotoSenderInfo currentInfo;

	/**
	 * Stays at 1 while an item's auth, upload or confirm is outstanding; the worker waits while it
	 * is nonzero, and the message that ends an item resets it to 0.
	 */
	private final AtomicInteger authRequestCount;

	/**
	 * Handles the auth response and every confirm response, told apart by the request tag sent
	 * with each call.
	 */
	private RequestCallback authCallback = new FeedHttpCallback() {

		@Override
		public void onError(RequestException error, String reqTag) {
			NeoLog.info(TAG, "------------->onError");
			// An auth error posts AUTH_FAILED with no data, so listeners get a null reason; the
			// three confirm tags post CONFIRM_FAILED, and any other tag posts nothing.
			if ("request_get_feed_sender_auth_info".equals(reqTag)) {
				HandlerUtil.postMessage(mainHandler, MSG_TYPE_AUTH_FAILED);
			}  else if ("request_confirm_profile_portrait".equals(reqTag) || "request_confirm_profile_cover".equals(reqTag) || "request_confirm_photo_remark".equals(reqTag) ) {
				HandlerUtil.postMessage(mainHandler, MSG_TYPE_CONFIRM_FAILED);
			}
		}

		@Override
		public void onSuccess(String data, String reqTag) {
		    NeoLog.info(TAG, "------------->onComplete data: " +  data);
			if ("request_get_feed_sender_auth_info".equals(reqTag)) {
				SenderAuthParser parser = new SenderAuthParser();
				parser.onRawResponse(data);
				// Error code 1 marks success; the FileRecord's path then serves as the upload
				// token and as the confirm argument.
				if (parser.getErrorCode() == 1) {
				    FileRecord record = (FileRecord)parser.getParsedResult();
					// A cancel that arrives during auth ends the item here: the gate opens with no
					// message, so listeners hear nothing about this info.
					if (!currentInfo.isCancelled()) {
						currentInfo.setData(record);
						startUpload(currentInfo);
					} else {
						resetAuthRequestCount();
					}
				} else {
					// When the message is "9010", the certification dialog is shown over the
					// current activity, except for remark photos; in both cases listeners get
					// AUTH_FAILED with the error code.
					if ("9010".equals(parser.getMessage())) {
						//未实名认证弹出实名验证页面
						if(currentInfo!=null&&OtherPhotoSenderInfo.PhotoSenderInfoType.REMARK_PHOTO!=currentInfo.getType()) {
						    CommonUtils.showCertificationDialog(ActivityStack.getInstance().getCurrentActivity());
						}
						HandlerUtil.postObjectMessage(mainHandler, MSG_TYPE_AUTH_FAILED, parser.getErrorCode());
					} else {
					    HandlerUtil.postObjectMessage(mainHandler, MSG_TYPE_AUTH_FAILED, parser.getErrorCode());
					}
				}
			} else if("request_confirm_profile_portrait".equals(reqTag)) {
				//处理确认上传头像返回的json数据
				JsonBaseParser parser = new ProfilePortraitParser();
				parser.onRawResponse(data);
				// Each confirm branch posts the parsed result on code 1 and the error code
				// otherwise; the handler then opens the gate.
				if (parser.getErrorCode() == 1) {
					Object result = parser.getParsedResult();
				    HandlerUtil.postObjectMessage(mainHandler, MSG_TYPE_CONFIRM_SUCCESS, result);
				} else  {
					HandlerUtil.postObjectMessage(mainHandler, MSG_TYPE_CONFIRM_FAILED, parser.getErrorCode());
				} 
			} else if("request_confirm_profile_cover".equals(reqTag)) {
				//处理确认上传背景返回的json数据
				JsonBaseParser parser = new ProfileCoverParser();
				parser.onRawResponse(data);
				if (parser.getErrorCode() == 1) {
					Object result = parser.getParsedResult();
					HandlerUtil.postObjectMessage(mainHandler, MSG_TYPE_CONFIRM_SUCCESS, result);
				} else {
					HandlerUtil.postObjectMessage(mainHandler, MSG_TYPE_CONFIRM_FAILED,
							parser.getErrorCode());
				}
			} else if("request_confirm_photo_remark".equals(reqTag)) {
				//处理确认上传的备注信息
				JsonBaseParser parser = new PhotoRemarkParser();
				parser.onRawResponse(data);
				if (parser.getErrorCode() == 1) {
					Object result = parser.getParsedResult();
					HandlerUtil.postObjectMessage(mainHandler, MSG_TYPE_CONFIRM_SUCCESS, result);
				}  else  {
					HandlerUtil.postObjectMessage(mainHandler, MSG_TYPE_CONFIRM_FAILED,
							parser.getErrorCode());
				} 
			}
		}

	};
	
	/**
	 * The temp file is deleted on the background thread after either outcome of the upload.
	 */
	private FileUploadRequest.UploadListener uploadCallback = new FileUploadRequest.UploadListener() {
		@Override
		public void onProgress(FileUploadRequest request, long bytes) {
			NeoLog.info(TAG, "--------->upload onProgress sended:" + bytes);
		}

		@Override
		public void onSuccess(FileUploadRequest request) {
			NeoLog.info(TAG, "--------->upload photo complete");
			//删除图片的缓存数据
			handler.post(createCacheTask(request.getPhoto()));
            // UPLOAD_SUCCESS is posted before confirmUpload, and handleMessage leaves the gate
            // closed for kinds with a confirm step; a cancel here opens the gate without any
            // message.
            if (!currentInfo.isCancelled()) {
            	HandlerUtil.postMessage(mainHandler, MSG_TYPE_UPLOAD_SUCCESS);
				confirmUpload();
			} else {
				resetAuthRequestCount();
			}
			
		}

		@Override
		public void onError(FileUploadRequest request, RequestException e) {
		    NeoLog.info(TAG, "--------->upload onError message: " +  e.getStateCode());
			//删除图片的缓存数据
			handler.post(createCacheTask(request.getPhoto()));
		    // The exception's text becomes the reason passed to onUploadFailed.
		    HandlerUtil.postObjectMessage(mainHandler, MSG_TYPE_UPLOAD_FAILED, e.toString());
		}
	};

	class UploadHandler extends Handler {
		public UploadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message except an upload success that a confirm request follows clears the
			// auth counter, after the listeners are told, so the next pending info can start.
			super.handleMessage(msg);
			int type = msg.what;
			Object data = msg.obj;
			notifyListeners(type, data);
			// For example, a circle cover has no confirm step, so its UPLOAD_SUCCESS frees the
			// worker; a portrait's UPLOAD_SUCCESS does not, and its later CONFIRM_SUCCESS or
			// CONFIRM_FAILED does.
			if (type != MSG_TYPE_UPLOAD_SUCCESS || !hasConfirmStep(currentInfo)) {
				resetAuthRequestCount();
			}
		}
	}

	/**
	 * Bound to the main looper, and notifyListeners is called only from its handleMessage, so
	 * listeners run on the main thread.
	 */
	private UploadHandler mainHandler;

	/**
	 * Starts the background thread and the dispatcher at once; the "close" connection header is
	 * set on each dispatcher before it starts.
	 */
	private OtherPhotoUploadManager() {
		handlerThread = new HandlerThread("OtherPhotoUploadManager");
		handlerThread.setPriority(Thread.MAX_PRIORITY);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		pendingQueue = new LinkedBlockingQueue<OtherPhotoSenderInfo>();
		uploadQueue = new LinkedBlockingQueue<FileUploadRequest>();
		uploaders = new FileUploadDispatcher[CLIENT_NUM];
		
		for (int i = 0; i < CLIENT_NUM; ++i) {
		    uploaders[i] = new FileUploadDispatcher(uploadQueue);
		    uploaders[i].setConnectionHeader("close");
		    uploaders[i].start();
		}

		authRequestCount = new AtomicInteger(0);
		mainHandler = new UploadHandler(Looper.getMainLooper());
	}

	public static synchronized OtherPhotoUploadManager getInstance() {
		if (instance == null) {
			instance = new OtherPhotoUploadManager();
		}
		return instance;
	}
	
	/**
	 * Only waiting infos are checked, so an info with the same uuid as the one in flight is still
	 * queued.
	 */
	public void enqueue(OtherPhotoSenderInfo info) {
		if (!containsUuid(info.uuid)) {
		    pendingQueue.add(info);
		}
	}
	
	/**
	 * The response comes back to authCallback under the auth tag.
	 */
	private void requestAuthInfo() {
		RequestManager.INSTANCE.requestFeedSenderAuthInfo(
				XApplication.getContext(), true,
				0,
				"request_get_feed_sender_auth_info", authCallback);
	}

	//确认图片上传
	public void confirmUpload() {
		// Picks the confirm request by currentInfo's type; each passes the auth path and the uuid,
		// and the remark kinds also pass a remark (album comments pass null). Subject and circle
		// covers match no branch and send nothing, in line with hasConfirmStep. The casts rely on
		// SenderInfoFactory creating the matching subclass for each kind.
		OtherPhotoSenderInfo.PhotoSenderInfoType type = currentInfo.getType();
				 
		if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO) {
			RequestManager.INSTANCE.confirmProfilePortrait(XApplication.getContext(),
					currentInfo.getData().getPath(),
					currentInfo.getUuid(),
					"request_confirm_profile_portrait", authCallback);
		}else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_COVER_PHOTO) {
			RequestManager.INSTANCE.confirmProfileCover(XApplication.getContext(),
					currentInfo.getData().getPath(),
					currentInfo.getUuid(),
					"request_confirm_profile_cover", authCallback);
		}else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.REMARK_PHOTO) {
			RemarkPhotoSenderInfo info = (RemarkPhotoSenderInfo)currentInfo;
			RequestManager.INSTANCE.confirmPhotoRemark(XApplication.getContext(),
					info.getData().getPath(),
					info.getUuid(),
					info.getRemark(),
					"request_confirm_photo_remark", authCallback);
		}else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.FEED_PHOTO_COMMENT) {
			FeedPhotoCommentSenderInfo info = (FeedPhotoCommentSenderInfo)currentInfo;
			RequestManager.INSTANCE.confirmPhotoRemark(XApplication.getContext(),
					info.getData().getPath(),
					info.getUuid(),
					info.getRemark(),
					"request_confirm_photo_remark", authCallback);
		}else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.ALBUM_PHOTO_COMMENT) {
			AlbumPhotoCommentSenderInfo info = (AlbumPhotoCommentSenderInfo)currentInfo;
			RequestManager.INSTANCE.confirmPhotoRemark(XApplication.getContext(),
					info.getData().getPath(),
					info.getUuid(),
					null,
					"request_confirm_photo_remark", authCallback);
		}
	}
	
	//发送图片
	public void submit(final OtherPhotoSenderInfo info) {
		// Posting lets submit return at once, and the temp file is made before the info can reach
		// the worker.
		handler.post(new Runnable() {
			@Override
			public void run() {
				FeedUploadHelper.createTmpFile(info.getPhoto());
				enqueue(info);
				
				if (worker == null) {
					worker = new Thread(new UploadWorker());
					Log.d(TAG, "thread start");
					worker.start();
				}
			}
		});
	}
	
	
    /**
     * Takes items in order, waits while an earlier item is outstanding, and skips cancelled
     * items; skipped items are not retried.
     */
    class UploadWorker implements Runnable {
		@Override
		public void run() {
			while (!stopped) {
				try {
				    // take blocks until an info arrives; the info leaves pendingQueue before the
				    // gate wait, so containsUuid no longer sees it.
				    OtherPhotoSenderInfo next = pendingQueue.take();
				    synchronized (authRequestCount) {
				    	// The loop guards against spurious wakeups; resetAuthRequestCount notifies
				    	// under this same lock.
				    	while (authRequestCount.get() != 0) {
				    		authRequestCount.wait();
				    	}
				    }
				    currentInfo = next;
				    
				    if (currentInfo != null) {
				    	// A cancelled info is skipped without raising the gate, so the worker goes
				    	// straight on to the next one.
				    	if (!currentInfo.isCancelled()) {
						    // Raising the gate before the request keeps later items waiting until
						    // a message or a cancel path resets it.
						    authRequestCount.addAndGet(1);
						    Log.d(TAG, "getUploadAuthInfo");
						    requestAuthInfo();
					    }
				    }
				} catch (Exception e) {
				    // An exception, such as an interrupt during take or wait, is printed and the
				    // loop continues unless stopped is set.
				    e.printStackTrace();
					if (stopped) {
						break;
					}
				}
			}
			
		}
	}
	
	/**
	 * Linear scan of the waiting infos; the queue's iterator is weakly consistent, so concurrent
	 * adds or takes do not make it throw.
	 */
	private boolean containsUuid(String uuid) {
		Iterator<OtherPhotoSenderInfo> it = pendingQueue.iterator() ;
        while (it.hasNext()) {
        	OtherPhotoSenderInfo info = it.next();
        	if (info.uuid.equals(uuid)) {
        		return true;
        	}
        }
        return false;
	}
	
	/**
	 * Called from handleMessage and from the cancel paths in the callbacks; notifyAll wakes the
	 * worker blocked in wait.
	 */
	public void resetAuthRequestCount() {
		synchronized (authRequestCount) {
			authRequestCount.set(0);
			authRequestCount.notifyAll();
		}
	}

	/**
	 * The kinds listed here are exactly those that confirmUpload sends a request for; a null info
	 * counts as having none, so the gate opens.
	 */
	private boolean hasConfirmStep(OtherPhotoSenderInfo info) {
		if (info == null) {
			return false;
		}
		OtherPhotoSenderInfo.PhotoSenderInfoType type = info.getType();
		return type == OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO
				|| type == OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_COVER_PHOTO
				|| type == OtherPhotoSenderInfo.PhotoSenderInfoType.REMARK_PHOTO
				|| type == OtherPhotoSenderInfo.PhotoSenderInfoType.FEED_PHOTO_COMMENT
				|| type == OtherPhotoSenderInfo.PhotoSenderInfoType.ALBUM_PHOTO_COMMENT;
	}

	/**
	 * WeakReference does not override equals, so adding the same listener twice stores two
	 * references and it is notified twice.
	 */
	public void addListener(UploadListener callback) {
		synchronized (listeners) {
			listeners.add(new WeakReference<UploadListener>(callback));
		}
	}

	/**
	 * Removes only the first matching reference, compared with equals; returning at once avoids
	 * further iteration after the removal.
	 */
	public void removeListener(UploadListener callback) {
		synchronized (listeners) {
			for (WeakReference<UploadListener> ref : listeners) {
				UploadListener l = ref.get();
				if (l != null && l.equals(callback)) {
					listeners.remove(ref);
					return;
				}
			}
		}
	}

	/**
	 * Marks the photo SENDING and queues the request; its outcome comes back through
	 * uploadCallback.
	 */
	private void startUpload(final OtherPhotoSenderInfo info) {
		info.getPhoto().setState(Photo.State.SENDING);
		
	    FileUploadRequest request = createUploadRequest(info.getPhoto(), info.getType());
	    uploadQueue.add(request);
	}
	
	/**
	 * Runs on the main thread under the listeners lock; cleared references are skipped, and
	 * nothing is sent while currentInfo is null. Failure data goes through String.valueOf, so an
	 * error code such as 5 becomes "5" and missing data stays null.
	 */
	private void notifyListeners(int type, Object data) {
		synchronized (listeners) {
			try {
				NeoLog.info(TAG, "notifyUploadListener 1 type:" + type);
				for (WeakReference<UploadListener> ref : listeners) {
					UploadListener l = ref.get();
					NeoLog.info(TAG, "notifyUploadListener 2 type:" + type + ";listense =" + (l == null) + ";mCurOtherPhotoSenderInfo=" + (currentInfo == null));
					if (l != null && currentInfo != null) {
						NeoLog.info(TAG, "notifyUploadListener 3 type:" + type);
						if (type == MSG_TYPE_AUTH_FAILED) {
							l.onAuthFailed(currentInfo.uuid, data == null ? null : String.valueOf(data));
						} else if (type == MSG_TYPE_UPLOAD_FAILED) {
							l.onUploadFailed(currentInfo.uuid, (String) data);
						}else if (type == MSG_TYPE_CONFIRM_FAILED) {
							l.onConfirmFailed(currentInfo.uuid, data == null ? null : String.valueOf(data));
						}else if (type == MSG_TYPE_CONFIRM_SUCCESS) {
							l.onConfirmSuccess(currentInfo.uuid, data);
						}else if (type == MSG_TYPE_UPLOAD_SUCCESS) {
							// UPLOAD_SUCCESS carries no data of its own; the listener gets the
							// auth path instead.
							l.onUploadSuccess(currentInfo.uuid, currentInfo.getData() == null ? null : currentInfo.getData().getPath());
						} 
					}
				}
			} catch (ConcurrentModificationException e) {
				// A listener that adds or removes a listener inside its callback changes the set
				// during the loop; the exception is caught and the remaining listeners are not
				// told.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the token from currentInfo rather than from photo, so it must run while that photo's
	 * info is current, as it does when called from startUpload.
	 */
	private FileUploadRequest createUploadRequest(Photo photo, OtherPhotoSenderInfo.PhotoSenderInfoType type) {
		
        FileUploadRequest request = new FileUploadRequest(photo, ApiUrls.uploadUrl(), false,
                    uploadCallback);
            HashMap<String, String> headers = new HashMap<String, String>();

            NeoLog.info(TAG, "createFileUploadRequest");
            headers.put("token", currentInfo.getData().getPath());
            headers.put("appid", "1");
			// The photo id equals the info's uuid, because initialize and setUuid keep the two the
			// same.
			headers.put("uuid", photo.getPhotoId());
            headers.put("exif", "0"); // no exif

            // The nickname is GBK-encoded and then Base64-encoded, because it may contain
            // non-ASCII characters; on one line, as a header value may not hold a line break.
            headers.put("username", Base64.encodeToString(
					AccountPrefs.getNickName(XApplication.getContext()).getBytes(Charset.forName("GBK")),
					Base64.NO_WRAP));
            headers.put("ossWrite", "1"); // upload to OSS 
            // preprocessing by kind: portrait "2", profile cover "3", remark and both comment
            // kinds "4", circle and subject covers "0" plus path "circle"; every kind gets a
            // value.
            if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_PORTRAIT_PHOTO) {
            	headers.put("preprocessing", "2");
            } else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.PROFILE_COVER_PHOTO) {
            	headers.put("preprocessing", "3");
            } else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.REMARK_PHOTO) {
                headers.put("preprocessing", "4");
            } else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.CIRCLE_COVER_PHOTO || type == OtherPhotoSenderInfo.PhotoSenderInfoType.SUBJECT_COVER_PHOTO) {
                headers.put("preprocessing", "0");
				headers.put("path", "circle");  //不做预处理
			} else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.FEED_PHOTO_COMMENT) {
				headers.put("preprocessing", "4");
			}else if (type == OtherPhotoSenderInfo.PhotoSenderInfoType.ALBUM_PHOTO_COMMENT) {
				headers.put("preprocessing", "4");
			}  

            request.setHeaders(headers);
            return request;
	}
	
	
	/**
	 * Deletion runs on the background thread, the same thread that created the file in submit.
	 */
	private Runnable createCacheTask(final Photo photo) {
		return new Runnable() {
			@Override
			public void run() {
			    FeedUploadHelper.deleteTmpFile(photo);	
			}
		};
	}
}
