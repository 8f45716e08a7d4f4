/*
 * Lets the user write a remark on one photo of a feed. onCreate reads the photo and feed id from
 * the intent, builds the views and loads the image through imageLoadListener, which keeps the
 * decoded bitmap in photoBitmap and sizes the view. Tapping next reveals the comment editor, and a
 * double tap on the edit icon has prepareRemarkPhoto make a remark file before an external photo
 * editor opens on it. Both the editor's result and the @-person picker's come back through
 * onActivityResult. Sending needs the remark file to exist, then either notifies observers of the
 * feed detail screen or opens FeedDetailActivity, and finishes this screen.
 */
package cn.dradaria.neoshare.feed.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.share.SelectAtPersonActivity;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.CommentEditor;
import cn.dradaria.neoshare.view.DoubleClickImageView;
import cn.dradaria.neoshare.view.LoadingView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.dradaria.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Instrumented
public class PhotoRemarkActivity extends AbstractActivity implements View.OnClickListener{

    private ImageView backButton;
    private TextView nextButton;
    private DoubleClickImageView photoEditView;

    private CommentEditor commentEditor;
    private PhotoView photoView;
    private LoadingView loadingView;
    private ImageView gifView;
    private FrameLayout gifLayout;

    /**
     * Read from the intent in readIntentData and needed by loadPhoto, prepareRemarkPhoto and the
     * gif check, so it must be set before the views load.
     */
    private Photo photo;
    private String feedId;
    /**
     * Created on the first @-person result and passed unchanged to the feed detail screen; it
     * stays null if nobody was picked.
     */
    private ArrayList<AtUser> atUsers;
    /**
     * File the remark uses: set by prepareRemarkPhoto, or replaced by the photo editor's output
     * path in onActivityResult.
     */
    private String remarkPhotoPath;
    /**
     * Once true, onSend skips prepareRemarkPhoto so the edited file path is kept instead of being
     * rebuilt from the original photo.
     */
    private boolean photoEdited = false;
    /**
     * Latest decoded image, which prepareRemarkPhoto writes to disk; without it no remark file can
     * be created.
     */
    private Bitmap photoBitmap;
    /**
     * 照片加载完成的回调
     */
    private LoadCallback<Bitmap> imageLoadListener = new LoadCallback<Bitmap>() {
        @Override
        public void onStart2() {
            // 加载过程中,显示加载动画
            loadingView.showLoading();
        }

        @Override
        public void onFailure(Exception e) {
            loadingView.showFailedMessage(getString(R.string.load_image_failed));
        }

        @Override
        public void onResourceReady(Bitmap result) {
            loadingView.hideLoading();
            if(result != null) {
                photoBitmap = result;
                int width = photoBitmap.getWidth();
                int height = photoBitmap.getHeight();
                // 长图
                if ((float) height / width > 3.0F) {
                    photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    // Scales the bitmap to fill the screen width, e.g. 1080 screen pixels over a
                    // 720-pixel-wide bitmap gives 1.5.
                    float scale = (float) getResources().getDisplayMetrics().widthPixels / result.getWidth();
                    Matrix matrix = photoView.getImageMatrix();
                    matrix.setScale(scale, scale);
                    photoView.setImageMatrix(matrix);
                    photoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // On every layout pass, for gif photos only, the gif badge is made visible and
                // moved to the top edge of the image as currently displayed.
                photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        RectF rect = photoView.getDisplayRect();
                        if (rect != null && photo.isGif()) {
                            gifView.setVisibility(View.VISIBLE);
                            int y = (int) photoView.getDisplayRect().top;
                            gifView.setY(y);
                            gifView.invalidate();
                        }
                    }
                });
            }
        }
    };

    private CommentEditor.OnEditorListener commentEditorListener = new CommentEditor.OnEditorListener() {
        @Override
        public void onSend(String content, Photo p) {
            commentEditor.setEditing(true);
            commentEditor.resetMode(true);

            // After an edit, remarkPhotoPath already points at the editor's output, so it is not
            // regenerated.
            if(!photoEdited)
                prepareRemarkPhoto();

            // If no remark file could be made, the method returns here, leaving the editor open
            // and this screen running.
            boolean remarkPhotoExist = new File(remarkPhotoPath).exists();
            if (!remarkPhotoExist)
                return;

            // 如果照片是从详情页进入的,则不跳转到详情页
            if(isFromFeedDetail()) {
                // The feed id string must parse as an integer here, or parseInt throws.
                NeoObserverManager.INSTANCE.notifyNeoObserversLastDataUpdate(NeoObserverManager.FEED_DETAIL_REMARK,
                        Integer.parseInt(feedId), content, remarkPhotoPath, atUsers);
            } else { // 否则跳转到 FeedDetailActivity
                Intent intent = new Intent();
                intent.setAction("REMARK_PHOTO");
                intent.putExtra("content", content);
                intent.putParcelableArrayListExtra("users", atUsers);
                intent.putExtra("remark_photo_path", remarkPhotoPath);
                intent.putExtra("feed_id", feedId);
                intent.setClass(PhotoRemarkActivity.this, FeedDetailActivity.class);
                intent.putExtra("source", "photo_remark");
                startActivity(intent);
            }
            // This screen is finished on both paths, together with the earlier photo view detail
            // screen kept in ActivityStack.
            finish();
            ActivityStack.getInstance().finishPreviousPhotoViewDetail();
        }
    };

    private CommentEditor.OnAtPeopleListener atPeopleListener = new CommentEditor.OnAtPeopleListener() {
        @Override
        public void onAtPeople() {
            Intent intent1 = new Intent();
            intent1.setClass(PhotoRemarkActivity.this, SelectAtPersonActivity.class);
            intent1.putExtra("index", commentEditor.getSelectionStart());
            // Request code 2 is handled in onActivityResult, which inserts the chosen name at the
            // passed cursor index.
            startActivityForResult(intent1, 2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.photo_remark);
        setStatusBarColor(XApplication.getXResource().getColor(R.color.c25272a));
        setDarkStatusIcon(false);
        // Order matters: loadPhoto needs both the photo read from the intent and the views found
        // by initViews.
        readIntentData();
        initViews();
        loadPhoto();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void readIntentData() {
        Intent intent = getIntent();
        // The launching intent must carry a "data" bundle; a missing bundle makes this method fail
        // on the next line.
        Bundle bundle = intent.getBundleExtra("data");
        photo = bundle.getParcelable("photos");
        feedId = bundle.getString("feed_id");
    }

    private void loadPhoto() {
        photoView.setVisibility(View.VISIBLE);
        gifLayout.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        // The two branches differ only in the loader call; the isMonkeyTest branch uses
        // displayImageNoMemory.
        if(MonkeyUtils.isMonkeyTest()) {
            ImageLoader.INSTANCE.displayImageNoMemory(this,
                    photoView, photo.getDetailPath(), ImageOptions.failBlackOptions(), imageLoadListener);
        } else {
            ImageLoader.INSTANCE.displayImage(this,
                    photoView, photo.getDetailPath(), ImageOptions.failBlackOptions(), imageLoadListener);
        }
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        nextButton = (TextView) findViewById(R.id.remark_next);
        nextButton.setOnClickListener(this);
        photoEditView = (DoubleClickImageView) findViewById(R.id.remark_photo_edit);
        photoEditView.setOnClickListener(new DoubleClickImageView.OnDoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                if (!MonkeyUtils.isMonkeyTest())
                    openPhotoEditor();
            }
        });

        photoView = (PhotoView) findViewById(R.id.photoview_item);
        gifLayout = (FrameLayout) findViewById(R.id.gif_layout);
        loadingView = (LoadingView) findViewById(R.id.photo_item_progressView);
        gifView = (ImageView) findViewById(R.id.photo_item_gif);
        commentEditor = (CommentEditor) findViewById(R.id.comment_editor);
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.remark_next:
                // The next button hides itself, so the editor is shown once per visit to this
                // screen.
                v.setVisibility(View.GONE);
                showCommentEditor();
                break;
        }
    }

    private void showCommentEditor() {
        photoEditView.setVisibility(View.INVISIBLE);
        commentEditor.setVisibility(View.VISIBLE);
        commentEditor.clearContent();
        commentEditor.focusAndShowKeyboard();
        // The listeners are attached only when the editor is shown, so sending and @-picking do
        // nothing before next is tapped.
        commentEditor.setOnEditorListener(commentEditorListener);
        commentEditor.setOnAtPeopleListener(atPeopleListener);
    }

    /**
     * Counting from the end of the activity list, looks at the third entry, e.g. with 5 activities
     * it checks index 2. Lists of 3 or fewer never count as coming from feed detail.
     */
    private boolean isFromFeedDetail() {
        List<Activity> activities = ActivityStack.getInstance().getActivities();
        if(activities == null || activities.size() <= 3)
            return false;

        Activity activity = activities.get(activities.size() - 3);
        if(activity instanceof FeedDetailActivity)
            return true;

        return false;
    }

    private void openPhotoEditor() {
        // The remark file is made lazily on first use; later double taps reuse the existing path.
        if (TextUtils.isEmpty(remarkPhotoPath))
            prepareRemarkPhoto();

        if (new File(remarkPhotoPath).exists()) {
            // Collapses doubled slashes in the path, e.g. "a//b.jpg" becomes "a/b.jpg", before it
            // is logged and passed to the editor.
            remarkPhotoPath = remarkPhotoPath.replaceAll("//", "/");
            LogUtil2.logErrorTag("Remark", "------------>editRemarkPhoto path: " + remarkPhotoPath);
            String[] paths = {remarkPhotoPath};
            Intent photoEditIntent = new Intent();
            photoEditIntent.setAction("action_neoshare_tusdk_photoeditor");
            photoEditIntent.putExtra("edit_photo_paths", paths);
            photoEditIntent.putExtra("index", 0);
            // Request code 1 is matched in onActivityResult, which reads "edited_photo_paths"
            // back.
            startActivityForResult(photoEditIntent, 1);
        }
    }

    private void prepareRemarkPhoto() {
        // The field is cleared first, so any early return leaves it empty and callers' existence
        // checks fail.
        this.remarkPhotoPath = "";
        String originalPath = photo.getDetailPath();
        if (TextUtils.isEmpty(originalPath))
            return;
        String remarkPhotoPath = CommonUtils.getThumbnailPath(originalPath);
        boolean exist = new File(remarkPhotoPath).exists();
        // An existing thumbnail file is reused as is; only when it is missing is the loaded bitmap
        // saved, which needs the image to have finished loading.
        if (!exist) {
            if(photoBitmap == null)
                return;
            File remarkFilePath = new File(Constant.remarkPath);
            // Creates Constant.remarkPath and any missing parents before the bitmap is saved.
            if(!remarkFilePath.exists())
                remarkFilePath.mkdirs();
            BitmapUtil.saveBitmapWithoutCompress(remarkPhotoPath, photoBitmap);
        }
        this.remarkPhotoPath = remarkPhotoPath;
    }

    @Override
    protected void onDestroy() {
        if(MonkeyUtils.isMonkeyTest()) {
            // The bitmap is recycled here only in the isMonkeyTest case.
            if(photoBitmap != null && !photoBitmap.isRecycled()) {
                photoBitmap.recycle();
                photoBitmap = null;
            }
        }
        super.onDestroy();
    }

    public void hideCommentKeyboard() {
        // Posted to the editor's queue so the keyboard toggle runs after the text inserted by the
        // caller has been handled.
        commentEditor.post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtil.toggleKeyboard(commentEditor.getEditor());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    LogUtil2.logErrorTag("filter", "EDIT_PHOTO_REQUEST onActivityResult");
                    String[] paths = data.getStringArrayExtra("edited_photo_paths");
                    if (paths != null && paths.length > 0) {
                        // Set whenever the editor returns a path, even if it equals the current
                        // one, so onSend will not rebuild the file.
                        photoEdited = true;
                        LogUtil2.logErrorTag("remark", "------->path: " + paths[0]);
                        LogUtil2.logErrorTag("remark", "------->remarkPhotoPath: " + remarkPhotoPath);
                        if(paths[0] != null && !paths[0].equals(remarkPhotoPath)) {
                            remarkPhotoPath = paths[0];
                            // Reloading through imageLoadListener replaces photoBitmap with the
                            // edited image.
                            ImageLoader.INSTANCE.displayImage(this,
                                    photoView, remarkPhotoPath, ImageOptions.failBlackOptions(), imageLoadListener);
                        }
                    }
                    break;
                case 2:
                    if (atUsers == null)
                        atUsers = new ArrayList<>();
                    atUsers.add(new AtUser(data.getStringExtra("userId"), data.getStringExtra("nickName")));
                    // An index of -1 means the picker returned no cursor position, so the mention
                    // is appended to the end. Otherwise it is inserted there, e.g. nickname "x"
                    // inserts "@x ".
                    int start = data.getIntExtra("index", -1);
                    String at = "@" + data.getStringExtra("nickName") + " ";
                    commentEditor.setEditing(true);
                    if (start == -1)
                        commentEditor.appendText(at);
                    else
                        commentEditor.insertText(start, at);
                    hideCommentKeyboard();
                    break;
                default:

            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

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
