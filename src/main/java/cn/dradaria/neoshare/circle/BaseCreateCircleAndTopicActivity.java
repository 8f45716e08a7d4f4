/*
 * Base screen for creating a circle or topic. It inflates a shared form layout, sizes the cover
 * area from the screen width, and then runs a fixed chain of empty hooks that subclasses override.
 * Tapping the cover hides the keyboard and opens a picker with a fresh timestamped JPEG path. The
 * picked or captured image returns through onActivityResult (request 64 or 65), goes to a crop
 * activity (request 66), and the cropped file is shown. imagePath and coverPath carry the file
 * locations from one request to the next, and the finish button calls submit only when subclasses
 * have set both formValid and coverSelected.
 */
package cn.dradaria.neoshare.circle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.storage.StoragePaths;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.CropIntents;
import cn.dradaria.neoshare.utils.FileUtils;
import cn.dradaria.neoshare.view.SetCoverWindow;

import java.io.File;

/**
 * 创建圈子基类
 */
public class BaseCreateCircleAndTopicActivity extends AbstractActivity implements View.OnClickListener {
    /**
     * 创建动态名称
     */
    protected TextView nameView;

    /**
     * 创建动态名称输入框
     */
    protected EditText nameInput;

    /**
     * 创建动态描述
     */
    protected TextView descView;

    /**
     * 创建动态描述输入框
     */
    protected EditText descInput;

    /**
     * 进度条
     */
    protected ImageView progressView;
    /**
     * 完成按钮
     */
    protected TextView nextView;

    /**
     * 动态名称和描述的合法性
     */
    protected boolean formValid = false;

    /**
     * 选择选择创建时的封面图片路径
     */
    protected String imagePath;
    /**
     * Placeholder over the cover, made invisible once a cropped cover has been decoded into
     * coverView.
     */
    protected TextView defaultCoverView;

    /**
     * Nothing in this class sets this to true, so a subclass must set it or the finish button
     * never calls submit.
     */
    protected boolean coverSelected = false;

    protected ImageView coverView;
    /**
     * Destination of the crop output, assigned when the crop request is launched so the crop
     * result (request 66) knows which file to decode; it is an empty string if external storage
     * was not mounted.
     */
    protected String coverPath;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.showBackView();
        // Runs before setContentView, so a subclass can do set-up here that must happen before the
        // layout is inflated.
        initBeforeContent();
        setContentView(R.layout.create_circle_and_subject);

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

        // The cover keeps a 600:1080 height-to-width ratio, so a 1080 px wide screen gives 600 and
        // a 720 px screen gives 400; with a translucent status bar the bar height is added because
        // the cover extends under it.
        int coverHeight = XApplication.getDeviceWidth() * 600 / 1080;
        if (CommonUtils.isTranslucentStatusBar()) {
            coverHeight += XApplication.getStatusBarHeight();
        }
        FrameLayout topLayout = ((FrameLayout) findViewById(R.id.cover_root));
        // The cast requires cover_root to sit directly inside a LinearLayout, otherwise a
        // ClassCastException is thrown here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
        layoutParams.height = coverHeight;
        topLayout.setLayoutParams(layoutParams);

        // Subclass hooks run in this order, after every view field above is assigned, with
        // onViewsReady last.
        onInitData();
        onInitListeners();
        onInitHeader();
        onInitExtras();
        onViewsReady();

    }

    /**
     * 所有视图初始化后被调用的方法，子类进行数据传递初始化
     */
    protected void onViewsReady() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.cover_img:
            // Closes the keyboard that the name or description input may have left open before the
            // picker pops up.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(coverView.getWindowToken(), 0);
            }

            File f = new File(StoragePaths.IMAGE_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
            // A millisecond timestamp name gives each tap a new file; the same path is read back
            // when request 64 returns.
            imagePath = f.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
            SetCoverWindow picker = new SetCoverWindow(this, null, imagePath);
            picker.show(coverView);
            break;
        case R.id.next:
            // Taps are ignored silently while either flag is false.
            if (formValid && coverSelected) {
                submit();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 子类提供数据传递方法
     */
    protected void onInitData() {

    }

    /**
     * 子类提供监听器初始化工作
     */
    protected void onInitListeners() {

    }

    /**
     * 子类提供顶部Header初始化
     */
    protected void onInitHeader() {

    }

    /**
     * 子类提供非必要的扩展初始化工作
     */
    protected void onInitExtras() {

    }

    /**
     * 提交动态
     */
    protected void submit() {

    }

    protected void initBeforeContent() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results fall through, leaving the previous cover and coverPath
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // 拍照返回
            case 64:
                // The crop is skipped if no capture path was ever prepared.
                if (!TextUtils.isEmpty(imagePath)) {
                    CropIntents.processImage(this, imagePath);
                    // coverPath is assigned as the crop starts, before any output exists; it is
                    // read only when request 66 returns.
                    coverPath = cropImage(imagePath);
                }
                break;

            // 选择图片返回
            case 65:
                // Reads the chosen image path from the returned Intent's extra under this exact
                // key.
                String s = data.getStringExtra("selected_backgroud_path");
                if (!TextUtils.isEmpty(s)) {
                    CropIntents.processImage(this, s);
                    coverPath = cropImage(s);
                }
                break;

            // 剪切返回
            case 66:
                // Decodes the full file at its stored size; coverPath comes from cropImage.
                Bitmap b = BitmapFactory.decodeFile(coverPath);
                coverView.setImageBitmap(b);
                defaultCoverView.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
            }

        }
    }

    /**
     * 剪切照片
     */
    private String cropImage(String imagePath) {
        // Returns an empty string without starting a crop when external storage is not mounted.
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File folder = new File(StoragePaths.CROP_DIR);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            path = StoragePaths.CROP_DIR + FileUtils.generateFileName();
            // Crop output is 1080 wide and 600 high (plus the status bar height when translucent),
            // the same ratio the layout uses for the cover.
            int coverHeight = 600;
            if (CommonUtils.isTranslucentStatusBar()) {
                coverHeight += XApplication.getStatusBarHeight();
            }
            Intent intent = CropIntents.buildCropIntent(new File(imagePath), new File(path), 1080, coverHeight,
                    coverView.getWidth(), coverView.getHeight());
            // The result returns as request 66 in onActivityResult.
            startActivityForResult(intent, 66);
        }
        return path;
    }

    /**
     * 获取动态名称字符串
     */
    protected final String getNameText() {
        String name = nameInput.getText().toString();
        // Returns the typed text as is, without trimming.
        return name == null ? "" : name;
    }

    /**
     * 获取动态描述字符串
     */
    protected final String getDescText() {
        String desc = descInput.getText().toString();
        return desc == null ? "" : desc;
    }

    /**
     * 隐藏进度条
     */
    protected final void hideProgress() {
        // Stops any running animation on the progress image before hiding it.
        progressView.clearAnimation();
        progressView.setVisibility(View.INVISIBLE);
    }

}
