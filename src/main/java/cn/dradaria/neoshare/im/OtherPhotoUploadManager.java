/*
 * Feeds photo messages one at a time to a sender-auth request and then to a single background
 * uploader. postEnqueue runs enqueue and sendNext on a dedicated HandlerThread. sendNext takes the
 * next message only while ready is true, then clears it, so later messages wait until
 * setReady(true) is called. A photo not yet SEND_DONE first has its auth info requested, with the
 * message's listener as callback. sendNow, called separately, marks the photo SENDING and puts an
 * upload request on the blocking queue that the dispatcher thread takes from.
 */
package cn.dradaria.neoshare.im;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.fileupload.FileUploadDispatcher;
import cn.dradaria.neoshare.service.fileupload.FileUploadRequest;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OtherPhotoUploadManager {
	private static OtherPhotoUploadManager instance;

	private Handler handler;

	/**
	 * Cleared by sendNext when it takes a message and restored only through setReady.
	 */
	private boolean ready = true;

	private Queue<WorkingMessage> pendingQueue;

	private HandlerThread uploadThread;

	private BlockingQueue<FileUploadRequest> uploadQueue;

	private FileUploadDispatcher[] uploaders;

	private OtherPhotoUploadManager() {
		uploadThread = new HandlerThread("OtherPhotoUploadManager");
		uploadThread.setPriority(Thread.MAX_PRIORITY);
		uploadThread.start();
		handler = new Handler(uploadThread.getLooper());
		pendingQueue = new LinkedList<WorkingMessage>();
		uploadQueue = new LinkedBlockingQueue<FileUploadRequest>();
		// One dispatcher thread takes from uploadQueue, so uploads run one after another, each
		// with the connection header set to close.
		uploaders = new FileUploadDispatcher[1];
		for (int i = 0; i < 1; i++) {
			uploaders[i] = new FileUploadDispatcher(uploadQueue);
			uploaders[i].setConnectionHeader("close");
			uploaders[i].start();
		}
	}

	public static OtherPhotoUploadManager getInstance() {
		if (instance == null) {
			synchronized (OtherPhotoUploadManager.class) {
				instance = new OtherPhotoUploadManager();
			}
		}
		return instance;
	}

	public void enqueue(WorkingMessage sender) {
		// Drops a message whose photo id is already waiting: enqueueing photo "p1" twice leaves
		// one entry.
		if (!hasPendingAuthId(sender.getPhoto().getPhotoId())) {
			LogUtil2.logInfoTag("Upload", "enqueueOtherPhotoSenderInfo");
			pendingQueue.add(sender);
		}
	}

	public void requestSenderAuth(WorkingMessage sender) {
		RequestManager.INSTANCE.requestFeedSenderAuthInfo(XApplication.getContext(), true, 0,
				"request_get_feed_sender_auth_info", sender.getListener());
	}

	public void postEnqueue(final WorkingMessage message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				enqueue(message);
				sendNext();
			}
		});
	}

	public void sendNext() {
		if (ready) {
			WorkingMessage message = pendingQueue.poll();
			if (message == null) {
				ready = true;
				return;
			}
			ready = false;
			// A photo already marked SEND_DONE skips the auth request; its listener gets a built
			// upload request straight away.
			if (message.getPhoto().getState() != Photo.State.SEND_DONE) {
				requestSenderAuth(message);
			} else {
				FileUploadRequest task = buildUploadTask(message);
				message.getListener().onSuccess(task);
			}
		}
	}

	private boolean hasPendingAuthId(String authId) {
		for (WorkingMessage pending : pendingQueue) {
			// Every pending message needs a photo with a non-null id, since both are dereferenced
			// here.
			if (pending.getPhoto().getPhotoId().equals(authId)) {
				return true;
			}
		}
		return false;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void sendNow(WorkingMessage sender) {
		sender.getPhoto().setState(Photo.State.SENDING);
		FileUploadRequest task = buildUploadTask(sender);
		uploadQueue.add(task);
	}

	private FileUploadRequest buildUploadTask(WorkingMessage sender) {
		FileUploadRequest task = new FileUploadRequest(sender.getPhoto(), ApiUrls.uploadUrl(), true, sender.getListener());
		HashMap<String, String> headers = new HashMap<String, String>();
		// The token header is whatever auth id the message holds at the moment the request is
		// built.
		headers.put("token", sender.getAuthId());
		headers.put("appid", "1");
		headers.put("uuid", sender.getPhoto().getPhotoId());
		headers.put("exif", "0");
		// The nickname is GBK-encoded and then Base64-encoded on one line, so non-ASCII names fit in
		// a header (which may not hold a line break).
		headers.put("username", Base64.encodeToString(
				AccountPrefs.getNickName(XApplication.getContext()).getBytes(Charset.forName("GBK")), Base64.NO_WRAP));
		headers.put("ossWrite", "1");
		headers.put("preprocessing", "7");
		task.setHeaders(headers);
		return task;
	}
}
