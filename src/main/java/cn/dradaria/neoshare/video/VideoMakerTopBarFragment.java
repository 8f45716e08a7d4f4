/*
 * Top bar over the camera recording screen with finish, flash and camera-switch buttons. onClick
 * routes each button either to the hosting CameraActivity or to CameraManager.INSTANCE. A flash
 * change is a two-step handshake: switchFlash or turnOffFlash asks CameraManager for the change
 * and sets mFlashHandling, and further requests are ignored until updateFlashUI records the
 * confirmed state and clears that flag. The inflated view is kept in mView and reused across
 * onCreateView calls while it still has a parent. The host calls the visibility helpers to hide
 * the controls and to show the flash icon only for the back camera.
 */
package cn.dradaria.neoshare.video;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
/**
 * 视频录制顶部操作栏
 *
 */
public class VideoMakerTopBarFragment extends Fragment implements OnClickListener {

	private ImageView mFlashOnOffIv ;
	private ImageView mSwitchFrontBackCameraIv ;
	private View mView ;
	private TextView mFinishTv;
	/**
	 * Cast in onCreate, so the fragment must be attached to a CameraActivity or the cast throws.
	 */
	private CameraActivity mActivity;
	private static final int FLASH_ON = 0;
	private static final int FLASH_OFF = 1;
	/**
	 * Last flash state confirmed through updateFlashUI, not the state most recently requested.
	 */
	private int mFlashState = FLASH_OFF;
	/**
	 * True from a flash request until updateFlashUI confirms it; while set, switchFlash and
	 * turnOffFlash do nothing.
	 */
	private boolean mFlashHandling = false;
	public static VideoMakerTopBarFragment newInstance() {
		return new VideoMakerTopBarFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(this.getClass().getName());
		super.onCreate(savedInstanceState);
		mActivity = (CameraActivity) getActivity();
		ActivityInfo.endCreateFragment(this.getClass().getName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(this.getClass().getName());
		// A kept view still attached to an old container is detached and reused; a null view, or a
		// kept view with no parent, leads to a fresh inflate.
		if (mView != null && mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		} else {
			mView = setupView(inflater);
		}
		// Runs on every view creation so the flash button follows the device's flash feature.
		initShutterState();
		ActivityInfo.endTraceFragment(this.getClass().getName());
		return mView;
	}
	
	@Override
	public void onResume() {
		
		ActivityInfo.resumeActivity(this.getClass().getName(),this.getClass().getName());
		super.onResume();
		// Only the off case is synced here; it resets the icon and mFlashState and also clears any
		// pending mFlashHandling.
		if (Camera.Parameters.FLASH_MODE_OFF.equals(CameraManager.INSTANCE.getFlashMode())) {
			updateFlashUI(false);
		}
		ActivityInfo.endResumeTrace(this.getClass().getName());
	}

	private View setupView(LayoutInflater inflater) {
		// Inflated without a parent; onCreateView returns it for the framework to attach.
		View view = inflater.inflate(R.layout.video_maker_top_bar, null);
		mFinishTv = (TextView) view.findViewById(R.id.finish);
		mFinishTv.setOnClickListener(this);
		mFlashOnOffIv = (ImageView) view.findViewById(R.id.shutter_on_off);
		mFlashOnOffIv.setOnClickListener(this);
		
		mSwitchFrontBackCameraIv = (ImageView) view.findViewById(R.id.switch_camera);
		mSwitchFrontBackCameraIv.setOnClickListener(this);
		
		return view;
	}
	
	private void initShutterState() {
		PackageManager pm = XApplication.getContext().getPackageManager();
		// Devices without a flash get a disabled button, so its taps never reach switchFlash.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			mFlashOnOffIv.setEnabled(false);
		} else {
			mFlashOnOffIv.setEnabled(true);
			mFlashOnOffIv.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(final View v) {
		CrashTrail.getInstance().onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.finish:
				if (mActivity != null && !mActivity.isFinishing()) {
					mActivity.exit();
				}
				break;
			case R.id.switch_camera:
				 mActivity.switchCamera();
				
				break;
			case R.id.shutter_on_off:
				switchFlash();
				break;
			default:
				break;
		}
	}
	
	public void switchFlash() {
		if (!mFlashHandling) {
			mFlashHandling = true;
			// Example: with mFlashState FLASH_OFF, a tap calls setFlashOn and sets mFlashHandling;
			// a second tap before updateFlashUI(true) is ignored.
			if (mFlashState == FLASH_OFF) {
				CameraManager.INSTANCE.setFlashOn();
			} else if (mFlashState == FLASH_ON) {
				CameraManager.INSTANCE.setFlashOff();
			}
		}
	}
	
	public void turnOffFlash() {
		// Turns the flash off only when it is confirmed on and no change is pending; otherwise
		// nothing happens.
		if (!mFlashHandling 
				&& mFlashState == FLASH_ON) {
			mFlashHandling = true;
			CameraManager.INSTANCE.setFlashOff();
		}
	}
	public void updateCamerOpenUI(int cameraId){
		// Flash control is shown for the back camera only; any other id leaves its visibility
		// unchanged.
		if(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK){
			mFlashOnOffIv.setVisibility(View.VISIBLE);
		}else if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
			mFlashOnOffIv.setVisibility(View.GONE);
		}
	}
	/**
	 * Both branches clear mFlashHandling so the next tap is accepted; the icon's selected state
	 * mirrors the flash.
	 */
	public void updateFlashUI(boolean flashOpen) {
		if (flashOpen) {
			mFlashHandling = false;
			mFlashState = FLASH_ON;
			mFlashOnOffIv.setSelected(true);
		} else {
			mFlashHandling = false;
			mFlashState = FLASH_OFF;
			mFlashOnOffIv.setSelected(false);
		}
	}
	
	/**
	 * hide true hides all three controls; false shows finish, shows flash for the back camera
	 * only, and keeps the switch button invisible but laid out.
	 */
	public void showOperationView(boolean hide ,int cameraId) {
		if (hide) {
			mFinishTv.setVisibility(View.GONE);
			mFlashOnOffIv.setVisibility(View.GONE);
			mSwitchFrontBackCameraIv.setVisibility(View.GONE);
		} else {
			mFinishTv.setVisibility(View.VISIBLE);
			if(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK){
				mFlashOnOffIv.setVisibility(View.VISIBLE);
			}else if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
				mFlashOnOffIv.setVisibility(View.GONE);
			}
			mSwitchFrontBackCameraIv.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Undoes the INVISIBLE state that showOperationView(false, ...) leaves on the switch button.
	 */
	public void enableSwitchCamera() {
		mSwitchFrontBackCameraIv.setVisibility(View.VISIBLE);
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
