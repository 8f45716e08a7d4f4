/*
 * Bound service that lets clients drive NeoShare over an AIDL binder. A client sends a command
 * Bundle to dispatchCommand, handleRequest picks the handler by its command string, and the
 * handler's Bundle is merged into the client's reply. Results that arrive later are pushed by
 * broadcast to every registered ICallback: feed loads reported by FeedManager through
 * feedCallback, plus the Weibo-auth and CTA notices. The RemoteCallbackList is the shared state;
 * it is guarded by its own lock and killed on unbind. FeedManager is initialised in onCreate,
 * before any command can reach it.
 */
package cn.dradaria.neoshare.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.FeedCallback;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.sdk.helper.RequestParser;
import cn.dradaria.neoshare.sdk.helper.ResponseWriter;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.share.AlbumHelper;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.WeiboAuthActivity;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.video.VideoFrameUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

public class NeoShareService extends Service {
	/**
	 * Binder stub that holds the service only through a weak reference, so the binder handed to
	 * clients does not keep the service alive; each method forwards to the service method of the
	 * same purpose.
	 */
	private static class ServiceBinder extends INeoShareService.Stub {

		WeakReference<NeoShareService> serviceRef;

		ServiceBinder(NeoShareService service) {
			serviceRef = new WeakReference<>(service);
		}

		@Override
		public boolean dispatchCommand(Bundle request, Bundle reply) {
			// The boolean from handleRequest is the call's result; the actual data travels back in
			// reply.
			return serviceRef.get().handleRequest(request, reply);
		}

		@Override
		public void registerCallback(ICallback c) {
			serviceRef.get().registerCallback(c);
		}

		@Override
		public void unregisterCallback(ICallback c) {
			serviceRef.get().unregisterCallback(c);
		}
	}

	private final String tag = "NeoShareService";

	private final IBinder binder = new ServiceBinder(this);

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs before onBind, so FeedManager is ready before any update_feed or registercallback
		// command arrives.
		FeedManager.INSTANCE.init();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// kill() unregisters every client and makes later register calls fail, so no callback
		// survives the last unbind.
		synchronized (callbacks) {
			callbacks.kill();
		}
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Commands are matched as exact strings, and an unknown command leaves reply untouched. The
	 * share_pic and cancel_share_pic handlers can return null, and then nothing is merged. The
	 * method returns false for every command, so clients must read the outcome from the error code
	 * inside reply.
	 */
	public boolean handleRequest(Bundle request, Bundle reply) {
		LogUtil2.logDebugTag(tag, "doRequest: " + RequestParser.getCommand(request));
		if ("judge_login".equals(RequestParser.getCommand(request))) {
			reply.putAll(buildLoginState());
		} else if ("update_feed".equals(RequestParser.getCommand(request))) {
			reply.putAll(updateFeed(request));
		} else if ("update_visitor_feed".equals(RequestParser.getCommand(request))) {
			reply.putAll(updateVisitorFeed(request));
		} else if ("share_pic".equals(RequestParser.getCommand(request))) {
			Bundle shareReply = sharePic(request);
			if (shareReply != null) {
				reply.putAll(shareReply);
			}
		} else if ("registercallback".equals(RequestParser.getCommand(request))) {
			reply.putAll(registerFeedCallback());
		} else if ("unregistercallback".equals(RequestParser.getCommand(request))) {
			reply.putAll(unregisterFeedCallback());
		} else if ("toggle_favoriate".equals(RequestParser.getCommand(request))) {
			reply.putAll(toggleFavorite());
		} else if ("cancel_share_pic".equals(RequestParser.getCommand(request))) {
			Bundle cancelReply = cancelSharePic(request);
			if (cancelReply != null) {
				reply.putAll(cancelReply);
			}
		} else if ("weibo_auth".equals(RequestParser.getCommand(request))) {
			reply.putAll(weiboAuth());
		} else if ("show_cta".equals(RequestParser.getCommand(request))) {
			reply.putAll(showCta());
		} else if ("file_support".equals(RequestParser.getCommand(request))) {
			reply.putAll(fileSupport());
		}
		return false;
	}

	/**
	 * Attached to FeedManager only by the registercallback command. It turns each feed result into
	 * a Bundle tagged by feedcallbackname and sends it to all bound clients.
	 */
	private final FeedCallback feedCallback = new FeedCallback() {

		@Override
		public void onFailure(String feedAction, String type, int fragmentType) {
			NeoLog.debug(tag, "NeoShareService onFailed");
			Bundle reply = new Bundle();
			reply.putString("feedcallbackname", "onFailed");
			reply.putString("feedback_action", feedAction);
			reply.putInt("fragmentType", fragmentType);
			// The failure type string becomes the error code; parseType supplies 2 when it is not
			// numeric.
			ResponseWriter.setErrorCode(reply, parseType(type));
			broadcast(reply);

		}

		@Override
		public void onSuccess(String feedAction, int countLoaded, int effectiveCount, int fragmentType) {
			NeoLog.debug(tag, "NeoShareService onSuccess");
			Bundle reply = new Bundle();
			reply.putString("feedcallbackname", "onSuccess");
			reply.putString("feedback_action", feedAction);
			reply.putInt("countLoaded", countLoaded);
			reply.putInt("effectiveCount", effectiveCount);
			reply.putInt("fragmentType", fragmentType);
			ResponseWriter.setErrorCode(reply, 0);
			broadcast(reply);
		}

	};

	/**
	 * Example: "5" yields 5, while "abc" or null makes Integer.valueOf throw
	 * NumberFormatException, so 2 is returned.
	 */
	private int parseType(String type) {
		int returnType = 2;
		try {
			returnType = Integer.valueOf(type);
			return returnType;
		} catch (NumberFormatException e) {
			return returnType;
		}
	}

	/**
	 * Registered client callbacks. Every access synchronizes on this object because only one
	 * broadcast may run at a time, and register, unregister and kill must not interleave with it.
	 */
	private RemoteCallbackList<ICallback> callbacks = new RemoteCallbackList<ICallback>();

	public void registerCallback(ICallback c) {
		synchronized (callbacks) {
			if (c != null) {
				callbacks.register(c);
			}
		}
	}

	public void unregisterCallback(ICallback c) {
		synchronized (callbacks) {
			if (c != null) {
				callbacks.unregister(c);
			}
		}
	}

	/**
	 * beginBroadcast and finishBroadcast must always pair. Each client's exception is therefore
	 * caught inside the loop, so it cannot skip finishBroadcast or stop delivery to the remaining
	 * clients.
	 */
	private void broadcast(Bundle reply) {
		synchronized (callbacks) {
			int N = callbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					callbacks.getBroadcastItem(i).onCallback(reply);
				} catch (Exception e) {
				}
			}
			callbacks.finishBroadcast();
		}
	}

	private Bundle buildLoginState() {

		final Context context = XApplication.getContext();
		boolean isLoggedIn = AccountPrefs.isLoggedIn(context);

		Bundle reply = new Bundle();
		ResponseWriter.setErrorCode(reply, 0);
		reply.putBoolean("login_state", isLoggedIn);

		return reply;
	}

	private Bundle registerFeedCallback() {
		// Uses the callback object's own monitor, so register and unregister commands arriving on
		// different binder threads do not interleave.
		synchronized (feedCallback) {
			FeedManager.INSTANCE.registerCallback(feedCallback);
		}
		Bundle reply = new Bundle();
		ResponseWriter.setErrorCode(reply, 0);
		return reply;
	}

	private Bundle unregisterFeedCallback() {
		synchronized (feedCallback) {
			FeedManager.INSTANCE.unregisterCallback(feedCallback);
		}
		Bundle reply = new Bundle();
		ResponseWriter.setErrorCode(reply, 0);
		return reply;
	}

	/**
	 * Operation type 0 calls loadNew and type 1 calls loadMore, both with 105 as given. Types 0
	 * and 1 leave the reply without an error code; any other type gets code 1.
	 */
	private Bundle updateFeed(Bundle request) {
		int type = RequestParser.getFeedOperType(request);
		NeoLog.info(tag, "updateFeed:" + type);

		Bundle reply = new Bundle();
		if (type == 0) {
			FeedManager.INSTANCE.loadNew(105);
		} else if (type == 1) {
			int lastFeedCount = request.getInt("feed_count", -1);
			String lastFeedTimeStamp = request.getString("feed_timeStamp", "");
			// A missing or non-positive feed_count skips loadMore, and the reply stays empty.
			if (lastFeedCount > 0) {
				FeedManager.INSTANCE.loadMore(lastFeedCount, lastFeedTimeStamp, 105);
			}
		} else {
			ResponseWriter.setErrorCode(reply, 1);
		}
		return reply;
	}

	/**
	 * Same flow as updateFeed, with 106 in place of 105.
	 */
	private Bundle updateVisitorFeed(Bundle request) {
		int type = RequestParser.getFeedOperType(request);
		NeoLog.info(tag, "updateVisitorFeed:" + type);

		Bundle reply = new Bundle();
		if (type == 0) {
			FeedManager.INSTANCE.loadNew(106);
		} else if (type == 1) {
			int lastFeedCount = request.getInt("feed_count", -1);
			String lastFeedTimeStamp = request.getString("feed_timeStamp", "");
			if (lastFeedCount > 0) {
				FeedManager.INSTANCE.loadMore(lastFeedCount, lastFeedTimeStamp, 106);
			}
		} else {
			ResponseWriter.setErrorCode(reply, 1);
		}
		return reply;
	}

	/**
	 * Checks a share request and opens ShareFeedNewActivity. The reply carries code 1 for an
	 * unaccepted new_gallery/feed_type pair and code 3 without photolist. It is null for an empty
	 * list or a blank title, carries the video codes below for feed type 2, and carries 0 once the
	 * activity is started.
	 */
	private Bundle sharePic(Bundle request) {
		int newAlbum = request.getInt("new_gallery", 0);
		int feedType = request.getInt("feed_type", 1);

		Bundle reply = new Bundle();

		// Example: new_gallery 1 with any type, or new_gallery 0 with feed_type 1, goes on.
		// new_gallery 0 with feed_type 2, or any other new_gallery value, gets code 1.
		if (newAlbum == 1 || (newAlbum == 0 && feedType == 1)) {

			NeoLog.info(tag, "sharePic 1");
			ArrayList<Photo> list = new ArrayList<Photo>();

			ArrayList<String> photoList = request.getStringArrayList("photolist");
			if (photoList != null) {

				String title = request.getString("title", "");
				int duration = request.getInt("video_time", 0);
				if (photoList != null && photoList.size() != 0) {

					// The title is trimmed first, so a title of only spaces returns null, and
					// handleRequest then merges nothing.
					if (TextUtils.isEmpty(title.trim())) {
						NeoLog.info(tag, "Title is invalid");
						reply = null;
					} else {

						// Video checks run in order and stop at the first failure. An unsupported
						// file gives 4 and more than one path gives 5. A size above 300 as
						// reported by getFileSize with argument 3 gives 6. A duration under 3
						// gives 7, a duration over 300 gives 6, and a missing frame gives 8.
						if (feedType == 2) {

							String videoPath = photoList.get(0);
							NeoLog.info(tag,
									"file support is:" + AlbumHelper.INSTANCE.isSuppotedVideo(videoPath));
							if (!AlbumHelper.INSTANCE.isSuppotedVideo(videoPath)) {
								ResponseWriter.setErrorCode(reply, 4);
								return reply;
							}

							NeoLog.info(tag, "file count is:" + photoList.size());
							if (photoList.size() > 1) {
								ResponseWriter.setErrorCode(reply, 5);
								return reply;
							}

							String path = videoPath;
							double videoSize = FileUtil.getFileSize(path, 3);
							if (videoSize > 300.0) {
								ResponseWriter.setErrorCode(reply, 6);
								return reply;
							}

							NeoLog.info(tag, "video time is:" + duration);
							// Example: video_time 2 fails with 7, 300 passes and 301 fails with 6.
							// A missing video_time defaults to 0 and fails with 7.
							if (duration < 3) {
								ResponseWriter.setErrorCode(reply, 7);
								return reply;
							}

							if (duration > 300) {
								ResponseWriter.setErrorCode(reply, 6);
								return reply;
							}

							CommonUtils.ensureDirExists(Constant.videoPath);
							// The name uses the current millisecond time, so repeated shares write
							// separate files into the directory created just above.
							String frameTitle = Constant.videoPath + System.currentTimeMillis() + ".jpg";
							// 缩略图
							Bitmap frame = VideoFrameUtils.getFrameAtTime(videoPath, 0L);
							if (frame == null) {
								ResponseWriter.setErrorCode(reply, 8);
								return reply;
							} else {
								BitmapUtil.saveBitmapWithoutCompress(frameTitle, frame);
								// The list is rewritten to exactly [frame image, video]. The loop
								// below therefore makes two Photo entries, and index 1 is the path
								// sent as video_url.
								photoList.clear();
								photoList.add(frameTitle);
								photoList.add(videoPath);

							}

						}

						for (int i = 0; i < photoList.size(); i++) {
							Photo photo = new Photo();
							photo.setUrl(photoList.get(i));
							// Each photo gets a fresh random UUID as its id.
							photo.setPhotoId(UUID.randomUUID().toString());
							list.add(photo);
						}
						Intent intent = new Intent(this, ShareFeedNewActivity.class);
						intent.putExtra("FROM_THIRDPARTY", true);
						intent.putExtra("title", title);
						intent.putStringArrayListExtra("paths", photoList);

						// 视频分享
						if (feedType == 2 && photoList.size() == 2) {
							intent.putExtra("video_url", photoList.get(1));
							intent.putExtra("video_time", "" + duration);
						}
						intent.putExtra("FROM_THIRDPARTY_TYPE", feedType);
						// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
						// Service context.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						ResponseWriter.setErrorCode(reply, 0);
					}
				} else {
					NeoLog.info(tag, "create feed,photo list size =0");
					reply = null;
				}
			} else {
				ResponseWriter.setErrorCode(reply, 3);
			}
		} else {
			ResponseWriter.setErrorCode(reply, 1);
		}

		return reply;
	}

	/**
	 * Always replies with error code 2 and takes no other action.
	 */
	private Bundle toggleFavorite() {
		Bundle reply = new Bundle();
		ResponseWriter.setErrorCode(reply, 2);
		return reply;
	}

	/**
	 * A missing or empty feedid returns null, so nothing is merged into the reply. Otherwise the
	 * feed is deleted through FeedDao with the flag true and code 0 is returned.
	 */
	private Bundle cancelSharePic(Bundle request) {
		Bundle reply = new Bundle();
		final XApplication context = (XApplication) XApplication.getContext();
		String feedId = request.getString("feedid");
		if (TextUtils.isEmpty(feedId)) {
			LogUtil2.logDebugTag(tag, "cancelSharePic,feedId is null!");
			reply = null;
		} else {
			FeedDao.deleteFeed(context, feedId, true);
			ResponseWriter.setErrorCode(reply, 0);
		}
		return reply;
	}

	private Bundle weiboAuth() {
		Bundle reply = new Bundle();

		// With the token near expiry the user is sent to WeiboAuthActivity; otherwise success is
		// broadcast at once. Either way the direct reply is 0, so it says nothing about the auth
		// outcome.
		if (AccountPrefs.isTokenExpiring()) {
			Intent intent = new Intent(this, WeiboAuthActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			notifyWeiboAuthSuccess();
		}
		ResponseWriter.setErrorCode(reply, 0);

		return reply;
	}

	/**
	 * The broadcast Bundle carries only the weiboauthcallbackname key and no error code.
	 */
	private void notifyWeiboAuthSuccess() {
		LogUtil2.logDebugTag(tag, "processWeiboAuthSuccess");
		Bundle reply = new Bundle();
		reply.putString("weiboauthcallbackname", "weiboauthcallbackname_success");
		broadcast(reply);
	}

	/**
	 * Always replies with code 0 without reading the request.
	 */
	private Bundle fileSupport() {
		Bundle reply = new Bundle();
		ResponseWriter.setErrorCode(reply, 0);

		return reply;
	}

	/**
	 * Broadcasts the CTA success notice to every client before returning code 0.
	 */
	private Bundle showCta() {
		Bundle reply = new Bundle();
		notifyCtaSuccess();
		ResponseWriter.setErrorCode(reply, 0);

		return reply;
	}

	private void notifyCtaSuccess() {
		Bundle reply = new Bundle();
		reply.putString("ctacallbackname", "ctacallbackname_success");
		broadcast(reply);
	}

}
