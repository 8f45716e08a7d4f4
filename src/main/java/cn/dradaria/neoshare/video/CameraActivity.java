/*
 * Runs the short-video recording screen: a SurfaceView camera preview between a top-bar fragment
 * and a bottom-bar fragment, with the CameraManager singleton doing all camera work. onCreate
 * reads the feed, label and topic extras and hands them to the bottom bar. It also picks the
 * default camera and sizes the preview and bottom bar from the device dimensions. The camera is
 * opened in onResume and released in onPause and when the surface is destroyed; both onResume and
 * every surface change run handleSurfaceChanged to configure and start the preview. Camera and
 * recording callbacks are relayed mostly to the top-bar fragment. A one-time long-press guide
 * overlay stays until a touch or back press stores a preference flag.
 */
package cn.dradaria.neoshare.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class CameraActivity extends AbstractActivity implements CameraManager.ICameraListener,
		VideoMakerBottomBarFragment.IVideoListener {
	private static final String TAG = "VideoMaker";
	private SurfaceView mSurfaceView;
	private VideoMakerBottomBarFragment mVideoMakerBtmBarFrag;
	private VideoMakerTopBarFragment mVideoMakerTopBarFrag;
	private int mCameraNums;
	private SurfaceHolder mSurfaceHolder;
	private FrameLayout mBottomView;
	/**
	 * Stays -1 until getCameraInfo picks the default camera. It is then the camera id for profile
	 * lookups, opening and switching.
	 */
	private int mCameraCurrentlyLocked = -1;
	private String mFeedId;
	private String mLabelId;
	private String mLabelName;

	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;
	private ImageView mVideoMinDurationTripView;
	private Handler mHandler;
	private View mGuidMasterView;
	private String mCircleTopicId;
	private String mCircleTopicName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState, false);
		Intent intent = this.getIntent();
		mFeedId = intent.getStringExtra("feed_id");

		mLabelId = intent.getStringExtra("label_id");
		mLabelName = intent.getStringExtra("label_name");

		mCircleTopicId = intent.getStringExtra("subject");
		mCircleTopicName = intent.getStringExtra("topic_name");
		this.setContentView(R.layout.camera);
		// Order matters: setupView fills the views used by the later steps. initFragmentContent
		// creates the bottom-bar fragment that initViewHeight uses. getCameraInfo must set the
		// camera id before setSurfaceViewHeight reads a profile for it.
		setupView();
		initFragmentContent();
		initTextureView();
		getCameraInfo();
		initViewHeight();
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	private void setupView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview_surface);
		mVideoMinDurationTripView = (ImageView) findViewById(R.id.video_min_duration_trip);
		// The hint's width is known only after layout, so its margin is set once here and the
		// listener removes itself.
		mVideoMinDurationTripView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mVideoMinDurationTripView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							mVideoMinDurationTripView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}

						// centre the hint over the minimum-duration mark (3s of a 15s bar)
						int width = mVideoMinDurationTripView.getWidth() / 2;
						// Example: device width 1080 gives 3000 * 1080 / 15000 = 216, plus 6 is
						// 222; with a hint 100 px wide (half 50), the left margin becomes 172.
						int offset = (int)(3000L * XApplication
								.getDeviceWidth() / 15000L) + 4 + 2;
						offset = offset - width;
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoMinDurationTripView
								.getLayoutParams();
						params.leftMargin = offset;
						mVideoMinDurationTripView.setLayoutParams(params);
					}
				});
		
		mBottomView = (FrameLayout) findViewById(R.id.video_maker_bottom_bar);

	}

	private void initTextureView() {
		mSurfaceHolder = mSurfaceView.getHolder();
		// Push buffers are needed for camera preview on older API levels; newer platforms set this
		// automatically and ignore the call.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Frees the camera when its preview surface goes away.
				CameraManager.INSTANCE.releaseCamera();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				LogUtil2.logErrorTag(TAG, "---------->" + "surfaceChanged");
				// surfaceChanged fires after creation and on each size change, so the preview is
				// reconfigured and restarted every time.
				handleSurfaceChanged();
			}
		});
	}

	/**
	 * The preview size, focus and antibanding settings and the display are applied before
	 * startPreview, and the camera must already be open (from onResume or switchCamera).
	 */
	private void handleSurfaceChanged() {
		setCameraPreviewSize();
		CameraManager.INSTANCE.setVideoFocusMode();
		CameraManager.INSTANCE.setAntibanding();
		CameraManager.INSTANCE.setPreviewDisplay(mSurfaceHolder);
		CameraManager.INSTANCE.setDisplayOrientation(CameraUtil.getPreviewDegree(this));

		CameraManager.INSTANCE.startPreview();
	}

	private void initFragmentContent() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		mVideoMakerTopBarFrag = VideoMakerTopBarFragment.newInstance();
		fragmentTransaction.add(R.id.video_maker_top_bar,
				mVideoMakerTopBarFrag);
		// The fragment gets this activity as its listener. Its arguments repeat the intent extras
		// read in onCreate.
		mVideoMakerBtmBarFrag = VideoMakerBottomBarFragment.newInstance(this);
		Bundle args = new Bundle();
		args.putString("feed_id", mFeedId);
		args.putString("label_id", mLabelId);
		args.putString("label_name", mLabelName);
		args.putString("subject", mCircleTopicId);
		args.putString("topic_name", mCircleTopicName);
		mVideoMakerBtmBarFrag.setArguments(args);
		fragmentTransaction.add(R.id.video_maker_bottom_bar,
				mVideoMakerBtmBarFrag);
		// Commits even after state has been saved, without throwing, at the cost of the
		// transaction possibly being lost.
		fragmentTransaction.commitAllowingStateLoss();
		// Registered here and removed in onDestroy.
		CameraManager.INSTANCE.addCameraListener(this);
	}

	private void getCameraInfo() {
		mCameraNums = CameraManager.INSTANCE.getNumberOfCameras();
		mCameraCurrentlyLocked = CameraManager.INSTANCE.getDefaultCameraId(mCameraNums);
	}

	private void initViewHeight() {
		setSurfaceViewHeight();
		setBottomBarHeight();
		
		// The flag defaults to false, so the guide shows until it has once been dismissed.
		boolean appHasRecordKey = SecurePrefs.getBoolean2(XApplication.getContext(),
				"guid_long_press_record_video_key", false);
		if (!appHasRecordKey) {
			mVideoMakerBtmBarFrag.setInGuidState(true);
			RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
			// The overlay is bottom-aligned with the bottom bar's height, so it covers exactly
			// that bar.
			int bottomHeight = mBottomView.getLayoutParams().height;
			mGuidMasterView = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.long_press_record_trip, root, false);
			mGuidMasterView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomHeight);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			root.addView(mGuidMasterView, lp);
			// The first ACTION_DOWN on the root stores the flag and hides the guide; returning
			// false leaves the touch unconsumed.
			root.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							SecurePrefs.putBoolean(XApplication.getContext(),
									"guid_long_press_record_video_key",
									true);
							mGuidMasterView.setVisibility(View.GONE);
							mVideoMakerBtmBarFrag.setInGuidState(false);
							break;
						default:
							break;
					}
					return false;
				}
			});
		}
		
	}

	public void switchCamera() {
		// With no cameras nothing happens, which also keeps the modulo below from dividing by
		// zero. Flash is turned off when leaving camera 0. The old camera is stopped and released
		// before the next one opens.
		if (mCameraNums > 0) {
			if (mCameraCurrentlyLocked == 0) {
				mVideoMakerTopBarFrag.turnOffFlash();
			}
			CameraManager.INSTANCE.stopPreview();
			CameraManager.INSTANCE.releaseCamera();
			// Cycles through ids: with two cameras 0 becomes 1 and 1 becomes 0.
			int newId = (mCameraCurrentlyLocked + 1) % mCameraNums;
			CameraManager.INSTANCE.openCamera(newId);
			mCameraCurrentlyLocked = newId;
			CameraManager.INSTANCE.setPreviewDisplay(mSurfaceHolder);
			LogUtil2.logErrorTag(TAG, "--------->switch camera");
			setCameraPreviewSize();

			// The new camera's 480P frame may differ, so the surface height is recomputed too.
			setSurfaceViewHeight();
			CameraManager.INSTANCE.setDisplayOrientation(CameraUtil.getPreviewDegree(this));
			CameraManager.INSTANCE.startPreview();
		}
	}

	/**
	 * Chooses 480P when the camera lists it, else QUALITY_HIGH, and records the choice under
	 * "camera_profile". The preview size is then the profile's frame width and height.
	 */
	private void setCameraPreviewSize() {
		CamcorderProfile profile = null;
		List<String> videoQuality = CameraUtil
				.getSupportedVideoQuality(mCameraCurrentlyLocked);
		// Supported qualities come back as strings of the profile constants, so the constant is
		// converted before contains.
		if (videoQuality.contains(Integer
				.toString(CamcorderProfile.QUALITY_480P))) {
			profile = CamcorderProfile.get(mCameraCurrentlyLocked,
					CamcorderProfile.QUALITY_480P);
			SecurePrefs.putInt(XApplication.getContext(), "camera_profile",
					CamcorderProfile.QUALITY_480P);
		} else {
			profile = CamcorderProfile.get(mCameraCurrentlyLocked,
					CamcorderProfile.QUALITY_HIGH);
			SecurePrefs.putInt(XApplication.getContext(), "camera_profile",
					CamcorderProfile.QUALITY_HIGH);
		}
		CameraManager.INSTANCE.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
	}

	public int getCurrentLockedCameraId() {
		return mCameraCurrentlyLocked;
	}

	@Override
	protected void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass()
				.getName());
		super.onResume();
		openCamera();
		// onPause released the camera, so it is reopened and the preview restarted here instead of
		// waiting for a surface callback that may not come.
		handleSurfaceChanged();
		ActivityInfo.endResumeTrace(getClass().getName());
	}

	/**
	 * CamcorderProfile.get throws RuntimeException for an unsupported quality, which triggers the
	 * QUALITY_HIGH fallback.
	 */
	private void setSurfaceViewHeight() {
		CamcorderProfile profile = null;
		try {
			profile = CamcorderProfile.get(mCameraCurrentlyLocked,
					CamcorderProfile.QUALITY_480P);
		} catch (RuntimeException e) {
			profile = CamcorderProfile.get(mCameraCurrentlyLocked,
					CamcorderProfile.QUALITY_HIGH);
			SecurePrefs.putInt(XApplication.getContext(), "camera_profile",
					CamcorderProfile.QUALITY_HIGH);
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceView
				.getLayoutParams();
		// The preview is shown in portrait, so the frame's width maps to the screen's height. For
		// example, device width 1080 with a 720x480 frame gives 1080 * 720 / 480 = 1620.
		params.height = XApplication.getDeviceWidth() * profile.videoFrameWidth
				/ profile.videoFrameHeight;
		mSurfaceView.setLayoutParams(params);
	}

	private void setBottomBarHeight() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomView
				.getLayoutParams();
		// The bottom bar takes what remains below a square of device width and the dimen_165 band;
		// for example, 1920 - 1080 - 300 = 540 if that dimension resolves to 300 px.
		params.height = XApplication.getDeviceHeight()
				- XApplication.getDeviceWidth()
				- XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_165);
		mBottomView.setLayoutParams(params);
	}

	private void openCamera() {
		CameraManager.INSTANCE.openCamera(mCameraCurrentlyLocked);
	}

	@Override
	protected void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		// The preview is stopped before release so the camera is free while the activity is
		// paused.
		CameraManager.INSTANCE.stopPreview();
		CameraManager.INSTANCE.releaseCamera();
		super.onPause();
	}

	private void showPopupWidow() {
		// Confirming deletes the temporary video and exits; cancelling only records the click.
		DialogUtils.newResourceDialog(this, R.string.give_up_short_video, R.string.ok, R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, CameraActivity.class);
				mVideoMakerBtmBarFrag.deleteTempVideo();
				directExit();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CameraActivity.class);
			}
		});
		
	}


	private void directExit() {
		// Calls the superclass finish directly, so this class's finish override and its
		// ActivityInfo.finishActivity call are skipped.
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		CameraManager.INSTANCE.removeCameraListener(this);
		// Clears the fragment's reference back to this activity.
		mVideoMakerBtmBarFrag.setVideoListener(null);
		super.onDestroy();
	}
	
	public void exit(){
		// Asks for confirmation only when a short video exists; otherwise the activity closes at
		// once.
		if (mVideoMakerBtmBarFrag.hasShortVideo()) {
			showPopupWidow();
		} else {
			directExit();
		}
	}

	@Override
	public void onBackPressed() {
		LogUtil2.logErrorTag(TAG, "------->onBackPressed");
		boolean appHasRecordKey = SecurePrefs.getBoolean2(XApplication.getContext(),
				"guid_long_press_record_video_key", false);
		// While the guide is still unseen, back only dismisses it and stores the flag; a later
		// back press exits.
		if(!appHasRecordKey) {
			SecurePrefs.putBoolean(XApplication.getContext(),
					"guid_long_press_record_video_key",
					true);
			mGuidMasterView.setVisibility(View.GONE);
			mVideoMakerBtmBarFrag.setInGuidState(false);
		} else {
			exit();
		}
		
	}

	public SurfaceHolder getHolder() {
		return mSurfaceHolder;
	}

	@Override
	public void videoDurationShort() {
		// The animations and the handler are created once and reused. The hint fades in, then
		// fades out after 1300 ms; setFillAfter keeps it faded once the fade-out ends.
		if (mFadeInAnimation == null) {
			mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_fade_in);
		}
		if (mFadeOutAnimation == null) {
			mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_fade_out);
			mFadeOutAnimation.setFillAfter(true);
		}
		mVideoMinDurationTripView.setVisibility(View.VISIBLE);
		mVideoMinDurationTripView.startAnimation(mFadeInAnimation);
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mVideoMinDurationTripView.startAnimation(mFadeOutAnimation);
			}
		}, 1300);
	}

	@Override
	public void startVideoRecording() {
		// The top bar is told which camera is active, along with the recording state.
		mVideoMakerTopBarFrag.showOperationView(true, mCameraCurrentlyLocked);
		
	}

	@Override
	public void stopVideoRecording() {
		mVideoMakerTopBarFrag.showOperationView(false, mCameraCurrentlyLocked);
	}

	@Override
	public void onFlashOn() {
		mVideoMakerTopBarFrag.updateFlashUI(true);
	}

	@Override
	public void onFlashOff() {
		mVideoMakerTopBarFrag.updateFlashUI(false);
	}

	@Override
	public void enableSwitchCamera() {
		mVideoMakerTopBarFrag.enableSwitchCamera();
	}

	@Override
	public void onCameraOpenSucc(int cameraId) {
		mVideoMakerTopBarFrag.updateCamerOpenUI(cameraId);
	}

	@Override
	public void onCameraOpenFail(int cameraId) {
		ToastUtil.showToast(R.string.camera_open_fail);
	}

	@Override
	public void finish() {
		super.finish();
		// Recorded after super.finish, so it runs only on this path, not through directExit.
		ActivityInfo.finishActivity(getClass().getName());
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
