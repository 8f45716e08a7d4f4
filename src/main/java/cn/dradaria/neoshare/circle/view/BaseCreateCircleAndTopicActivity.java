/*
 * Builds the shared screen for creating a circle or topic: name and description inputs, a cover
 * image, an agreement row and a Next button. onCreate runs setupToolbar, then inflates the layout,
 * binds the views and calls the hooks in initSteps in a fixed order; subclasses fill those hooks
 * in. Next calls onSubmit only when nameFilled, descFilled and agreementAccepted are all true. The
 * cover goes through a chain of activity results: request 64 (camera photo) or 65 (gallery pick)
 * starts a crop with request 66, and request 66 decodes the cropped file into coverView.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.view.SetCoverWindow;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;

@Instrumented
public class BaseCreateCircleAndTopicActivity extends AbstractActivity implements View.OnClickListener{
    protected TextView nameView;
    protected EditText nameInput;
    protected TextView descView;
    protected EditText descInput;
    protected ImageView progressView;

    protected TextView nextView;
    protected TextView defaultCoverView;
    protected ImageView coverView;

    /**
     * File path for the camera photo; prepareCoverImage sets a new one each time, and request 64
     * reads it back.
     */
    protected String coverPath;
    /**
     * Output file of the crop, set when the crop is launched; request 66 decodes it.
     */
    protected String backgroundPath;

    private TextView agreeStandardView;
    private LinearLayout agreeStandardLayout;

    protected CheckBox agreeCheckBox;
    /**
     * Next is blocked while any of these three is false; this class never changes them after
     * construction, so subclass hooks decide them, and agreement starts as accepted.
     */
    protected boolean nameFilled = false;
    protected boolean descFilled = false;
    protected boolean agreementAccepted = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before setContentView, so onSetupExtras runs while this layout is not yet
        // inflated, and findViewById there cannot find its views.
        setupToolbar();
        setContentView(R.layout.create_circle_and_subject);

        initViews();
        initSteps();

    }

    private void initViews() {
        nameView = (TextView) findViewById(R.id.name);
        nameInput = (EditText) findViewById(R.id.name_hint);
        descView = (TextView) findViewById(R.id.desc);
        descInput = (EditText) findViewById(R.id.desc_hint);

        nextView = (TextView) findViewById(R.id.next);
        nextView.setOnClickListener(this);

        progressView = (ImageView) findViewById(R.id.progress);
        defaultCoverView = (TextView) findViewById(R.id.default_cover_img);
        coverView = (ImageView) findViewById(R.id.cover_img);
        coverView.setOnClickListener(this);

        agreeStandardLayout = (LinearLayout) findViewById(R.id.layout_agree_standard);
        agreeCheckBox = (CheckBox) findViewById(R.id.agree_checkbox);
        agreeStandardView = (TextView) findViewById(R.id.circle_agree_standard);
        agreeStandardView.setOnClickListener(this);
    }

    private void initSteps() {
        // The cover is sized first, then the hooks run in the order content, listeners, defaults,
        // validation, and onInitCompleted comes last, once all views and hooks are ready.
        adjustCoverHeight();
        onPrepareContent();
        onSetupListeners();
        onSetupDefaults();
        onSetupValidation();

        onInitCompleted();
    }

    private void adjustCoverHeight() {
        // The cover keeps a 1080:600 ratio to the screen width, so a 720 px wide device gives 720
        // * 600 / 1080 = 400 px, plus the status bar height when isPostKitkatLoggedIn is true.
        int coverHeight = XApplication.getDeviceWidth() * 600 / 1080;
        if (CommonUtils.isPostKitkatLoggedIn()) {
            coverHeight += XApplication.getStatusBarHeight();
        }

        FrameLayout layout = (FrameLayout) findViewById(R.id.cover_root);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        params.height = coverHeight;
        layout.setLayoutParams(params);
    }

    protected void onInitCompleted() {

    }

    private void setupToolbar() {
        super.showBackView();
        onSetupExtras();
    }



    @Override
    public void onClick(final View view) {
        CrashTrail.getInstance().onClickEventEnter(view, BaseCreateCircleAndTopicActivity.class);
        switch (view.getId()) {
        case R.id.cover_img:
            hideKeyboard();
            prepareCoverImage();
            break;
        case R.id.next:
            // A tap on Next while any flag is false does nothing at all, without any message.
            if (nameFilled && descFilled && agreementAccepted) {
                onSubmit();
            }
            break;
        case R.id.circle_agree_standard:
            onAgreeStandardClick();
            break;
        default:
            break;
        }
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(coverView.getWindowToken(), 0);
        }
    }

    protected void onPrepareContent() {

    }

    protected void onSetupListeners() {

    }

    protected void onSetupDefaults() {

    }

    protected void onSetupValidation() {

    }

    protected void onSubmit() {

    }

    protected void onSetupExtras() {

    }

    protected void prepareCoverImage() {
        File dir = new File(Constant.CAMERA_PHOTO_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The millisecond timestamp gives each attempt its own file name, so an earlier photo is
        // not overwritten.
        coverPath = dir.getAbsolutePath() + "/" + System.currentTimeMillis()
                + ".jpg";

        SetCoverWindow window = new SetCoverWindow(this, null, coverPath);
        window.show(coverView);

    }

    protected void onAgreeStandardClick() {

    }

    /**
     * INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when the row
     * is hidden.
     */
    protected void setAgreeVisible(boolean visible) {
        if (visible) {
            agreeStandardLayout.setVisibility(View.VISIBLE);
        } else {
            agreeStandardLayout.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are dropped here, so backgroundPath and the shown cover stay
        // as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        // photo taken into coverPath
        case 64:
            // The photo is added to the media scan before cropping; backgroundPath takes the path
            // that the crop will write.
            if (!TextUtils.isEmpty(coverPath)) {
                FileUtil.scanFile(this, coverPath);
                backgroundPath = cropCoverImage(coverPath);
            }
            break;
        // picture picked from the gallery
        case 65:
            String path = intent.getStringExtra("selected_backgroud_path");
            if (!TextUtils.isEmpty(path)) {
                FileUtil.scanFile(this, path);
                backgroundPath = cropCoverImage(path);
            }
            break;
        // cropped cover ready
        case 66:
          // backgroundPath was set by cropCoverImage when the crop was launched, so it names the
          // crop's output file.
          Bitmap bitmap1 = BitmapFactoryInstrumentation.decodeFile(backgroundPath);
            coverView.setImageBitmap(bitmap1);
            defaultCoverView.setVisibility(View.INVISIBLE);
            break;
        default:
            break;
        }

    }

    private String cropCoverImage(final String path) {
        String imagePath = "";
        // Without mounted external storage no crop is started and "" is returned, so
        // backgroundPath becomes empty.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Constant.CROP_IMAGE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            imagePath = Constant.CROP_IMAGE_DIR + BitmapUtil.generateFileName();
            // The crop output is 1080 wide and 600 high (plus the status bar height under the same
            // condition as adjustCoverHeight), the same ratio as the cover area.
            Intent intent = FileUtil.buildCropIntent(new File(path),
                    new File(imagePath), 1080, CommonUtils.isPostKitkatLoggedIn() ? XApplication.getStatusBarHeight() + 600 : 600, coverView.getWidth(),
                    coverView.getHeight());

            startActivityForResult(intent, 66);
        }
        return imagePath;
    }

    protected String getNameText() {
        String name = nameInput.getText().toString();

        // Callers always get a string, "" for an empty field.
        return name == null ? "" : name;
    }

    protected String getDescText() {
        String desc = descInput.getText().toString();

        return desc == null ? "" : desc;
    }


    protected void hideProgress() {
        // The animation is cleared before hiding, so a running spinner animation does not keep
        // going on the hidden view.
        progressView.clearAnimation();
        progressView.setVisibility(View.INVISIBLE);
    }


}
