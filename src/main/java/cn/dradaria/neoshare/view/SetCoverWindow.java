/*
 * Offers a full-screen popup for picking an image from the camera or from ImageGridActivity, with
 * a dimmed backdrop that fades in and out around a sliding content panel. A gallery tap starts
 * ImageGridActivity with request code 65. A camera tap checks the CAMERA permission, asks for it
 * through PermissionRequestActivity when it is missing, and continues in onPermissionResult; the
 * capture then writes to imagePath with request code 64. Results go to the fragment when it is
 * attached and otherwise to the activity, so the caller's onActivityResult must handle both codes.
 */
package cn.dradaria.neoshare.view;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.PermissionRequestActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.share.ImageGridActivity;
import cn.dradaria.neoshare.utils.FileUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;

@Instrumented
public class SetCoverWindow extends PopupWindow implements View.OnClickListener,PermissionRequestActivity.PermissionCallback {

    /**
     * Passed to PermissionRequestActivity together with the request code to identify this caller.
     */
    private final String tag = "SetCoverWindow";

    private View popupView;
    private View alphaView;
    private View fromCameraView;
    private View fromGalleryView;
    private View contentView;
    private TextView titleView;
    private Activity activity;
    private Fragment fragment;
    private String imagePath;
    private int titleResId;

    /**
     * onPermissionResult ignores any callback whose request code differs from this value.
     */
    private final int permissionRequestCode = 0x1001;

    /**
     * Uses the set_cover title; the other constructor takes a custom title resource.
     */
    public SetCoverWindow(Activity activity, Fragment fragment ,String imagePath ){
        this.activity = activity;
        this.fragment = fragment;
        this.imagePath = imagePath;
        this.titleResId = R.string.set_cover;
        initViews();
    }

    public SetCoverWindow(Activity activity , Fragment fragment, String imagePath,int titleResId ) {
        this.activity = activity;
        this.fragment = fragment;
        this.imagePath = imagePath;
        this.titleResId = titleResId;
        initViews();
    }

    /**
     * Both constructors set titleResId before calling this, because the title text is applied
     * here.
     */
    private void initViews() {
        popupView = LayoutInflater.from(activity).inflate(
                R.layout.set_cover_pop, null);
        contentView = popupView.findViewById(R.id.content);
        alphaView = popupView.findViewById(R.id.alpha);
        titleView = (TextView) contentView.findViewById(R.id.title);
        titleView.setText(titleResId);
        fromCameraView = contentView.findViewById(R.id.from_camera);
        fromGalleryView = contentView.findViewById(R.id.from_gallery);
        fromCameraView.setOnClickListener(this);
        fromGalleryView.setOnClickListener(this);
        // Tapping the dimmed area outside the panel closes the window through the exit animation
        // rather than at once.
        alphaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, SetCoverWindow.class);
                SetCoverWindow.this.dismissWithAnimation();
            }
        });

        this.setContentView(popupView);
        // At full-screen size the alpha view covers the whole screen, so taps outside the panel
        // land on it.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // An empty ColorDrawable background lets the focusable window react to outside touches and
        // the back key.
        this.setBackgroundDrawable(new ColorDrawable());
    }

    /**
     * Acts as a toggle: a call while the window is showing dismisses it at once, without the exit
     * animation.
     */
    public void show(View view) {
        if(!isShowing()) {
            this.showAtLocation(view, Gravity.LEFT, 0, 0);
            showEnterAnimation();
        }else{
            this.dismiss();
        }
    }

    private void showEnterAnimation() {
        Animation animation = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_enter_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        contentView.startAnimation(animation);

        // The backdrop fades to half opacity over 300 ms, and fillAfter holds it at 0.5 after the
        // animation ends instead of snapping back.
        AlphaAnimation aa = new AlphaAnimation(0.0f, 0.5f);
        aa.setDuration(300);
        aa.setFillAfter(true);
        alphaView.setBackgroundColor(activity.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(aa);
    }
    private void dismissWithAnimation() {
        Animation animation = AnimationUtils.loadAnimation(activity,
                R.anim.feedlist_more_dialog_exit_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        contentView.startAnimation(animation);

        // The reverse fade runs 200 ms from 0.5 to 0, and the window is dismissed only in
        // onAnimationEnd, so the fade plays before the popup disappears.
        AlphaAnimation aa = new AlphaAnimation(0.5f, 0.0f);
        aa.setDuration(200);
        aa.setFillAfter(true);
        aa.setInterpolator(new AccelerateInterpolator());
        alphaView.setBackgroundColor(activity.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(aa);
        // Attaching the listener right after startAnimation still catches the end, since the
        // animation runs on later frames.
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                SetCoverWindow.this.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, SetCoverWindow.class);
        int id = v.getId();
        // If no activity can handle the gallery intent, the error is only logged and the window
        // still closes.
        if(id == R.id.from_gallery){
            Intent intent = new Intent();
            intent.setClass(activity, ImageGridActivity.class);
            try {
                if(fragment != null &&fragment.isAdded()){
                    fragment.startActivityForResult(intent, 65);
                }else
                    activity.startActivityForResult(intent, 65);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            dismissWithAnimation();
        }else if(id == R.id.from_camera){
            try {
                int permis;
                // Checks the permission against the fragment's activity when a fragment was given,
                // otherwise against the activity.
                permis = ContextCompat.checkSelfPermission(fragment == null?activity:fragment.getActivity(), Manifest.permission.CAMERA);
                if (permis != PackageManager.PERMISSION_GRANTED) {
                    // When the permission is missing, capture continues later through
                    // onPermissionResult with this window as the callback, and the window stays
                    // open meanwhile.
                    PermissionRequestActivity.requestPermissions(activity, permissionRequestCode,
                            tag, new String[]{Manifest.permission.CAMERA}, this);
                } else
                    startCameraCapture();
            } catch (Exception e) {
                // Any failure in the permission check or the camera launch is only logged, and the
                // window stays open.
                e.printStackTrace();
                }
        }
    }
    /**
     * EXTRA_OUTPUT points the camera app at the URI that FileUtil builds for imagePath, so the
     * full photo is written there rather than returned as a small bitmap.
     */
    private void startCameraCapture(){
        File dirFile = new File(imagePath);
        Uri uri = FileUtil.getFileUri(dirFile);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(fragment != null && fragment.isAdded()){
            fragment.startActivityForResult(intent, 64);
        }else
            activity.startActivityForResult(intent, 64);
        dismissWithAnimation();
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permission, int[] grantResults) {
        if(permissionRequestCode == requestCode){
            // Only the first grant result is checked, since a single permission was requested. A
            // denial shows a toast that puts the camera string into the have_no_permission text.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraCapture();
            }else{
                Resources resources = fragment!= null?fragment.getActivity().getResources():activity.getResources();
                ToastUtil.showToast(String.format(resources.getString(R.string.have_no_permission),
                        resources.getString(R.string.camera)));
            }
        }
    }
}
