/*
 * Runs the bottom bar of a camera screen for short videos: holding the shutter records a clip with
 * MediaRecorder into a temp MP4, and releasing it stops and keeps or discards that clip, which
 * ShortVideoMaker tracks. While recording, mHandler ticks every 30 ms to grow the progress view
 * and forces a stop past 15 s. Finishing joins the clips on a worker thread when there is more
 * than one, then crops them to a square with VideoEncoder while a progress popup shows. Encoder
 * callbacks save a cover frame and post the result to mHandler, which fills the feed sender info
 * and opens the share screen; dismissing the popup cancels encoding, with mVideoCliping guarded by
 * mLock.
 */
package cn.dradaria.neoshare.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.encode.VideoEncoder;
import cn.dradaria.neoshare.encode.VideoEncoderListener;
import cn.dradaria.neoshare.encode.VideoEncoderStruct;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.RoundProgressBar;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.VideoMakerProgressView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own touch, click, recorder and popup-dismiss listener, so every callback on this
 * screen reads and writes the same fields.
 */
@Instrumented
public class VideoMakerBottomBarFragment extends Fragment implements MediaRecorder.OnErrorListener,
		MediaRecorder.OnInfoListener, View.OnClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {

	/**
	 * Milliseconds between progress ticks; each tick adds this much to the bar, so 500 ticks reach
	 * 15000 ms.
	 */
	public static final long MSG_PROGRESS_TIME_GAP = 30;

	private static final String TAG = "VideoMaker";

	/**
	 * Message codes dispatched by mHandler's handleMessage.
	 */
	private static final int MSG_INVALIDATE_PRPGRESS = 1;

	private static final int MSG_STOP_RECORD_VIDEO = 2;

	private static final int MSG_APPEND_CLIP_VIDEO_SUCC = 3;

	private static final int MSG_APPEND_CLIP_VIDEO_FAIL = 4;

	private static final int MSG_CANEL_CLIP_VIDEO_BEGIN = 6;

	private static final int MSG_CANEL_CLIP_VIDEO_END = 7;
	
	private static final int MSG_VIDEO_CLIP_PROGRESS = 8;

	/**
	 * File name prefixes; a joined file is named videoPath + "append" + current millis + ".mp4",
	 * and the cropped file uses "clip" the same way.
	 */
	private static final String APPEND_FILE_PREX = "append";

	private static final String CLIP_FILE_PREX = "clip";

	/**
	 * Clips shorter than this many milliseconds are deleted when the shutter is released.
	 */
	private static final long CLOSE_TO_MINI_DURATION = 1000;

	/**
	 * Two-tap delete: READY once a clip exists and nothing is recording, OK after the first tap
	 * highlights the last clip, and a tap in OK removes it.
	 */
	private static final int DELETE_VIDEO_DISABLE = 0;

	private static final int DELETE_VIDEO_READY = 1;

	private static final int DELETE_VIDEO_OK = 2;

	private VideoMakerProgressView mVideoMakerProgressView;

	private ImageView mVideoDeleteIv;

	private ImageView mVideoDoneIv;

	private ImageView mShutterIv;

	/**
	 * True only between a successful MediaRecorder.start() and the stop that follows.
	 */
	private boolean mRecording = false;

	/**
	 * Written from encoder callbacks and the cancel thread under mLock; read in onDismiss to
	 * decide whether to cancel.
	 */
	private boolean mVideoCliping = false;

	private MediaRecorder mMediaRecorder;

	/**
	 * Holds the ordered list of recorded clips; onCreate also stores it as mVideoAppend.
	 */
	private ShortVideoMaker mShortVideoMaker;
	
	/**
	 * Clip being recorded or, when idle, the last kept clip; the delete button removes this one.
	 */
	private ShortVideo mShortVideo;

	/**
	 * Set on the encoding worker thread and read later by completeVideoHandle, deleteTempVideo and
	 * the success message.
	 */
	private String mAppendVideoPath = null;

	private String mClipVideoPath = null;

	/**
	 * Ticks counted since the current clip started; the bar width is this times 30 ms.
	 */
	private int mRecordCount = 0;

	private IVideoListener mVideoListener;

	private Drawable mVideoDeleteDisableDrawable;

	private Drawable mVideoDeleteReadyDrawable;

	private Drawable mVideoDeleteOkDrawable;

	private Drawable mVideoMakerDoneDisableDrawable;

	private Drawable mVideoMakerDoneEnableDrawable;

	private Drawable mShutterNormalDrawable;

	private Drawable mShutterPressDrawable;

	private int mDeleteVideoState = DELETE_VIDEO_DISABLE;

	private VideoEncoder mVideoEncoder;

	private IVideoAppend mVideoAppend;

	/**
	 * Encoder job reused between runs; the encoder callbacks and onDestroy release it and set it
	 * to null.
	 */
	private VideoEncoderStruct mVideoEncoderStruct;

	private Object mLock = new Object();

	private PopupWindow mPopupWindow;

	/**
	 * Set when the 15 s cap stops recording; while set, a shutter press starts finishing instead,
	 * and deleting a clip clears it.
	 */
	private boolean mReachMaxVideoDuration = false;

	private RoundProgressBar mRoundProgressBar;

	/**
	 * True while the progress popup is showing; it gates progress updates and whether encoding is
	 * started at all.
	 */
	private boolean mProgressShowFlag = false;

	/**
	 * Only sets the listener; callers must also set arguments holding "feed_id", because onCreate
	 * reads getArguments() with no null check.
	 */
	public static VideoMakerBottomBarFragment newInstance(IVideoListener listener) {
		VideoMakerBottomBarFragment fragment = new VideoMakerBottomBarFragment();
		fragment.setVideoListener(listener);
		return fragment;
	}

	/**
	 * Host activity, cast in onCreate, so this fragment must be attached to a CameraActivity.
	 */
	private CameraActivity mActivity;

	private String mFeedId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		mActivity = (CameraActivity) getActivity();
		mShortVideoMaker = new ShortVideoMaker();
		mVideoAppend = (IVideoAppend) mShortVideoMaker;
		mVideoEncoder = new VideoEncoder();
		mFeedId = this.getArguments().getString("feed_id");
		createVideoDir();
		ActivityInfo.endCreateFragment(getClass().getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		View root = inflater.inflate(R.layout.video_maker_btm_bar, null);

		root.setBackgroundColor(Color.parseColor("#f6f6f6"));
		mShutterIv = (ImageView) root.findViewById(R.id.shutter_btn);
		mShutterIv.setOnTouchListener(this);

		mVideoDeleteIv = (ImageView) root.findViewById(R.id.videomaker_delete);
		mVideoDeleteIv.setOnClickListener(this);


		mVideoDoneIv = (ImageView) root.findViewById(R.id.videomaker_done);
		mVideoDoneIv.setOnClickListener(this);

		mVideoMakerProgressView = (VideoMakerProgressView) root.findViewById(R.id.video_maker_progress);
		mVideoDeleteDisableDrawable = XApplication.getXResource().getDrawable(R.drawable.delete_video_disable);
		mVideoDeleteReadyDrawable = XApplication.getXResource().getDrawable(R.drawable.delete_video_ready);
		mVideoDeleteOkDrawable = XApplication.getXResource().getDrawable(R.drawable.delete_video_ok);
		mVideoMakerDoneDisableDrawable = XApplication.getXResource().getDrawable(R.drawable.videomaker_done_disable);
		mVideoMakerDoneEnableDrawable = XApplication.getXResource().getDrawable(R.drawable.videomaker_done_enable);
		mShutterNormalDrawable = XApplication.getXResource().getDrawable(R.drawable.shutter_normal);
		mShutterPressDrawable = XApplication.getXResource().getDrawable(R.drawable.shutter_pressed);

		ActivityInfo.endTraceFragment(getClass().getName());
		return root;
	}

	private boolean mInGuidState = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mInGuidState) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// With no open camera a toast is shown and false is returned, so this gesture delivers
			// no more events here.
			if (CameraManager.INSTANCE.getCamera() != null) {
				NeoLog.info(TAG, "ACTION_DOWN 1 mRecording:" + mRecording);
				if (!mRecording) {
					mShutterIv.setImageDrawable(mShutterPressDrawable);
					if (!mReachMaxVideoDuration) {
						startRecordVideo();
						NeoLog.info(TAG, "ACTION_DOWN 1 mRecording:" + mRecording);
						// Start failed: drop the recorder and point mShortVideo back at the last
						// kept clip.
						if (!mRecording) {
							releaseMediaRecorder();
							mShortVideo = mShortVideoMaker.getLastShortVideo();
							mShutterIv.setImageDrawable(mShutterNormalDrawable);
							break;
						}
						startCalcRecordingProgress();
						setVideoDeleteIvState();
						setVideoDoneIvState();
						mVideoListener.startVideoRecording();
						NeoLog.info(TAG, "ACTION_DOWN 3 mMediaRecorder:" + mMediaRecorder);
					} else {
						// At the 15 s cap a press finishes the video instead of recording.
						appendAndClipVideo();
					}
				}
			} else {
				ToastUtil.showToast(R.string.record_unavailable);
				return false;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mShutterIv.setImageDrawable(mShutterNormalDrawable);
			// When the cap was hit, the handler has already stopped recording, so release does
			// nothing more.
			if (mRecording && !mReachMaxVideoDuration) {
				stopRecordVideo();
				stopCalcProgressTime();

				// Wall-clock length of the clip; for example press at 10000 and release at 10800
				// gives 800, which is under 1000, so the file and clip are dropped with a hint.
				long duration = recordEnd - recordStart;
				
				NeoLog.info(TAG, "recordEnd:"+recordEnd+";duration:"+duration);
				
				// Null when the temp file could not be created, so only the clip list and the
				// progress bar are rolled back.
				if (mShortVideo == null) {
					resetShortVideo();
					deleteVideoProgressView();
				} else if (duration < CLOSE_TO_MINI_DURATION) {
					ToastUtil.showToast(R.string.video_duration_hint);
					deleteVideoFile(mShortVideo.getPath());
					resetShortVideo();
					deleteVideoProgressView();
				} else {
					mShortVideo.setDuration(duration);
				}
				
				setVideoDeleteIvState();
				setVideoDoneIvState();
				mVideoListener.stopVideoRecording();
				// Switching cameras is allowed again only once no clips remain.
				if (mShortVideoMaker.getShortVideoNum() == 0) {
					mVideoListener.enableSwitchCamera();
				}
			}
			break;

		}
		return true;
	}

	public void setInGuidState(boolean inGuidState) {
		this.mInGuidState = inGuidState;
	}

	/**
	 * Order matters: the recorder is set up and the camera unlocked, then the clip file is created
	 * and listed, then recording starts; on setup failure, release relocks the camera.
	 */
	private void startRecordVideo() {
		// initialize video camera
		if (prepareMediaRecorder()) {
			buildShortVideo();
			// Camera is available and unlocked, MediaRecorder is prepared,
			// now you can start recording
			recordShortVideo();
		} else {
			releaseMediaRecorder();
		}
	}

	/**
	 * A new recorder is built for each clip; the camera must be unlocked before setCamera, and the
	 * preview surface comes from the host activity's holder.
	 */
	private boolean prepareMediaRecorder() {
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setOnErrorListener(this);
		mMediaRecorder.setOnInfoListener(this);

		boolean prepared = true;
		try {
			CameraManager.INSTANCE.unLock();
		} catch (Exception e) {
			prepared = false;
			ToastUtil.showToast("camera unlock fail");
			NeoLog.debug(TAG, "camera unlock: " + e.getMessage());
		}
		if (prepared) {

			mMediaRecorder.setCamera(CameraManager.INSTANCE.getCamera());

			mMediaRecorder.setPreviewDisplay(((CameraActivity) this.getActivity()).getHolder().getSurface());

			configRecordParamters();
		}

		return prepared;
	}

	/**
	 * Sources must be set before setProfile, which sets output format, encoders and sizes from the
	 * profile; quality comes from a stored preference, with QUALITY_HIGH as the default.
	 */
	private void configRecordParamters() {
		// Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Set a CamcorderProfile

		int cameraId = CameraManager.INSTANCE.getCameraId();
		CamcorderProfile profile = CamcorderProfile.get(cameraId,
				SecurePrefs.getInt2(XApplication.getContext(), "camera_profile", CamcorderProfile.QUALITY_HIGH));
		mMediaRecorder.setProfile(profile);
		// Matches the 15000 ms cap enforced by the progress handler; onInfo ignores the recorder's
		// own limit event.
		mMediaRecorder.setMaxDuration(15 * 1000);

		// Set orientation hint for back and front camera
		if (cameraId == 0) {
			mMediaRecorder.setOrientationHint(90);
		} else if (cameraId == 1) {
			LogUtil2.logErrorTag(TAG, "----------->font camera");
			mMediaRecorder.setOrientationHint(270);
		}
	}

	/**
	 * Reset and release come before relocking the camera so preview can use it again; the field is
	 * nulled so repeat calls do nothing, and an exception leaves it as is.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.reset();
				mMediaRecorder.release();
				mMediaRecorder = null;
				CameraManager.INSTANCE.lock();
			} catch (Exception e) {
				NeoLog.debug(TAG, "release media recorder: " + e.getMessage());
			}
		}
	}

	/**
	 * A plain file at the directory path would block creating the directory, so it is deleted
	 * first.
	 */
	private void createVideoDir() {
		File videoFile = new File(Constant.videoPath);
		if (videoFile.exists() && !videoFile.isDirectory()) {
			videoFile.delete();
		}
		CommonUtils.ensureDirExists(Constant.videoPath);
	}

	/**
	 * The temp name starts with the current millis and ends in .mp4; the clip is listed with
	 * duration 0 before recording, so it already counts while recording runs. On failure
	 * mShortVideo becomes null.
	 */
	private void buildShortVideo() {
		CommonUtils.ensureDirExists(Constant.videoPath);
		File videoDirFile = new File(Constant.videoPath);
		try {
			File videoFile = File.createTempFile("" + System.currentTimeMillis(), ".mp4", videoDirFile);
			mShortVideo = new ShortVideo(0, videoFile.getAbsolutePath());
			mShortVideoMaker.addShortVideo(mShortVideo);
		} catch (IOException e) {
			e.printStackTrace();
			mShortVideo = null;
			ToastUtil.showToast(R.string.record_unavailable);
		}
	}

	/**
	 * If prepare or start throws, everything done for this clip is undone: recorder, file and list
	 * entry.
	 */
	private void recordShortVideo() {
		if (mShortVideo != null) {
			mMediaRecorder.setOutputFile(mShortVideo.getPath());
			// Prepare configured MediaRecorder
			try {
				mMediaRecorder.prepare();
				mMediaRecorder.start();
				mRecording = true;
				recordStart = System.currentTimeMillis();
				recordEnd = 0;
				NeoLog.info(TAG, "recordShortVideo");
			} catch (Exception e) {
				releaseMediaRecorder();
				deleteVideoFile(mShortVideo.getPath());
				resetShortVideo();
				ToastUtil.showToast(R.string.record_unavailable);
			}
		}
	}

	private long recordStart = 0;
	private long recordEnd = 0;

	/**
	 * Listeners and preview are detached before stop; stop can throw, for example when too little
	 * was recorded, so the flag is cleared in finally and the recorder is always released.
	 */
	private void stopRecordVideo() {
		NeoLog.info(TAG, "stopRecordVideo mRecording:" + mRecording + ";mMediaRecorder:" + mMediaRecorder);
		if (mMediaRecorder != null && mRecording) {
			try {
				recordEnd = System.currentTimeMillis();
				mMediaRecorder.setOnErrorListener(null);
				mMediaRecorder.setOnInfoListener(null);
				mMediaRecorder.setPreviewDisplay(null);
				mMediaRecorder.stop();
				NeoLog.info(TAG, "stopRecordVideo");
			} catch (Exception e) {
				NeoLog.info(TAG, "stopRecordVideo :" + e.getMessage());
				e.printStackTrace();
			} finally {
				mRecording = false;
			}
		}
		releaseMediaRecorder();
	}

	/**
	 * A new bar segment is added, the tick count reset, and the first tick sent at once.
	 */
	private void startCalcRecordingProgress() {
		mVideoMakerProgressView.setRecording(true);
		mVideoMakerProgressView.addRect();
		mRecordCount = 0;
		mHandler.sendEmptyMessage(MSG_INVALIDATE_PRPGRESS);
	}

	/**
	 * Removing queued ticks ends the self-rescheduling loop.
	 */
	private void stopCalcProgressTime() {
		mVideoMakerProgressView.setRecording(false);
		mHandler.removeMessages(MSG_INVALIDATE_PRPGRESS);
	}

	/**
	 * Recorder errors and info events, including its max-duration event, are ignored; the 15 s
	 * stop comes from the tick handler.
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.videomaker_done:
			mShortVideoMaker.getShortVideoTotalDurationAsync(new ShortVideoMaker.VideoTimeCallback() {
				@Override
				public void onVideoTimeGet(long duration) {
					if (duration >= 3000L) {
						appendAndClipVideo();
						UmengEventTracker.UpLoadPhotoEvents.selectCameraVideo();
					} else {
						mVideoListener.videoDurationShort();
					}
				}
			});
			break;

		case R.id.videomaker_delete:
			deleteVideo();
			break;

		default:
			break;
		}
	}

	/**
	 * Delete is shown only when clips exist and is disabled while recording; every call resets the
	 * two-tap state to READY or DISABLE.
	 */
	private void setVideoDeleteIvState() {
		if (mShortVideoMaker.getShortVideoNum() > 0) {
			if (mRecording) {
				mVideoDeleteIv.setImageDrawable(mVideoDeleteDisableDrawable);
				mVideoDeleteIv.setEnabled(false);
				mDeleteVideoState = DELETE_VIDEO_DISABLE;
			} else {
				mVideoDeleteIv.setImageDrawable(mVideoDeleteReadyDrawable);
				mVideoDeleteIv.setEnabled(true);
				mDeleteVideoState = DELETE_VIDEO_READY;
			}
			mVideoDeleteIv.setVisibility(View.VISIBLE);
		} else {
			mDeleteVideoState = DELETE_VIDEO_DISABLE;
			mVideoDeleteIv.setVisibility(View.GONE);
		}
	}

	/**
	 * Done stays clickable when idle even under 3000 ms, with only the disabled icon shown; the
	 * click handler checks the length again.
	 */
	private void setVideoDoneIvState() {
		if (mShortVideoMaker.getShortVideoNum() > 0) {
			mVideoDoneIv.setVisibility(View.VISIBLE);
			if (mRecording) {
				mVideoDoneIv.setImageDrawable(mVideoMakerDoneDisableDrawable);
				mVideoDoneIv.setEnabled(false);
			} else {
				mVideoDoneIv.setEnabled(true);

				if (mShortVideoMaker.getShortVideoTotalDuration() >= 3000L) {
					mVideoDoneIv.setImageDrawable(mVideoMakerDoneEnableDrawable);
				} else {
					mVideoDoneIv.setImageDrawable(mVideoMakerDoneDisableDrawable);
				}
			}
		} else {
			mVideoDoneIv.setVisibility(View.GONE);
		}
	}

	/**
	 * First tap arms and highlights the last bar segment; second tap deletes that clip's file,
	 * list entry and bar, and lifts the 15 s cap.
	 */
	private void deleteVideo() {
		if (mDeleteVideoState == DELETE_VIDEO_READY) {
			mDeleteVideoState = DELETE_VIDEO_OK;
			mVideoDeleteIv.setImageDrawable(mVideoDeleteOkDrawable);
			mVideoMakerProgressView.highlightCurrentRect();
		} else if (mDeleteVideoState == DELETE_VIDEO_OK) {
			mVideoMakerProgressView.removeCurrentRect();

			deleteVideoFile(mShortVideo.getPath());
			resetShortVideo();
			setVideoDeleteIvState();
			setVideoDoneIvState();

			mReachMaxVideoDuration = false;

			if (mShortVideoMaker.getShortVideoNum() == 0) {
				mVideoListener.enableSwitchCamera();
			}
		}
	}

	/**
	 * Removes the current clip and makes the new last clip current, so repeated deletes walk back
	 * through the list.
	 */
	private void resetShortVideo() {
		mShortVideoMaker.removeShortVideo(mShortVideo);
		mShortVideo = mShortVideoMaker.getLastShortVideo();
	}
	
	private void deleteVideoFile(String filePath) {
		FileUtil.deleteFile(filePath);
	}

	private void deleteVideoProgressView() {
		mVideoMakerProgressView.removeCurrentRect();
	}

	public boolean hasShortVideo() {
		return mShortVideoMaker.getShortVideoNum() > 0;
	}

	/**
	 * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
	 * builds this fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INVALIDATE_PRPGRESS:
				// Re-posting before the work keeps ticks flowing until stopCalcProgressTime
				// removes them; for example 100 ticks set the bar to 3000 ms, and passing 15000 ms
				// posts a stop.
				sendEmptyMessageDelayed(MSG_INVALIDATE_PRPGRESS, MSG_PROGRESS_TIME_GAP);
				mRecordCount++;
				mVideoMakerProgressView.setVideoProgressRectWidth(((long) mRecordCount * MSG_PROGRESS_TIME_GAP));
				if (mVideoMakerProgressView.getVideoProgressRectTime() > 15000L) {
					mHandler.sendEmptyMessage(MSG_STOP_RECORD_VIDEO);
				}
				break;

			case MSG_STOP_RECORD_VIDEO:
				// Hard stop at the cap: recording ends, the bar freezes, buttons refresh, and
				// finishing starts without a shutter press.
				mReachMaxVideoDuration = true;
				mShutterIv.setImageDrawable(mShutterNormalDrawable);
				stopRecordVideo();
				stopCalcProgressTime();
				mRecording = false;
				mVideoListener.stopVideoRecording();
				setVideoDeleteIvState();
				setVideoDoneIvState();
				appendAndClipVideo();
				break;

			case MSG_APPEND_CLIP_VIDEO_SUCC:
				if (mProgressShowFlag) {
					mRoundProgressBar.setProgress(100);
				}
				// A media scan broadcast is sent for the cropped file before leaving the camera
				// screen.
				XApplication.getContext().sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mClipVideoPath))));
				// The message text is "clipPath,coverPath,duration" built by completeVideoHandle.
				startShareFeedPreviewActivity((String) msg.obj);
				mActivity.finish();
				break;

			case MSG_APPEND_CLIP_VIDEO_FAIL:
				hideDialog();
				ToastUtil.showToast(R.string.save_video_fail);
				break;

			// Done is disabled while a cancel is running and enabled again when it ends.
			case MSG_CANEL_CLIP_VIDEO_BEGIN:
				mVideoDoneIv.setEnabled(false);
				break;

			case MSG_CANEL_CLIP_VIDEO_END:
				mVideoDoneIv.setEnabled(true);
				break;
				
			case MSG_VIDEO_CLIP_PROGRESS:
				if (mProgressShowFlag) {
					int progress = (Integer) msg.obj;
					mRoundProgressBar.setProgress(progress);
				}
				break;
			}
		}
	};

	/**
	 * Parts after the split: [0] cropped video path, [1] cover path, [2] duration in ms. Nothing
	 * happens for empty text or a finishing activity.
	 */
	private void startShareFeedPreviewActivity(String str) {
		if (!TextUtils.isEmpty(str)) {
			if (!mActivity.isFinishing()) {
				String strs[] = str.split(",");
				FeedSenderInfo senderInfo = ShareManager.getInstance().getSenderInfo(mFeedId);
				senderInfo.setVideoUrl(strs[0]);
				senderInfo.setVideoTime(strs[2]);
				senderInfo.recordErrorCode(2);
				senderInfo.setEncode(false);
				ArrayList<Photo> photoList = new ArrayList<Photo>();
				// The photo list holds the cover first and the video second, both looked up under
				// the current feed id.
				photoList.add(FeedSenderManager.getInstance().findPhoto(strs[1], mFeedId));
				photoList.add(FeedSenderManager.getInstance().findPhoto(strs[0], mFeedId));
				senderInfo.setPhotos(photoList);

				Intent intent = new Intent(XApplication.getContext(), ShareFeedNewActivity.class);
				intent.putExtra("VIDEO_COVER", strs[1]);
				intent.putExtra("feed_id", mFeedId);
				startActivity(intent);
				ActivityStack.getInstance().finishImageMultiSelectionActivities();
				ActivityStack.getInstance().finishImageSelectionActivities();
			}
		}
	}

	/**
	 * Shows the progress popup, then does the file work on a new thread so the UI thread is not
	 * blocked.
	 */
	private void appendAndClipVideo() {
		showDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With one clip its file is used as is; with more, they are joined in list
					// order into a new file.
					if (needAppend()) {
						mAppendVideoPath = Constant.videoPath + APPEND_FILE_PREX + System.currentTimeMillis() + ".mp4";
						mVideoAppend.appendVideo(mShortVideoMaker.getValidateShortVideoPaths(), mAppendVideoPath);
					} else {
						mAppendVideoPath = mShortVideoMaker.getLastShortVideo().getPath();
					}

					mClipVideoPath = Constant.videoPath + CLIP_FILE_PREX + System.currentTimeMillis() + ".mp4";

					int appendVideoHeight = VideoFrameUtils.getVideoHeight(mAppendVideoPath);
					int appendVideoWdith = VideoFrameUtils.getVideoWdith(mAppendVideoPath);
					// The crop is a square on the shorter side; a 1280x720 source gives 720x720,
					// with rescale off.
					int clipSide = Math.min(appendVideoHeight, appendVideoWdith);

					if (mVideoEncoderStruct == null) {
						mVideoEncoderStruct = new VideoEncoderStruct();
					}

					mVideoEncoderStruct.srcFileName = mAppendVideoPath;
					mVideoEncoderStruct.destFileName = mClipVideoPath;
					mVideoEncoderStruct.height = clipSide;
					mVideoEncoderStruct.width = clipSide;
					mVideoEncoderStruct.rescale = false;

					mVideoEncoderStruct.supportBreakPoint = true;
					// onError and onComplete release and null the job; onComplete then builds the
					// cover and posts success, and onStop only re-enables Done.
					mVideoEncoderStruct.videoEncoderListener = new VideoEncoderListener() {
						@Override
						public void onStart() {
							LogUtil2.logErrorTag(TAG, "------>onStart");
							synchronized (mLock) {
								mVideoCliping = true;
							}
						}

						@Override
						public void onProgress(int progress) {
							mHandler.obtainMessage(MSG_VIDEO_CLIP_PROGRESS, progress).sendToTarget();
						}

						@Override
						public void onError(int arg0) {
							mVideoEncoder.releaseVideoStruct(mVideoEncoderStruct);
							mVideoEncoderStruct = null;
							synchronized (mLock) {
								LogUtil2.logErrorTag(TAG, "----->onError arg0: " + arg0);
								mVideoCliping = false;
								mHandler.sendEmptyMessage(MSG_APPEND_CLIP_VIDEO_FAIL);
							}
						}

						@Override
						public void onComplete() {
							LogUtil2.logErrorTag(TAG, "------>onComplete");
							mVideoEncoder.releaseVideoStruct(mVideoEncoderStruct);
							mVideoEncoderStruct = null;
							synchronized (mLock) {
								mVideoCliping = false;
							}

							completeVideoHandle();

						}

						@Override
						public void onStop() {
							LogUtil2.logErrorTag(TAG, "------->onStop");
							mHandler.sendEmptyMessage(MSG_CANEL_CLIP_VIDEO_END);
						}
					};

					mVideoEncoder.createVideoStruct(mVideoEncoderStruct);

					// Encoding starts only if the popup is still showing; stale success messages
					// are removed first.
					if (mProgressShowFlag) {
						mHandler.removeMessages(MSG_APPEND_CLIP_VIDEO_SUCC);
						mVideoEncoder.encodeVideoStruct(mVideoEncoderStruct);
					} 
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_APPEND_CLIP_VIDEO_FAIL);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_APPEND_CLIP_VIDEO_FAIL);
				}
			}
		}).start();
	}

	/**
	 * Runs from the encoder's completion callback: temp clips are deleted, the first frame of the
	 * cropped file is saved as a JPEG cover, and the combined result is posted.
	 */
	private void completeVideoHandle() {
		LogUtil2.logErrorTag(TAG, "--------->completeVideoHandle: " + mProgressShowFlag);
		deleteTempVideo();

		Bitmap firstFrame = VideoFrameUtils.getSyncFrameAtTime(mClipVideoPath, 0);
		String coverPath = Constant.videoPath + System.currentTimeMillis() + ".jpg";
		BitmapUtil.saveBitmapWithoutCompress(coverPath, firstFrame);
		firstFrame.recycle();

		long duration = VideoFrameUtils.getVideoTime(mClipVideoPath);
		Message msg = mHandler.obtainMessage(MSG_APPEND_CLIP_VIDEO_SUCC);
		
		LogUtil2.logErrorTag(TAG, "------->mAppendVideoPath: " + mClipVideoPath);
		LogUtil2.logErrorTag(TAG, "------->mCoverBmpPath: " + coverPath);
		LogUtil2.logErrorTag(TAG, "------->duration: " + duration);
		
		msg.obj = mClipVideoPath + "," + coverPath + "," + duration;
		mHandler.sendMessage(msg);
	}

	/**
	 * Deletes each listed clip file, empties the list, then deletes the joined file if a path was
	 * set.
	 */
	public void deleteTempVideo() {
		int validateNum = mShortVideoMaker.getShortVideoNum();
		for (int i = 0; i < validateNum; ++i) {
			FileUtil.deleteFile(mShortVideoMaker.getShortVideo(i).getPath());
		}
		mShortVideoMaker.clear();
		if (!TextUtils.isEmpty(mAppendVideoPath)) {
			FileUtil.deleteFile(mAppendVideoPath);
		}
	}

	/**
	 * Callbacks to the host screen for recording state, too-short videos and camera switching.
	 */
	public interface IVideoListener {
		void videoDurationShort();

		void startVideoRecording();

		void stopVideoRecording();

		void enableSwitchCamera();
	}

	public void setVideoListener(IVideoListener videoListener) {
		mVideoListener = videoListener;
	}

	/**
	 * Joins the given video files in order into outputPath; ShortVideoMaker provides it through
	 * the cast in onCreate.
	 */
	public interface IVideoAppend {
		void appendVideo(String[] video, String outputPath) throws IOException;
	}

	/**
	 * Hiding the popup fires onDismiss, which may start a cancel; pending messages are dropped,
	 * and the encoder job is released under mLock so it cannot race the cancel thread.
	 */
	@Override
	public void onDestroy() {
		hideDialog();
		mHandler.removeCallbacksAndMessages(null);
		synchronized (mLock) {
			if (mVideoEncoder != null) {
				if (mVideoEncoderStruct != null) {
					mVideoEncoder.releaseVideoStruct(mVideoEncoderStruct);
					mVideoEncoderStruct = null;
				}
				mVideoEncoder = null;
			}
		}

		super.onDestroy();
	}

	/**
	 * The flag is set before showing so progress and the start of encoding are accepted; progress
	 * resets to 0 on each show.
	 */
	private void showDialog() {
		if (mPopupWindow == null) {
			initPopup();
		}
		mProgressShowFlag = true;
		mPopupWindow.showAtLocation(mShutterIv, Gravity.LEFT, 0, 0);
		mRoundProgressBar.setProgress(0);
		mPopupWindow.setOnDismissListener(this);
	}

	/**
	 * With a background drawable, focus and outside touch, a tap outside or the back key dismisses
	 * the popup, and that cancels encoding through onDismiss.
	 */
	private void initPopup() {
		mPopupWindow = new PopupWindow(mActivity);
		View view = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.video_progress_dialog, null);
		mRoundProgressBar = (RoundProgressBar) view.findViewById(R.id.video_deal_progress);
		mPopupWindow.setContentView(view);
		mPopupWindow.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable());
	}

	/**
	 * Nulling the popup makes the next showDialog build a new one.
	 */
	private void hideDialog() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	@Override
	public void onDismiss() {
		mProgressShowFlag = false;
		if (mVideoCliping) {
			cancelClipVideo();
		}
	}

	/**
	 * Stopping runs on its own thread under mLock, rechecking the flag there, so a finish or error
	 * callback in between turns the cancel into a no-op.
	 */
	private void cancelClipVideo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {
					if (mVideoCliping && mVideoEncoder != null) {
						LogUtil2.logErrorTag(TAG, "stop clip video");
						mHandler.sendEmptyMessage(MSG_CANEL_CLIP_VIDEO_BEGIN);
						mVideoCliping = false;
						mVideoEncoder.stopEncodeVideoStruct(mVideoEncoderStruct);
						mHandler.sendEmptyMessage(MSG_CANEL_CLIP_VIDEO_END);
					}
				}
			}
		}).start();
	}

	/**
	 * Joining is needed only with two or more clips.
	 */
	private boolean needAppend() {
		return mShortVideoMaker.getShortVideoNum() > 1;
	}

	/**
	 * Tracing hooks around the lifecycle calls; they do not change recording state.
	 */
	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
