/*
 * Lets the user pick a time range from a local video file, given as the "Url" extra, and passes it
 * on to the share screen. onCreate reads the duration, sizes the player to the first frame, opens
 * the video and starts a worker thread that decodes FRAME_NUM strip frames and posts them to
 * mHandler. Drag callbacks from the frame strip turn pixel positions into mStartTime and mEndTime
 * in milliseconds. After a 300 ms debounce, mHandler replays that range and schedules a pause at
 * its end. next() checks the length, saves a cover JPEG and records the range on the feed's sender
 * info before opening the share screen.
 */
package cn.dradaria.neoshare.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.FeedSenderManager;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class TrimVideoActivity extends AbstractActivity {
	private static final int MSG_GET_FRAMES = 0;
	private static final int MSG_START_TIME_CHANGED = 1;
	private static final int MSG_END_TIME_CHANGED = 2;
	private static final int MSG_PLAY_TIME_CHANGED = 3;
	private static final int MSG_STOP_PLAY = 5;
	private static final int MSG_HIDE_DIALOG = 6;
	private View mProgressLayout;
	private WindowManager windowManager;
	/**
	 * Number of thumbnails decoded for the strip; getFrames divides by it to space them and
	 * addFrame receives it as the expected total.
	 */
	private int FRAME_NUM = 7;
	private ViedoFrameView mVideoFrameView;
	private VideoView mVideoView;
	/**
	 * Full duration in ms from VideoFrameUtils; a value of 0 or less sends the user back to the
	 * tab screen instead of showing the editor.
	 */
	private long mVideoTime;
	/**
	 * Selected range and preview position, all in ms of video time; mEndTime starts equal to
	 * mVideoTime, so an untouched selection covers the whole clip.
	 */
	private long mStartTime = 0;
	private long mEndTime;
	private long mPlayTime;
	private ImageView mCoverView;
	private String mFilePath;
	private String mPostFeedId;
	private TextView mCutTimeTv;
	private TextView mAllTimeTv;
	private ImageView mPlayIcon;
	/**
	 * Last non-null strip frame, written by the frame thread and reused when a frame cannot be
	 * decoded, so the strip still receives one message per requested frame.
	 */
	private Bitmap mLastFrame;
	/**
	 * Player callbacks: playback progress moves the strip's play marker, and player state changes
	 * drive the play icon and the cover image.
	 */
	private VideoListener mMediaPlayerListener = new VideoListener() {
		@Override
		public void onProgressChanged(int currentProgress, int totalProgress) {
			mVideoFrameView.setPlayProgress(currentProgress, totalProgress);
		}

		@Override
		public void onVideoSizeChanged(int width, int height) {
		}

		@Override
		public void onPrepared() {
			mVideoView.seekTo(0);
		}

		@Override
		public void onCompletion() {
		}

		@Override
		public void onError() {
		}

		@Override
		public void onBufferingUpdate(int percent) {
		}

		@Override
		public void onStateChange(int state) {
			// state 4: paused, state 3: playing
			if (state == 4) {
				mPlayIcon.setVisibility(View.VISIBLE);
			} else if (state == 3) {
				// The cover bitmap set in updateVideoViewSize stays over the player until playback
				// first starts.
				if (mCoverView.getVisibility() == View.VISIBLE) {
					mCoverView.setVisibility(View.INVISIBLE);
				}
				mPlayIcon.setVisibility(View.GONE);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(this.getClass().getName());
		super.onCreate(savedInstanceState, false);
		setContentView(R.layout.trim_view_activity);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		findViewById(R.id.trimvideo_next_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v,
								TrimVideoActivity.class);
						next();
					}
				});
		findViewById(R.id.trimvideo_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v,
								TrimVideoActivity.class);
						onBackPressed();
					}
				});
		setWhiteTitleStyle();
		mFilePath = getIntent().getStringExtra("Url");
		mVideoTime = VideoFrameUtils.getVideoTime(mFilePath);
		if (videoTimeAvaiable(mVideoTime)) {
			mEndTime = mVideoTime;
			mPlayIcon = (ImageView) findViewById(R.id.play_status);
			mVideoView = (VideoView) findViewById(R.id.videoview);
			mCoverView = (ImageView) findViewById(R.id.cover_view);
			// Must run after the views are found and before openVideo, since it sizes both
			// mVideoView and mCoverView and fills the cover.
			updateVideoViewSize();
			openVideo();
			mVideoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v,
							TrimVideoActivity.class);
					// A tap while stopped pauses and seeks to the range start; 300 ms later
					// MSG_END_TIME_CHANGED plays the range from mStartTime. A tap while playing
					// does nothing here.
					if (!mVideoView.isPlaying()) {
						if (mHandler != null) {
							Message message = mHandler.obtainMessage(MSG_END_TIME_CHANGED);
							mHandler.removeMessages(MSG_END_TIME_CHANGED);
							mHandler.sendMessageDelayed(message, 300);
							mVideoView.pause();
							mVideoView.seekTo((int) mStartTime);
						}
					}
				}
			});
			mCutTimeTv = (TextView) findViewById(R.id.cut_time);
			mAllTimeTv = (TextView) findViewById(R.id.all_time);
			mCutTimeTv.setText(getString(R.string.cut2)
					+ caculateTime(mEndTime - mStartTime));
			mAllTimeTv.setText(caculateTime(mStartTime) + "/"
					+ caculateTime(mVideoTime));
			mVideoFrameView = (ViedoFrameView) findViewById(R.id.video_frame_view);
			mVideoFrameView.setVisibility(View.VISIBLE);
			mVideoFrameView
					.setFrameListener(new IDragListener() {
						@Override
						public void onTouchRelase() {

						}

						@Override
						public void onStartTimeChanged(int start, int end,
								int totalWidth) {
							Log.e("vidtrim", "onStartTimeChanged left" + start
									+ "  right " + end + " total");
							// Clamps the handle positions to the strip, then scales them to ms in
							// long arithmetic; with totalWidth 700 and mVideoTime 35000, start 140
							// gives 7000 ms.
							if (start < 0) {
								start = 0;
							}
							if (end > totalWidth) {
								end = totalWidth;
							}
							mStartTime = start * mVideoTime / totalWidth;
							mEndTime = end * mVideoTime / totalWidth;
							if (mHandler != null) {
								Message message = mHandler
										.obtainMessage(MSG_START_TIME_CHANGED);
								// Removing the pending message first debounces a drag, so only the
								// last change within 300 ms restarts playback.
								mHandler.removeMessages(MSG_START_TIME_CHANGED);
								mHandler.sendMessageDelayed(message, 300);
							}

							// Shows the new start frame at once while the delayed message is still
							// pending.
							mVideoView.pause();
							mVideoView.seekTo((int) mStartTime);
							mCutTimeTv
									.setText(getString(R.string.cut2)
											+ caculateTime(mEndTime
													- mStartTime));
							mAllTimeTv.setText(caculateTime(mStartTime) + "/"
									+ caculateTime(mVideoTime));
							Log.e("vidtrim", "start time" + mStartTime);
						}

						@Override
						public void onEndTimeChanged(int start, int end,
								int totalWidth) {
							Log.e("vidtrim", "onEndTimeChanged left" + start
									+ "  right " + end + " total " + totalWidth);
							if (start < 0) {
								start = 0;
							}
							if (end > totalWidth) {
								end = totalWidth;
							}
							mStartTime = start * mVideoTime / totalWidth;
							mEndTime = end * mVideoTime / totalWidth;
							if (mHandler != null) {
								Message message = mHandler
										.obtainMessage(MSG_END_TIME_CHANGED);
								mHandler.removeMessages(MSG_END_TIME_CHANGED);
								mHandler.sendMessageDelayed(message, 300);
								// Seeks to the end position so the frame under the right handle is
								// visible; the delayed message then plays from mStartTime, not
								// from mEndTime.
								mVideoView.pause();
								mVideoView.seekTo((int) mEndTime);
							}
							mCutTimeTv
									.setText(getString(R.string.cut2)
											+ caculateTime(mEndTime
													- mStartTime));
							mAllTimeTv.setText(caculateTime(mStartTime) + "/"
									+ caculateTime(mVideoTime));
							Log.e("vidtrim", "start time" + mStartTime);
						}

						@Override
						public void onPlayTimeChanged(int currentPosition,
								int totalLength) {
							// Maps the play marker to ms the same way as the handles; playback
							// resumes from there and stops at mEndTime.
							mPlayTime = currentPosition * mVideoTime
									/ totalLength;
							if (mHandler != null) {
								Message message = mHandler
										.obtainMessage(MSG_PLAY_TIME_CHANGED);
								mHandler.removeMessages(MSG_PLAY_TIME_CHANGED);
								mHandler.sendMessageDelayed(message, 300);
							}

							mVideoView.pause();
							mVideoView.seekTo((int) mPlayTime);
							Log.e("vidtrim", "play time" + mPlayTime);
						}
					});
			// Frame grabbing runs off the main thread; strip frames come back through mHandler as
			// MSG_GET_FRAMES.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Probes the first frame; if it cannot be decoded, no strip frames are
					// requested at all.
					Bitmap bitmap = VideoFrameUtils
							.getFrameAtTime(mFilePath, 0);
					if(bitmap != null){
						getFrames(mFilePath, FRAME_NUM);
					}
				}
			}).start();

			mPostFeedId = getIntent().getStringExtra("feed_id");
			// Without a feed_id extra, a new sender info is created, and its id is then used for
			// the cover, the video and the share screen.
			if (mPostFeedId == null) {
				FeedSenderInfo info = ShareManager.getInstance()
						.createSenderInfo();
				info.recordErrorCode(2);
				mPostFeedId = info.getFeedId();
			}
		} else {
			// This branch leaves the player views unset, which is why onResume and onDestroy check
			// mVideoView for null.
			ToastUtil.showToast(R.string.video_load_error);
			enterFragmentTabActivity();
			finish();
		}

		ActivityInfo.endTraceActivity(this.getClass().getName());
	}

	@Override
	protected void onResume() {
		ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass()
				.getName());
		super.onResume();
		if (mVideoView != null) {
			mVideoView.resume();
			// The play icon is shown on every resume; onStateChange hides it once playback reports
			// state 3.
			mPlayIcon.setVisibility(View.VISIBLE);
		}

		ActivityInfo.endResumeTrace(this.getClass().getName());
	}

	/**
	 * Fits the first frame's aspect ratio into the screen width and the height left after the
	 * status bar and two fixed offsets, then centres the player and the cover at the same size.
	 * Nothing changes if the frame is missing or either bound is not positive.
	 */
	public void updateVideoViewSize() {
		Bitmap bitmap = VideoFrameUtils.getFrameAtTime(mFilePath, 0);
		if (bitmap != null) {
			int maxWidth = XApplication.getDeviceWidth();
			int maxHeight = XApplication.getDeviceHeight()
					- XApplication.getStatusBarHeight() - 144 - 121;
			if (maxWidth > 0 && maxHeight > 0) {
				int videoWidth = bitmap.getWidth();
				int videoHeight = bitmap.getHeight();
				float viewRatio = (float) maxWidth / (float) maxHeight;
				float videoRatio = (float) videoWidth / (float) videoHeight;
				// Example: an area of 1080x1500 (ratio 0.72) and a 1920x1080 frame (ratio 1.78);
				// the frame is wider, so the width is 1080 and the height is 1080/1.78, about 607.
				if (videoRatio >= viewRatio) {
					videoHeight = (int) (maxWidth / videoRatio);
					videoWidth = maxWidth;
				} else {
					videoWidth = (int) (maxHeight * videoRatio);
					videoHeight = maxHeight;
				}
				if (videoWidth > 0 && videoHeight > 0) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							videoWidth, videoHeight);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					mVideoView.setLayoutParams(params);
					mCoverView.setLayoutParams(params);
					mCoverView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * With a highlighted selection, the chosen range is checked and marked for trimming; otherwise
	 * the whole video's length is checked and sent untrimmed. Both paths accept 3000 to 300000 ms
	 * inclusive.
	 */
	private void next() {
		if (mVideoFrameView.isHighlighted()) {
			Log.e("vidtrim", "stat " + mStartTime + "  end " + mEndTime);
			if (mEndTime - mStartTime < 3000) {
				ToastUtil.showToast(R.string.cut_time_short);
			} else if (mEndTime - mStartTime > 300000) {
				ToastUtil.showToast(R.string.cut_time_long);
			} else {
				LogUtil2.logErrorTag("vidtrim", "I am cutting now!!!");
				// Locks the strip so the range cannot change while the cover is saved and the
				// share screen opens.
				mVideoFrameView.setContentEnabled(false);
				CommonUtils.ensureDirExists(Constant.videoPath);
				String coverUrl = Constant.videoPath + System.currentTimeMillis()
						+ ".jpg";
				// The cover is the sync frame at the range start, and getSyncFrameAtTime receives
				// mStartTime multiplied by 1000.
				boolean success = BitmapUtil.saveBitmapWithoutCompress(coverUrl,
						VideoFrameUtils.getSyncFrameAtTime(mFilePath,
								mStartTime * 1000));
				if (!success) {
					ToastUtil.showToast(R.string.get_page_error);
				} else {
					Intent intent = new Intent(TrimVideoActivity.this,
							ShareFeedNewActivity.class);
					intent.putExtra("feed_id", mPostFeedId);
					// The list order is cover first, then video, both looked up under the same
					// feed id.
					List<Photo> photos = new ArrayList<Photo>();
					Photo photo = FeedSenderManager.getInstance()
							.findPhoto(coverUrl, mPostFeedId);
					photos.add(photo);
					Photo video = FeedSenderManager.getInstance()
							.findPhoto(mFilePath, mPostFeedId);
					photos.add(video);
					FeedSenderInfo info = ShareManager.getInstance()
							.getSenderInfo(mPostFeedId);
					// The sender info carries the range for later steps; setTrim and the start and
					// end times are set only on this path.
					info.setVideoTime(String
							.valueOf(mEndTime - mStartTime));
					info.setEncode(true);
					info.setTrim(true);
					info.setStartTime((int) mStartTime);
					info.setEndTime((int) mEndTime);
					info.setPhotos(photos);
					info.setVideoUrl(mFilePath);
					startActivity(intent);
					// Closes the image selection screens still on the stack before this one
					// finishes.
					ActivityStack.getInstance()
							.finishImageMultiSelectionActivities();
					ActivityStack.getInstance()
							.finishImageSelectionActivities();
					finish();
				}
			}
		} else {
			if (mVideoTime > 300000) {
				ToastUtil.showToast(R.string.cut_time_long);
			} else if (mVideoTime < 3000) {
				ToastUtil.showToast(R.string.cut_time_short);
			} else {
				CommonUtils.ensureDirExists(Constant.videoPath);
				String coverUrl = Constant.videoPath + System.currentTimeMillis()
						+ ".jpg";
				if (!BitmapUtil.saveBitmapWithoutCompress(coverUrl,
						VideoFrameUtils.getFrameAtTime(mFilePath, 0))) {
					ToastUtil.showToast(R.string.get_page_error);
					return;
				}
				Intent intent = new Intent(TrimVideoActivity.this,
						ShareFeedNewActivity.class);
				intent.putExtra("feed_id", mPostFeedId);
				List<Photo> photos = new ArrayList<Photo>();
				Photo photo = FeedSenderManager.getInstance().findPhoto(
						coverUrl, mPostFeedId);
				photos.add(photo);
				Photo video = FeedSenderManager.getInstance().findPhoto(
						mFilePath, mPostFeedId);
				photos.add(video);
				FeedSenderInfo info = ShareManager.getInstance().getSenderInfo(
						mPostFeedId);
				info.setVideoTime(String.valueOf(mEndTime - mStartTime));
				info.setEncode(true);
				info.setPhotos(photos);
				info.setVideoUrl(mFilePath);
				startActivity(intent);
				// Only the untrimmed path sets a result, flagging BACK_CANCEL_POST for the caller.
				Intent intent1 = new Intent();
				intent1.putExtra("BACK_CANCEL_POST", true);
				setResult(RESULT_OK, intent1);
				ActivityStack.getInstance().finishImageMultiSelectionActivities();
				ActivityStack.getInstance().finishImageSelectionActivities();
				finish();
			}
		}
	}

	private void openVideo() {
		mVideoView.setVideoPath(mFilePath, mMediaPlayerListener, false);
	}

	/**
	 * Starts the player at a position in ms; each caller pairs it with a delayed MSG_STOP_PLAY.
	 */
	private void playVideo(final int position) {
		mVideoView.start(position);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVideoView != null) {
			mVideoView.release();
		}
		// Clearing pending messages and nulling mHandler stops queued playback and makes the null
		// checks in the drag callbacks and getFrames skip further work.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		CommonUtils.clearImageBitmap(mCoverView);
	}

	/**
	 * Runs on the main thread: it adds strip frames posted by the frame thread and applies the
	 * debounced time changes.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GET_FRAMES:
				mVideoFrameView.addFrame((Bitmap) msg.obj, FRAME_NUM);
				break;
			case MSG_START_TIME_CHANGED:
				// Plays from the range start and pauses after the range length; for example, start
				// 2000 and end 8000 ms schedule MSG_STOP_PLAY after 6000 ms. Any earlier pending
				// stop is dropped first.
				playVideo((int) mStartTime);
				if (mHandler != null) {
					mHandler.removeMessages(MSG_STOP_PLAY);
					mHandler.sendEmptyMessageDelayed(MSG_STOP_PLAY,
							(int) (mEndTime - mStartTime));
				}
				break;
			case MSG_END_TIME_CHANGED:
				playVideo((int) mStartTime);
				if (mHandler != null) {
					mHandler.removeMessages(MSG_STOP_PLAY);
					mHandler.sendEmptyMessageDelayed(MSG_STOP_PLAY,
							(int) (mEndTime - mStartTime));
				}
				break;
			case MSG_PLAY_TIME_CHANGED:
				// Plays from the marker position and stops at mEndTime, so the delay is mEndTime -
				// mPlayTime.
				playVideo((int) mPlayTime);
				if (mHandler != null) {
					mHandler.removeMessages(MSG_STOP_PLAY);
					mHandler.sendEmptyMessageDelayed(MSG_STOP_PLAY,
							(int) (mEndTime - mPlayTime));
				}
				break;
			case MSG_STOP_PLAY:
				mVideoView.pause();
				break;
			case MSG_HIDE_DIALOG:
				if (TrimVideoActivity.this != null
						&& mProgressLayout != null && windowManager != null) {
					windowManager.removeView(mProgressLayout);
					mProgressLayout = null;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the worker thread and posts one MSG_GET_FRAMES per frame. The step is (1000 /
	 * FRAME_NUM) * videoLen with integer division, so a 7000 ms clip gives 142 * 7000 = 994000
	 * microseconds, and frames are taken from 0 up to 5964000, about 5.96 s.
	 */
	public void getFrames(String path, int count) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			String duration = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			long videoLen = Long.parseLong(duration);
			long step = 1000 / FRAME_NUM * videoLen;
			for (int i = 0; i < count; i++) {
				// Stops sending once onDestroy has cleared mHandler.
				if (mHandler != null) {
					Message message = mHandler.obtainMessage(MSG_GET_FRAMES);
					Bitmap bitmap = mmr.getFrameAtTime(step * i,
							MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					if(bitmap != null){
						mLastFrame = bitmap;
					}
					message.obj = mLastFrame;
					
					mHandler.sendMessage(message);
				}
			}
		} catch (Exception ex) {
			Log.e("vidtrim", "getVideoTime " + ex.getMessage());
		} finally {
			// On the SDK the app builds against, release() declares IOException.
			try {
				mmr.release();
			} catch (java.io.IOException e) {
				Log.e("vidtrim", "release " + e.getMessage());
			}
		}
	}

	/**
	 * Example: 125000 ms gives "02:05"; minutes do not wrap into hours, so 3700000 ms gives
	 * "61:40".
	 */
	public String caculateTime(long time) {
		// Formats a duration in ms as minutes:seconds.
		return String.format("%02d:%02d", time / 60000, (time / 1000) % 60);
	}

	@Override
	public void onBackPressed() {
		// While a selection is active, back resets the range to the whole clip and unlocks the
		// strip instead of leaving; the next back press leaves.
		if (mVideoFrameView.isHighlighted()) {
			mVideoFrameView.resetState();
			mStartTime = 0;
			mEndTime = mVideoTime;
			mCutTimeTv.setText(getString(R.string.cut2)
					+ caculateTime(mVideoTime));
			mAllTimeTv.setText(caculateTime(0) + "/"
					+ caculateTime(mVideoTime));
			mVideoFrameView.setContentEnabled(true);
		} else {
			super.onBackPressed();
		}
	}

	private boolean videoTimeAvaiable(long time) {
		return time > 0;
	}

	private void enterFragmentTabActivity() {
		Intent in = new Intent(this, FragmentTabsActivity.class);
		startActivity(in);
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(this.getClass().getName());
	}

	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(this.getClass().getName());
		super.onPause();
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(this.getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
