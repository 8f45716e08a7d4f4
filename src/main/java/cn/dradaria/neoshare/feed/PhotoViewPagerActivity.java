/*
 * Shows a swipeable pager of photos in one of three modes chosen by the integer "type" extra. Mode
 * 0 browses a feed's photos with a position header and opens a full-size viewer. Mode 1 shows feed
 * photos next to a comment editor and returns the typed text together with an edited image file.
 * Mode 2 shows one source photo, downloads it when no local copy exists and can save it to the
 * gallery. initViews reads the intent and builds PhotoPagerAdapter, whose pages come from
 * createPageView; page loads go through the image loader, the shared GIF Downloader or the app
 * DownloadManager, and two Handlers deliver their results to the pages on the main thread.
 */
package cn.dradaria.neoshare.feed;

import cn.dradaria.neoshare.feed.model.Feed;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.gallery3d.app.Gallery;
import cn.dradaria.neoshare.service.Downloader;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.BitmapUtils;
import cn.dradaria.neoshare.utils.TextFormatUtils;
import cn.dradaria.neoshare.utils.TimeUtils;
import cn.dradaria.neoshare.view.CommentEditor;
import cn.dradaria.neoshare.view.CustomToast;
import cn.dradaria.neoshare.view.GifMovieView;
import cn.dradaria.neoshare.view.LoadingView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dradaria.photoview.PhotoView;
import com.dradaria.photoview.listener.OnViewTapListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles the header and button clicks and the tap on every page's PhotoView, so one tap handler
 * serves all pages.
 */
public class PhotoViewPagerActivity extends Activity implements View.OnClickListener, OnViewTapListener {

    private ViewPager mViewPager;
    /**
     * Index of the selected page: read from the launching bundle, updated on each page change, and
     * used to pick the photo for editing, viewing and the header text.
     */
    private int currentIndex;
    /**
     * Starts empty so mode 2 can add its single photo; modes 0 and 1 replace it with the feed's
     * list, and the adapter keeps the same reference.
     */
    private List<Photo> mPhotos = new ArrayList<Photo>();
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private TextView nameView;
    private TextView remarkView;
    private TextView timeView;
    private TextView viewLargeImageButton;
    PhotoPagerAdapter pagerAdapter;
    private ImageView mBack;
    private Feed feed;
    LinearLayout headerLayout;

    /* 消息HANDLE消息，隐藏TitleBar */
    private final int hideHeaderWhat = 20;

    /**
     * Codes 16 to 19 are handled by ProgressHandler, and ImageDownloadCallback posts the same
     * values as literals, so a change here needs the same change there.
     */
    private final int downloadStartWhat = 16;
    private final int downloadProgressWhat = 17;
    private final int downloadFailWhat = 18;
    private final int downloadDoneWhat = 19;
    /**
     * Codes 32 to 35 are handled by DownloadResultHandler, which acts on 32, 34 and 35.
     */
    private final int progressShowWhat = 32;
    private final int progressUpdateWhat = 33;
    private final int loadFailedWhat = 34;
    private final int loadCompleteWhat = 35;
    /**
     * Set per page by createPageView in mode 2: sourcePath is the photo's local path or URL, and
     * localPath is the file that is shown, downloaded into, edited, sent or saved. Mode 2 holds at
     * most one photo, so only that photo writes these fields.
     */
    private String sourcePath;
    private String localPath;
    /**
     * Set once the photo editor returns a result and never cleared while the activity lives.
     */
    private boolean photoReplaced = false;
    private Handler mHandler = new HeaderHideHandler(this);
    /**
     * 0, 1 or 2 from the "type" extra, defaulting to 0; no branch fills mPhotos for any other
     * value, so the pager stays empty.
     */
    private int mType;
    /**
     * Created in onCreate only for mode 2, the only mode that starts DownloadManager tasks.
     */
    private ProgressHandler progressHandler;
    /**
     * Mode 1 only: the first decoded bitmap for each page position, which prepareEditImage writes
     * to disk when the cache file is missing.
     */
    private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    private ImageView editPhotoView;
    private String replyHint;
    private String replyContent;
    CommentEditor commentEditor;
    private String replyId;
    /**
     * Obtained from the application only in mode 2.
     */
    private com.dradaria.download.DownloadManager mDownloadManager;
    private com.dradaria.download.DownloadTask downloadTask;
    DownloadResultHandler downloadResultHandler;
    /**
     * Added to the GIF Downloader when a page starts a GIF download and removed in onDestroy.
     */
    private Downloader.DownloaderListener downloadListener = new DownloadProgressListener(this);

    /**
     * Keeps replyContent in step with the typed text. photoReplaced is left as it is, so a send
     * after an edit still uses the path returned by the editor.
     */
    private CommentEditor.OnContentChangeListener commentEditorCallback = new CommentEditor.OnContentChangeListener() {

        @Override
        public void onContentChanged(String content) {
            replyContent = content;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view_pager);
        Intent intent = getIntent();
        // The mode must be read before initViews, which branches on it.
        mType = intent.getIntExtra("type", 0);
        initViews(intent);
        downloadResultHandler = new DownloadResultHandler();
        if (mType == 2) {
            mDownloadManager = ((XApplication)getApplicationContext()).getDownloadManager();
            progressHandler = new ProgressHandler();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the shared GIF listener, then has the adapter call cancelDownload for every GIF
        // photo.
        super.onDestroy();
        Downloader.INSTANCE.removeListener(downloadListener);
        pagerAdapter.downloadAllGifs();
    }

    /**
     * Binds the views, then fills mPhotos and sets up the header, button and editor for the mode
     * before the adapter is built, because the adapter keeps the list reference it is given.
     */
    private void initViews(Intent intent) {
        nameView = (TextView)findViewById(R.id.photo_pager_name);
        timeView = (TextView)findViewById(R.id.photo_pager_time);
        mBack = (ImageView)findViewById(R.id.photo_pager_back);
        viewLargeImageButton = (TextView)findViewById(R.id.photo_item_viewLargeImage);
        mBack.setOnClickListener(this);
        nameView.setOnClickListener(this);
        viewLargeImageButton.setOnClickListener(this);

        headerLayout = (LinearLayout)findViewById(R.id.photo_pager_header);
        mViewPager = (ViewPager)findViewById(R.id.photos);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.horizital_space));
        remarkView = (TextView)findViewById(R.id.photo_remark_tv);
        editPhotoView = (ImageView)findViewById(R.id.edit_photo);
        commentEditor = (CommentEditor)findViewById(R.id.comment_editor);

        // The header shows the position as "current/total"; for example, index 2 of 5 photos gives
        // "3/5".
        if (mType == 0) {
            Bundle bundle = intent.getBundleExtra("photos");

            if (bundle != null) {
                feed = bundle.getParcelable("photo_view_pager");
                currentIndex = bundle.getInt("current_index", 0);
            }
            mPhotos = feed.getPhotos();
            if (feed != null && mPhotos != null && mPhotos.size() > 0) {
                nameView.setText((currentIndex + 1) + "/" + mPhotos.size());
            }
            timeView.setText(TimeUtils.formatTime(feed.getCreateTime(), this));

            viewLargeImageButton.setVisibility(View.VISIBLE);
            commentEditor.setVisibility(View.GONE);
            viewLargeImageButton.setText(R.string.str_view_large_image);
        } else if (mType == 1) {
            Bundle bundle = intent.getBundleExtra("photos");

            if (bundle != null) {
                feed = bundle.getParcelable("photo_view_pager");
                currentIndex = bundle.getInt("current_index", 0);
            }
            mPhotos = feed.getPhotos();
            if (feed != null && mPhotos != null && mPhotos.size() > 0) {
                // In mode 1 the header shows a fixed remark title instead of the position and
                // time.
                timeView.setVisibility(View.GONE);
                nameView.setText(getString(R.string.photo_remark));
            }

            replyId = intent.getStringExtra("replyId");
            replyHint = intent.getStringExtra("hint");
            replyContent = intent.getStringExtra("content");

            // The editor opens prefilled with the passed content, with the cursor at its end and
            // the keyboard raised.
            commentEditor.setHint(replyHint);
            commentEditor.setContent(TextFormatUtils.formatContent(this, replyContent));
            commentEditor.moveCursorToEnd();
            remarkView.setVisibility(View.VISIBLE);
            viewLargeImageButton.setVisibility(View.GONE);
            commentEditor.setVisibility(View.VISIBLE);
            commentEditor.showInputMethod();
            commentEditor.setOnSendListener(new CommentEditor.OnSendListener() {

                @Override
                public void onCancel() {
                }

                @Override
                public void onSendClicked(String content) {
                    Logger.log("photo_pager", "------------->onSendClicked");
                    // photoReplaced is true once the editor returned a result. In that case
                    // localPath already points at the edited file.
                    if (!photoReplaced) {
                        prepareEditImage();
                    }
                    // Nothing is sent, and the activity stays open, unless localPath names an
                    // existing file.
                    boolean exits = new File(PhotoViewPagerActivity.this.localPath).exists();
                    if (!exits) {
                        // 表示照片未处理
                        return;
                    }
                    // The result carries the typed text, the image path and the reply id passed in
                    // at launch.
                    Intent data = new Intent();
                    data.putExtra("content", content);
                    data.putExtra("edit_photo_path", localPath);
                    data.putExtra("replyId", replyId);

                    setResult(RESULT_OK, data);
                    finish();
                }

            });

        } else if (mType == 2) {

            // Mode 2 takes one photo from the extras and turns the action button into a save
            // action.
            String nickName = intent.getStringExtra("nickName");
            String originUrls = intent.getStringExtra("originUrl");
            String photoPath = intent.getStringExtra("photoPath");
            timeView.setVisibility(View.GONE);
            nameView.setText(getString(R.string.someone_photo_remark, nickName));

            addSourcePhoto(originUrls, photoPath);

            viewLargeImageButton.setVisibility(View.VISIBLE);
            commentEditor.setVisibility(View.GONE);
            viewLargeImageButton.setText(R.string.save_photo);
        }

        // The adapter and the starting page are set after every mode branch; mode 2 never sets
        // currentIndex, so it starts at 0.
        pagerAdapter = new PhotoPagerAdapter(mPhotos);
        PageChangeListener listener = new PageChangeListener();
        mViewPager.setOnPageChangeListener(listener);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(currentIndex);
        commentEditor.setOnContentChangeListener(commentEditorCallback);
    }

    /**
     * Adds at most one photo. The first comma-separated origin URL wins: "u1,u2" yields "u1",
     * while "," splits to no entries and adds nothing. Otherwise a local photoPath is used, stored
     * both as the local path and, with the file prefix, as the detail URL. When both are empty the
     * pager stays empty.
     */
    private void addSourcePhoto(String originUrls, String photoPath) {
        if (!TextUtils.isEmpty(originUrls)) {
            String[] urls = originUrls.split(",");
            if (urls.length > 0) {
                Photo sourcePh = new Photo();
                sourcePh.setDetailUrl(urls[0]);
                mPhotos.add(sourcePh);
            }
        } else if (!TextUtils.isEmpty(photoPath)) {
            Photo photo = new Photo();
            photo.setDetailUrl(FILE_PRE_URI + photoPath);
            photo.setLocalPath(photoPath);
            mPhotos.add(photo);
        }
    }

    private void showHeader() {
        headerLayout.setVisibility(View.VISIBLE);
        // Any running header animation is cleared before the slide-in starts, so a show during a
        // hide starts cleanly.
        headerLayout.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
        headerLayout.startAnimation(anim);
    }

    // 隐藏
    final void hideHeader() {
        // INVISIBLE keeps the header's space in the layout, and isShown, which toggleHeader reads,
        // turns false at once.
        headerLayout.setVisibility(View.INVISIBLE);
        headerLayout.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
        headerLayout.startAnimation(anim);
    }

    /**
     * Only selection matters here: it stores the new index and, in mode 0, refreshes the "n/total"
     * header.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            currentIndex = arg0;
            if (mType == 0) {
                nameView.setText((currentIndex + 1) + "/" + mPhotos.size());
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // createPageView registers this activity as the tap listener of every page.
        handleTap();
    }

    /**
     * Modes 0 and 2 toggle the header. Mode 1 writes the current photo to its cache file and opens
     * the photo editor on it with request code 1, whose result onActivityResult handles.
     */
    private void handleTap() {
        if (mType == 0
                || mType == 2) {
            toggleHeader(true);
        } else if (mType == 1) {
            prepareEditImage();
            if (new File(this.localPath).exists()) {
                File file = new File(localPath);
                Intent intent = new Intent();
                intent.setDataAndType(Uri.fromFile(file), "image/*");
                intent.setAction("action_neoshare_photoeditor");
                // The read grant lets the editor open the file URI passed as the intent data.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Sets localPath to the current photo's image cache file. If that file is missing but
     * bitmapCache holds the page's bitmap, the bitmap is saved there first, creating
     * Constant.cachePath when needed. With neither, the method returns before localPath is set to
     * the cache file.
     */
    private void prepareEditImage() {
        // Cleared first so a path from an earlier page or edit cannot be reused.
        localPath = "";
        String editPath = AppUtils.getImageCachePath(mPhotos.get(currentIndex).getDetailUrl());
        File tmpFile = new File(editPath);
        if (!tmpFile.exists()) {
            if (bitmapCache.containsKey(currentIndex)) {
                Bitmap bitmap = bitmapCache.get(currentIndex);

                File localFile = new File(Constant.cachePath);
                if (!localFile.exists()) {
                    localFile.mkdirs();
                }
                BitmapUtils.saveBitmap(editPath, bitmap);
            } else {
                return;
            }
        }
        localPath = editPath;
    }

    public void toggleHeader(boolean withDelay) {
        // Shows the header when it is not shown and hides it otherwise; checkHoverState is passed
        // as true, so the hide branch always runs.
        boolean show = !headerLayout.isShown();
        setHeaderVisibility(show, withDelay, true);
    }

    /**
     * Both branches remove pending hide messages, so a queued hide cannot undo a show. With show
     * and checkHoverState both false, nothing happens.
     */
    private void setHeaderVisibility(boolean show, boolean resetHidden, boolean checkHoverState) {
        if (show) {
            mHandler.removeMessages(hideHeaderWhat);
            showHeader();
        } else if (checkHoverState) {
            mHandler.removeMessages(hideHeaderWhat);
            hideHeader();
        }
    }

    /**
     * Inflates one page and stores its views in a PhotoItemHolder tag for the handlers, then picks
     * the load path. GIFs in mode 0 go through the GIF cache or the Downloader, and other photos
     * in modes 0 and 1 go through the image loader. Mode 2 decodes its local or cached file or
     * starts a DownloadManager task.
     */
    private View createPageView(int position) {
        View view = getLayoutInflater().inflate(R.layout.photo_viewpager_item, null);

        PhotoItemHolder holder = new PhotoItemHolder();
        holder.photoView = (PhotoView)view.findViewById(R.id.photoview_item);
        // A transparent drawable keeps the page blank until a load finishes.
        holder.photoView.setImageDrawable(getResources().getDrawable(R.drawable.transparent));
        holder.photoView.setOnViewTapListener(this);
        holder.loadingView = (LoadingView)view.findViewById(R.id.photo_item_progressView);
        holder.loadingView.setLoadingDrawable(R.drawable.nubia_res_spinner_48_inner_holo);
        holder.loadingView.setFailedDrawable(R.drawable.failed_1);
        holder.gifIcon = (ImageView)view.findViewById(R.id.photo_item_gif);
        holder.gifLayout = (FrameLayout)view.findViewById(R.id.git_layout);
        holder.gifView = (GifMovieView)view.findViewById(R.id.gifview);
        // An empty click listener makes the GIF view clickable, so it consumes its own clicks.
        holder.gifView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        view.setTag(holder);

        Photo photo = mPhotos.get(position);
        Logger.log("photo_pager", "--------------->detailurl: " + photo.getDetailUrl());
        if (mType == 0
                || mType == 1) {
            // GIFs are only animated in mode 0; in mode 1 they are loaded like any other photo.
            if (photo.isGif() &&
                    mType == 0) {
                holder.gifIcon.setVisibility(View.VISIBLE);
                showGifOrDownload(holder, photo.getOriginalUrl(), position);
            } else {
                loadImage(holder, photo, position);
            }
        } else if (mType == 2) {
            // A local path takes precedence over the URL; prepareSourceFile then sets localPath to
            // that file or to the URL's cache path.
            if (!TextUtils.isEmpty(photo.getLocalPath())) {
                sourcePath = photo.getLocalPath();
            } else {
                sourcePath = photo.getDetailUrl();
            }
            if (prepareSourceFile()) {
                showDownloadedBitmap(holder.photoView);
            } else {
                startImageDownload(view);
            }
        }
        return view;
    }

    /**
     * True when the path is itself an existing file or when its GIF cache file exists.
     */
    private boolean isLocalOrCached(String path) {
        boolean exists = true;

        if (!new File(path).exists()) {
            String cachedPath = AppUtils.getGifCachePath(path);
            if (!new File(cachedPath).exists()) {
                exists = false;
            }
        }

        return exists;
    }

    /**
     * Returns the path unchanged when it is an existing file, otherwise its GIF cache path, which
     * is also the download target.
     */
    private String resolveLocalPath(String path) {
        if (!new File(path).exists()) {
            path = AppUtils.getGifCachePath(path);
        }
        return path;
    }

    private void showGifOrDownload(PhotoItemHolder holder, String rawPath, int position) {
        // Resolving first means the shown file and the download target are the same cache path.
        String path = resolveLocalPath(rawPath);
        if (isLocalOrCached(rawPath)) {
            showGif(holder, path);
        } else {
            startGifDownload(holder, rawPath, path, position);
        }
    }

    private void showGif(PhotoItemHolder holder, String path) {
        Logger.log("gif_loader", "showGif path:" + path);
        holder.photoView.setVisibility(View.GONE);
        holder.gifLayout.setVisibility(View.VISIBLE);
        holder.gifLayout.setBackgroundColor(Color.BLACK);
        holder.gifIcon.setVisibility(View.GONE);
        holder.gifView.setGifPath(path);
    }

    private void startGifDownload(PhotoItemHolder holder, String url, String path, int position) {
        // The listener is shared by every page's download and removed again in onDestroy.
        Downloader.INSTANCE.addListener(downloadListener);
        // The GIF layout is shown with a spinner; DownloadResultHandler later updates this page,
        // finding it by its position id.
        holder.gifLayout.setVisibility(View.VISIBLE);
        holder.loadingView.showLoading();
        Downloader.INSTANCE.startDownload(url, path);
    }

    /**
     * Shows the PhotoView and asks the image loader for the detail URL; the listener drives the
     * spinner and sets the scaling once the bitmap arrives.
     */
    private void loadImage(final PhotoItemHolder holder, Photo photo, final int position) {
        holder.photoView.setVisibility(View.VISIBLE);
        holder.gifLayout.setVisibility(View.GONE);
        holder.gifIcon.setVisibility(View.GONE);

        imageLoader.displayImage(photo.getDetailUrl(), holder.photoView, AppUtils.getDisplayOptions(PhotoViewPagerActivity.this),
                new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingCancelled(String uri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String key, View arg1, Bitmap bitmap) {
                        Logger.log("photo_pager", "---------------->key: " + position);
                        holder.loadingView.hideLoading();
                        // Mode 1 keeps only the first bitmap for each position, so
                        // prepareEditImage can write it out if the loader's cache file is missing.
                        if (mType == 1
                                && !bitmapCache.containsKey(position)) {
                            bitmapCache.put(position, bitmap);
                        }
                        // Tall images, with height more than three times width (500x2000 gives 4),
                        // are fitted inside on black. Other images get a matrix scale of screen
                        // width over bitmap width, e.g. 1080 / 540 = 2, and fill the parent.
                        float ratio = ((float)bitmap.getHeight())
                                / ((float)bitmap.getWidth());
                        if (ratio > 3.0f) {
                            holder.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            holder.photoView.setBackgroundColor(Color.BLACK);
                        } else {
                            float scale = ((float)getResources().getDisplayMetrics().widthPixels)
                                    / ((float)bitmap.getWidth());
                            Matrix matrix = holder.photoView.getImageMatrix();
                            matrix.setScale(scale, scale);
                            holder.photoView.setImageMatrix(matrix);
                            holder.photoView.setLayoutParams(new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT));
                        }
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        holder.loadingView.showFailed(getString(R.string.load_image_failed));
                    }

                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        holder.loadingView.showLoading();
                    }
                });
    }

    /**
     * Decodes localPath in full and applies the same tall-image rule as loadImage before showing
     * the bitmap.
     */
    private void showDownloadedBitmap(PhotoView photoView) {
        photoView.setVisibility(View.VISIBLE);
        Bitmap bitmap = BitmapFactory.decodeFile(localPath);
        float ratio = ((float)bitmap.getHeight()) / ((float)bitmap.getWidth());
        if (ratio > 3.0f) {
            photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            photoView.setBackgroundColor(Color.BLACK);
        } else {
            float scale = ((float)getResources().getDisplayMetrics().widthPixels)
                    / ((float)bitmap.getWidth());
            Matrix matrix = photoView.getImageMatrix();
            matrix.setScale(scale, scale);
            photoView.setImageMatrix(matrix);
            photoView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        photoView.setImageBitmap(bitmap);
    }

    /**
     * Queues a download from sourcePath into localPath, which prepareSourceFile has just set to
     * the cache path; the callback reports back with this page's view.
     */
    private void startImageDownload(View view) {
        downloadTask = new com.dradaria.download.DownloadTask(sourcePath,
                localPath);
        downloadTask.setCallback(new ImageDownloadCallback(view));
        mDownloadManager.addTask(downloadTask);
    }

    /**
     *
     * @return 先判断原始路径是否为本地路径，不存在时再将原始路径转换为缓存路径并判断
     */
    private boolean prepareSourceFile() {
        // localPath is set on both branches, so a false result still leaves the download target
        // for startImageDownload.
        boolean exitsResult = true;
        if (new File(this.sourcePath).exists()) {
            localPath = sourcePath;
        } else {
            localPath = AppUtils.getImageCachePath(sourcePath);
            exitsResult = new File(localPath).exists();
        }
        return exitsResult;
    }

    @Override
    public void onClick(View v) {
        // Back and the title both close the activity. The action button opens the full viewer in
        // mode 0 and saves in mode 2; it is hidden in mode 1.
        switch (v.getId()) {
            case R.id.photo_pager_back:
            case R.id.photo_pager_name:
                finish();
                break;
            case R.id.photo_item_viewLargeImage:
                if (mType == 0) {
                    if (feed != null && mPhotos != null && mPhotos.size() != 0) {
                        Photo photo = mPhotos.get(currentIndex);
                        Bundle bundle = new Bundle();
                        // The viewer receives the original URL plus every EXIF field; GIFs open
                        // GifActivity and other photos open Gallery.
                        bundle.putString("url", photo.getOriginalUrl());
                        ExifInfo exifInfo = photo.getExifInfo();
                        putExifExtras(bundle, exifInfo);
                        Intent intent = new Intent();
                        intent.putExtra("photo_detail", bundle);
                        Analytics.onEvent(5,
                                Analytics.EVENT_IDS[1]);
                        if (photo.isGif()) {

                            intent.setClass(this, GifActivity.class);
                        } else {
                            intent.setClass(this, Gallery.class);
                        }
                        startActivity(intent);
                    }
                } else if (mType == 2) {

                    // Saving requires the shown file to exist; otherwise, for example before mode
                    // 2's page has a file, an error toast appears.
                    if (localPath == null
                            || !AppUtils.fileExists(localPath)) {
                        CustomToast.makeText(this,
                                R.string.save_error, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        AppUtils.saveToGallery(localPath);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing. Request 1 comes back from the photo editor started in
        // handleTap; request 2 inserts a mention into the editor.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1: // 图片编辑
                showEditMode();
                Uri uri = data.getData();
                // The edited image replaces the pager view. From now on sending uses this path
                // instead of re-preparing the cached photo.
                photoReplaced = true;
                /** 先记录图片的本地路径 */
                localPath = "";
                localPath = AppUtils.getPathFromUri(this, uri);
                // Decoded in full for the edit preview.
                Bitmap result = BitmapFactory.decodeFile(localPath);
                this.editPhotoView.setImageBitmap(result);

                break;
            case 2: // comment page feedback.
                // The mention is "@", the nickname and a space, e.g. "@bob ". An index of -1, or
                // no index, appends it; any other index goes to CommentEditor.insert.
                int replyToLayer = data.getIntExtra("index", -1);
                String replyToNick = "@" + data.getStringExtra("nickName") + " ";
                if (replyToLayer == -1) {
                    commentEditor.append(replyToNick);
                } else {
                    commentEditor.insert(replyToLayer, replyToNick);
                }
            break;
            default:
                break;
        }
    }

    /**
     * Swaps the pager for the edit preview and raises the keyboard so the user can write the
     * comment for the edited image.
     */
    private void showEditMode() {
        this.mViewPager.setVisibility(View.GONE);
        this.viewLargeImageButton.setVisibility(View.GONE);
        this.remarkView.setVisibility(View.GONE);
        commentEditor.setVisibility(View.VISIBLE);
        commentEditor.showInputMethod();
        editPhotoView.setVisibility(View.VISIBLE);
    }

    /**
     * Copies twelve EXIF fields under the ExifInfo keys for the full viewer.
     */
    private void putExifExtras(Bundle bundle, ExifInfo exifInfo) {

        bundle.putString(ExifInfo.KEY_MAKE, exifInfo.getMake());
        bundle.putString(ExifInfo.KEY_MODEL, exifInfo.getModel());
        bundle.putString(ExifInfo.KEY_DATE_TIME, exifInfo.getDateTime());
        bundle.putInt(ExifInfo.KEY_WIDTH, exifInfo.getWidth());
        bundle.putInt(ExifInfo.KEY_HEIGHT, exifInfo.getHeight());
        bundle.putString(ExifInfo.KEY_APERTURE, exifInfo.getAperture());
        bundle.putString(ExifInfo.KEY_EXPOSURE_TIME, exifInfo.getExposureTime());
        bundle.putString(ExifInfo.KEY_ISO, exifInfo.getIso());
        bundle.putString(ExifInfo.KEY_FOCAL_LENGTH, exifInfo.getFocalLength());
        bundle.putString(ExifInfo.KEY_FLASH, exifInfo.getFlash());
        bundle.putString(ExifInfo.KEY_WHITE_BALANCE, exifInfo.getWhiteBalance());
        bundle.putString(ExifInfo.KEY_ORIENTATION, exifInfo.getOrientation());

    }

    /**
     * Forwards DownloadManager events for one page to ProgressHandler as messages 16 to 19
     * carrying the page's root view, so they are handled on the main thread where ProgressHandler
     * was created.
     */
    private class ImageDownloadCallback implements com.dradaria.download.DownloadCallback {
        private View view;

        public ImageDownloadCallback(View view) {
            this.view = view;

        }

        @Override
        public void onStart(com.dradaria.download.DownloadTask task) {

            progressHandler.obtainMessage(16,
                    view).sendToTarget();
        }

        @Override
        public void onProgress(com.dradaria.download.DownloadTask task) {

            progressHandler.obtainMessage(17,
                    view).sendToTarget();
        }

        @Override
        public void onFailed(com.dradaria.download.DownloadTask task) {

            progressHandler.obtainMessage(18,
                    view).sendToTarget();
        }

        @Override
        public void onComplete(com.dradaria.download.DownloadTask task) {

            progressHandler.obtainMessage(19,
                    view).sendToTarget();
        }

    }

    /**
     * Finds the PhotoView and spinner inside the posted page view. On start it prepares storage if
     * needed and shows the spinner, on failure it shows an error text, and on completion it
     * decodes localPath into the page. Other codes, such as progress, leave the page unchanged.
     */
    private class ProgressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            View rawView = (View)msg.obj;
            PhotoView photoView = (PhotoView)rawView.findViewById(R.id.photoview_item);
            LoadingView progressView = (LoadingView)rawView
                    .findViewById(R.id.photo_item_progressView);
            switch (msg.what) {
                case downloadStartWhat:
                    if (!AppUtils.isStorageReady()) {
                        AppUtils.prepareStorage();
                    }
                    progressView.showLoading();
                    break;
                case downloadFailWhat:
                    progressView.showFailed(getString(R.string.photo_download_error));
                    break;
                case downloadDoneWhat:
                    progressView.hideLoading();
                    showDownloadedBitmap(photoView);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Set as each page's tag so the handlers can reach a page's views from its root view alone.
     */
    class PhotoItemHolder {
        public PhotoView photoView;
        public LoadingView loadingView;
        public ImageView gifIcon;
        public GifMovieView gifView;
        public FrameLayout gifLayout;
    }

    /**
     * Each page is a view built by createPageView, and the view itself serves as the page key.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        private List<Photo> mList;

        public PhotoPagerAdapter(List<Photo> list) {
            mList = list;
        }

        // 创建每页聚焦时显示的选项卡
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The position id set below is what DownloadResultHandler passes to findViewById.
            View view = createPageView(position);
            container.addView(view);
            // 设置id 之后更新数据使用
            view.setId(position);
            return view;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        /**
         * Calls cancelDownload on the shared Downloader for each GIF photo, keyed by its detail
         * URL and that URL's GIF cache path.
         */
        public void downloadAllGifs() {
            if (mList != null) {
                for (Photo photo : mList) {
                    if (photo.isGif()) {
                        String url = photo.getDetailUrl();
                        String path = AppUtils.getGifCachePath(url);
                        Downloader.INSTANCE.cancelDownload(url, path);
                    }
                }
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every page as changed, so
            // notifyDataSetChanged rebuilds all pages.
            return POSITION_NONE;
        }

        /**
         * 根据url返回其所在position，若未找到则返回-1
         */
        public int indexOfUrl(String url) {
            int position = -1;
            if (mList != null && !TextUtils.isEmpty(url)) {
                for (int i = 0; i < mList.size(); i++) {
                    // Compares against original URLs, not detail URLs, and stops at the first
                    // match.
                    if (url.equals(mList.get(i).getOriginalUrl())) {
                        position = i;
                        break;
                    }
                }
            }
            return position;
        }
    }

    /**
     * Prepended to a local photoPath in addSourcePhoto to form its detail URL.
     */
    private static final String FILE_PRE_URI = "file:///";

    /**
     * process gif download complete message to update ui.
     */
    class DownloadResultHandler extends Handler {
        private DownloadResultHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.arg1 is a page position; because pages use their position as id, a page the
            // pager has already removed gives null and the message is dropped.
            View rawView = mViewPager.findViewById(msg.arg1);
            Logger.log("gif_loader", "handleMessage msg.arg1:" + msg.arg1);
            Logger.log("gif_loader", "handleMessage view:" + rawView);
            if (rawView == null) {
                return;
            }
            PhotoItemHolder holder = (PhotoItemHolder) rawView.getTag();
            Logger.log("gif_loader", "handleMessage holder:" + holder);
            if (holder == null) {
                return;
            }
            // 32 shows the spinner, 34 shows the failure text, and 35 plays the GIF at the path
            // carried in msg.obj.
            switch (msg.what) {
                case progressShowWhat:
                    holder.loadingView.showLoading();
                    break;
                case loadFailedWhat:
                    // The shared listener stays attached, as other pages may still be downloading;
                    // onDestroy removes it.
                    holder.loadingView.showFailed(getString(R.string.load_image_failed));
                    break;
                case loadCompleteWhat:
                    holder.loadingView.hideLoading();
                    String path = (String) msg.obj;
                    Logger.log("gif_loader", "HANDLE_DOWNLOAD_COMPLETE path:" + path);
                    showGif(holder, path);
                    break;
                default:

                    break;

            }
        }

    }

}
