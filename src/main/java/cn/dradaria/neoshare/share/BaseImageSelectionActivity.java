/*
 * Shows local media in a four-column grid with camera and video tiles, and has a drop-down album
 * list that switches which album fills the grid. onCreate sets things up in a fixed order.
 * Subclass values set in initContent are read later, by the adapter constructor and the presenter
 * calls. The presenter answers through showMediaBuckets and showAttachments, which refill the
 * shared buckets and attachments lists that the two adapters were built on. A camera photo goes
 * from onActivityResult to a media scan, then to photoCallback, and then to the onPhotoTaken hook.
 * Progress and album switches are posted through one Handler.
 */
package cn.dradaria.neoshare.share;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.share.adapter.RecyclerImageSelectionAdapter;
import cn.dradaria.neoshare.share.presenter.MediaContract;
import cn.dradaria.neoshare.share.presenter.MediaPresenter;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.video.CameraActivity;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片界面，功能为展示本地的图片和相机，单选、多选模式。
 */
public abstract class BaseImageSelectionActivity extends AbstractActivity implements Refreshable,
        MediaContract.MediaContractView {
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int GET_IMAGE_FROM_CAMERA = 3;
    /**
     * Handler message codes, distinct from the album-switch message code 1.
     */
    private static final int SHOW_PROGRESS = 36;
    private static final int HIDE_PROGRESS = 37;
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Static labels, reloaded from resources at the start of every onCreate, before any bucket is
     * built with them.
     */
    private static String allMediaName;
    private static String storeName;
    protected String feedId;
    //选择类型
    protected int selectionType;
    //选择数量
    protected int maxCount;
    /**
     * Adapter for the album drop-down, built over the same buckets list that showMediaBuckets
     * refills.
     */
    private AlbumListAdapter2 albumAdapter;
    private View albumLayout, transparentView;
    private View titleBar;
    private TextView titleView, nextStepView;
    private ImageView backButton, triangleView;
    private RecyclerView recyclerView;
    protected RecyclerImageSelectionAdapter adapter;
    private View progressView;
    private View progressLayout;
    /**
     * Holds the album id last passed to loadMediaPage, where -1 is the all-media entry.
     */
    protected int currentPage;
    protected String cameraPhotoPath;//相机拍照的图片路径
    protected boolean multiChoice;
    protected MediaContract.MediaContractPresenter presenter;
    /**
     * Shared with the grid adapter by reference, so showAttachments refills this same list object
     * instead of replacing it.
     */
    protected List<Attachment> attachments = new ArrayList<>();
    /**
     * Album entries shown in the drop-down: the all-media entry first, then the presenter's
     * buckets, then the store entry if any.
     */
    private List<MediaBucket> buckets = new ArrayList<>();
    /**
     * Turns an album tap into a Handler message so the title change and reload run from the
     * message queue.
     */
    private AlbumListAdapter2.AlbumClickListener albumClickListener = new AlbumListAdapter2.AlbumClickListener() {

        @Override
        public void onAlbumClick(String albumName, int albumId) {
            NeoLog.debug(logTag, "OnItemClickListener,name=" + albumName + ";id=" +
                    albumId);
            // Drops an album switch still waiting in the queue, so after quick repeated taps only
            // the last album is loaded.
            handler.removeMessages(1);//移除上一个任务
            Bundle bundle = new Bundle();
            bundle.putInt("albumId", albumId);
            bundle.putString("albumName", albumName);
            handler.obtainMessage(1, bundle).sendToTarget();
        }
    };
    /**
     * Called once the taken photo has been scanned; hides the spinner first, then lets the
     * subclass react.
     */
    private UriListener photoCallback = new UriListener() {
        @Override
        public void onUriReceived(Uri uri) {
            handler.sendEmptyMessage(HIDE_PROGRESS);
            onPhotoTaken();
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity. All
     * progress and album-switch work posted here therefore runs on that thread, whoever sends the
     * message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Album switch: unpacks the Bundle built in onAlbumClick, retitles the bar, and
                // reloads the grid for that album id.
                case 1:
                    Bundle bundle = (Bundle) msg.obj;
                    String name = bundle.getString("albumName");
                    int id = bundle.getInt("albumId");
                    setTitleText2(name);
                    loadMediaPage(id);
                    break;
                case SHOW_PROGRESS:
                    showProgressAnimation_internal();
                    break;

                case HIDE_PROGRESS:
                    hideProgressAnimation_internal();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Empty hooks for subclasses. onMediaSelected serves item types 1 and 13, and the two numbered
     * hooks serve types 3 and 4.
     */
    protected void onNextStep() {
    }

    protected abstract void initContent();

    protected void onAdapterReady() {
    }

    protected void onBeforeCamera() {
    }

    protected void onPhotoTaken() {
    }

    protected void onMediaSelected(int selectType, int position, long id, String url) {
    }

    protected void onTypeThreeSelected(int adapterType, int position, long id) {
    }

    protected void onTypeFourSelected(int adapterType, int position, long id) {
    }

    /**
     * When true, the camera tile refuses to open while the current selection is of type 13.
     */
    protected boolean singleTypeOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Loaded before anything else, because setTitleText2 and addAllMediaBucket read these
        // labels later in this method.
        allMediaName = XApplication.getXResource().getString(R.string.all_media);
        storeName = XApplication.getXResource().getString(R.string.store);

        super.onCreate(savedInstanceState, false);
        setChangeSkinEnable(true);
        SkinManager.getInstance().addListener(this);
        setPresenter(new MediaPresenter(getContext(), this));
        setContentView(R.layout.activity_image_grid);

        // initTitleBar must run before refresh, which sets colours and icons on the title views it
        // looks up.
        initTitleBar();
        refresh();
        // Subclass setup runs before the adapter and album list are built, so selectionType,
        // maxCount and multiChoice set here are the values they use.
        initContent();
        checkNetwork();

        progressLayout = findViewById(R.id.progressLayout);
        progressView = findViewById(R.id.progressView);

        initRecyclerView();
        initAlbumList();
        // Starts with the all-media album, id -1, matching the id given to the all-media drop-down
        // entry.
        loadMediaPage(-1);
    }

    private void initTitleBar() {
        titleBar = findViewById(R.id.imageselection_title_bar);
        backButton = (ImageView) findViewById(R.id.imageselection_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, BaseImageSelectionActivity.class);
                handleBackClick();
            }
        });
        // Tapping the title opens or closes the album list, but does nothing until at least one
        // bucket has arrived.
        findViewById(R.id.imageselection_title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, BaseImageSelectionActivity.class);
                if (buckets.size() != 0) {
                    if (albumLayout.getVisibility() == View.VISIBLE) {
                        toggleAlbumList(true);
                    } else {
                        showAlbumList();
                    }
                }
            }
        });
        titleView = (TextView) findViewById(R.id.imageselection_title);
        triangleView = (ImageView) findViewById(R.id.imageselection_triganle_down);
        nextStepView = (TextView) findViewById(R.id.imageselection_next_step);
    }

    /**
     * With no network it shows a toast and finishes the activity. Otherwise, if the stored app uid
     * is still the default, it shows the login notice dialog.
     */
    private void checkNetwork() {
        if (!CommonUtils.isNetworkAvailable((Context) this)) {
            ToastUtil.showToast(getResources().getString(R.string.detail_network_error));
            finish();
        } else if (AccountPrefs.isAppUidDefault(this)) {
            CommonUtils.showLoginNoticeDialog(this);
        }
    }

    private void initAlbumList() {
        albumLayout = findViewById(R.id.album_layout);
        transparentView = findViewById(R.id.transparent_view);

        albumLayout.setOnClickListener(albumToggleListener);
        transparentView.setOnClickListener(albumToggleListener);

        ListView lv = (ListView) albumLayout.findViewById(R.id.album_list_view);
        albumAdapter = new AlbumListAdapter2(this, buckets);
        albumAdapter.setClickListener(albumClickListener);
        lv.setAdapter(albumAdapter);
        // Asks the presenter for the album list; the answer comes back through showMediaBuckets.
        presenter.loadMediaBuckets(selectionType, multiChoice);

    }

    /**
     * Shared by the album panel and the dim overlay behind it, so a tap on either closes the list.
     */
    View.OnClickListener albumToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, BaseImageSelectionActivity.class);
            toggleAlbumList(true);
        }
    };

    @Override
    protected void onDestroy() {
        SkinManager.getInstance().removeListener(this);
        // Clears pending messages so no queued progress or album switch reaches views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        progressView.clearAnimation();
        AlbumHelper.INSTANCE.clearBufferedImages();
        presenter.onUpdate();
        super.onDestroy();
    }

    /**
     * Builds the four-column grid and its adapter, and wires camera, video and item clicks. The
     * adapter is not attached here; showAttachments attaches it once the first data arrives.
     */
    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading resumes only when scrolling stops and the activity is still alive.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!isFinishing()) {
                        NeoLog.info(logTag, "resumeRequests");
                        Glide.with(getContext()).resumeRequests();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int firstCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                NeoLog.info(logTag, "pauseRequests firstVisiblePosition=" + firstCompletelyVisibleItemPosition);
                // Glide is paused while scrolling once the first visible position is 4 or more,
                // that is past the first row of four. Example: a first visible position of 8
                // pauses requests, while 2 leaves them running.
                if (firstCompletelyVisibleItemPosition >= 4) {
                    Glide.with(getContext()).pauseRequests();
                }
            }

        });
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));

        adapter = new RecyclerImageSelectionAdapter(selectionType, this, 4, attachments, maxCount);
        adapter.setCameraClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, BaseImageSelectionActivity.class);
                // Camera tile rules: refused when singleTypeOnly is set and type 13 items are
                // selected, and refused when nine or more type 1 items are already selected.
                // Otherwise the camera permission check starts.
                if (singleTypeOnly && adapter.getSelectedType() == 13) {
                    ToastUtil.showToast(R.string.only_choose_one_type);
                } else if (adapter.getSelectedType() == 1 && adapter.getSelectedCount() >= 9) {
                    ToastUtil.showToast(R.string.choose_completed_toast);
                } else {
                    requestCameraPermission();
                    UmengEventTracker.UpLoadPhotoEvents.selectCameraPhoto();
                }

            }
        });
        adapter.setVideoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, BaseImageSelectionActivity.class);
                requestCameraAndAudioPermission();
            }
        });

        adapter.setSelectionListener(new RecyclerImageSelectionAdapter.SelectionListener() {
            @Override
            public void onItemClicked(int selectType, int position, long id, String url) {
                // A previous type of -1 means nothing is selected yet. Any other previous type
                // must match the tapped type, or a toast is shown and no hook runs. Types other
                // than 1, 13, 3 and 4 are ignored.
                int previousType = adapter.getSelectedType();
                if (selectType == 1
                        || selectType == 13) {
                    if (previousType != -1 && previousType != selectType) {
                        ToastUtil.showToast(R.string.only_choose_one_type);
                    } else {
                        onMediaSelected(selectType, position, id, url);
                    }
                } else if (selectType == 3) {
                    if (previousType != -1 && previousType != selectType) {
                        ToastUtil.showToast(R.string.only_choose_one_type);
                    } else {
                        onTypeThreeSelected(selectType, position, id);
                    }
                } else if (selectType == 4) {
                    if (previousType != -1 && previousType != selectType) {
                        ToastUtil.showToast(R.string.only_choose_one_type);
                    } else {
                        onTypeFourSelected(selectType, position, id);
                    }
                }


            }

            @Override
            public void onSelectionCountChanged(int type, int count) {
                // Keeps the next-step label in step with the adapter's selection count.
                updateNextStepCount(count);
            }
        });
        onAdapterReady();
        // The grid starts on the all-media album, so the title starts with its label.
        setTitleText2(allMediaName);
    }

    private void setTitleText2(String name) {
        if (titleView != null) {
            titleView.setText(name);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open album list, and only then leaves the activity.
        if (albumLayout != null && albumLayout.isShown()) {
            toggleAlbumList(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Same rule as onBackPressed, for the title bar's back button.
     */
    protected void handleBackClick() {
        if (albumLayout != null && albumLayout.isShown()) {
            toggleAlbumList(true);
        } else {
            super.onBackClick();
        }
    }

    /**
     * Records the album id, then asks the presenter for that album's items; they arrive in
     * showAttachments.
     */
    private void loadMediaPage(int albumId) {
        currentPage = albumId;
        presenter.loadAttachments(selectionType, multiChoice, currentPage);
    }

    protected ArrayList<Attachment> getSelectedAttachments() {
        return adapter.getSelectedAttachments();
    }

    /**
     * When the video is ready, it opens the share screen with the feed id, then finishes every
     * image selection activity tracked by ActivityStack. Otherwise it shows the unsupported-video
     * toast.
     */
    @Override
    public void onVideoPrepared(boolean prepared) {
        if (prepared) {
            Intent intent = new Intent();
            intent.putExtra("feed_id", feedId);
            intent.setClass(getContext(), ShareFeedNewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, 0);
            ActivityStack.getInstance().finishImageMultiSelectionActivities();
            ActivityStack.getInstance().finishImageSelectionActivities();
        } else {
            ToastUtil.showToast(R.string.video_unsupport);
        }
    }

    /**
     * Adds the all-media and store entries to the presenter's list in place, then copies the
     * result into buckets. The down arrow appears once there is at least one entry.
     */
    @Override
    public void showMediaBuckets(List<MediaBucket> list) {
        List<MediaBucket> newMediaBuckets = addAlbumEntries(list);
        buckets.clear();
        buckets.addAll(newMediaBuckets);
        albumAdapter.notifyDataSetChanged();
        if (newMediaBuckets.size() > 0) {
            showTriangle();
        }
    }

    private void showTriangle() {
        triangleView.setVisibility(View.VISIBLE);
    }

    /**
     * Refills the shared list, then attaches the adapter on the first call and just notifies it on
     * later ones. The album list is then closed without animation, unless the activity is
     * finishing.
     */
    @Override
    public void showAttachments(List<Attachment> list) {
        attachments.clear();
        if (list.size() > 0) {
            attachments.addAll(list);
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (!isFinishing()) {
            toggleAlbumList(false);
        }

    }

    /**
     * The base activity never locks selection; a subclass can override this to do so.
     */
    @Override
    public boolean isSelectionLocked() {
        return false;
    }

    @Override
    public void setPresenter(MediaContract.MediaContractPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GET_IMAGE_FROM_CAMERA:
                    NeoLog.debug(logTag, "GET_IMAGE_FROM_CAMERA");
                    // The spinner is shown first. When there is no stored path or no file on disk,
                    // a hide message is queued right after it, so the spinner goes away again.
                    // Otherwise the hide comes from photoCallback once the scan completes.
                    handler.sendEmptyMessage(SHOW_PROGRESS);
                    if (cameraPhotoPath == null) {
                        handler.sendEmptyMessage(HIDE_PROGRESS);
                    } else {
                        File file = new File(cameraPhotoPath);
                        if (file.exists()) {
                            CommonUtils.scanMediaFile(cameraPhotoPath, photoCallback);
                        } else {
                            handler.sendEmptyMessage(HIDE_PROGRESS);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        NeoLog.debug(logTag, "onSaveInstanceState");
        // Keeps the pending photo path if the activity is recreated while the camera app is in
        // front, so onActivityResult can still find the file.
        outState.putString("mCameraPhotoPath", cameraPhotoPath);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        NeoLog.debug(logTag, "onRestoreInstanceState");
        cameraPhotoPath = savedInstanceState.getString("mCameraPhotoPath");
    }

    protected void hideProgressAnimation() {
        handler.sendEmptyMessage(HIDE_PROGRESS);
    }

    protected void showProgressAnimation() {
        handler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Slides the album panel down from one full height above its place over 400 ms and fades the
     * overlay in. Both keep their end state because of fillAfter. The arrow is then turned to
     * point up.
     */
    private void showAlbumList() {
        if (albumLayout == null || transparentView == null) {
            return;
        }
        albumLayout.clearAnimation();
        transparentView.clearAnimation();

        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setInterpolator(new DecelerateInterpolator(2.0f));
        animation.setFillAfter(true);
        animation.setDuration(400);
        albumLayout.setVisibility(View.VISIBLE);
        albumLayout.startAnimation(animation);
        albumLayout.setClickable(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(400);
        transparentView.setVisibility(View.VISIBLE);
        transparentView.startAnimation(alphaAnimation);
        transparentView.setClickable(true);

        rotateArrowUp();
    }

    /**
     * Hides the panel and overlay and resets the arrow. With animate false this happens at once;
     * with true, a 300 ms slide up and fade out is started first. Both views also stop taking
     * clicks.
     */
    private void toggleAlbumList(boolean animate) {
        if (albumLayout == null || transparentView == null) {
            return;
        }
        albumLayout.clearAnimation();
        transparentView.clearAnimation();
        if (!animate) {
            albumLayout.setVisibility(View.GONE);
            transparentView.setVisibility(View.GONE);
            resetArrow();
        } else {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f);
            TranslateAnimation anim = animation;
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(300);
            albumLayout.startAnimation(anim);
            albumLayout.setClickable(false);
            albumLayout.setVisibility(View.GONE);

            AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setDuration(300);
            transparentView.startAnimation(alphaAnim);
            transparentView.setClickable(false);
            transparentView.setVisibility(View.GONE);

            resetArrow();
        }
    }

    private void rotateArrowUp() {
        // A rotation of 180 degrees marks the list as open; resetArrow's 0 marks it as closed.
        triangleView.setRotation(180);
        triangleView.setVisibility(View.VISIBLE);
    }

    private void resetArrow() {
        triangleView.setRotation(0);
    }

    /**
     * Changes the given list in place and returns it, so the caller sees the added entries.
     */
    private List<MediaBucket> addAlbumEntries(List<MediaBucket> list) {
        addAllMediaBucket(list);
        addStoreBucket(list);
        return list;
    }

    /**
     * The all-media entry gets id -1 and the first bucket's cover path, and its count is the sum
     * of all bucket counts. Example: buckets of 10 and 5 give a count of 15. It is inserted at
     * index 0.
     */
    private void addAllMediaBucket(List<MediaBucket> list) {
        MediaBucket allPhotosBucket = new MediaBucket(MediaBucket.TYPE.BOTH);
        allPhotosBucket.setBucketId(-1);
        allPhotosBucket.setBucketName(allMediaName);

        int count = 0;
        if (list != null) {
            if (list.size() > 0) {
                allPhotosBucket.setBucketMediaPath(list.get(0).getBucketMediaPath());
            }
            for (MediaBucket bucket : list) {
                count = bucket.getCount() + count;
            }
        } else {
            list = new ArrayList<>();
        }
        allPhotosBucket.setCount(count);
        list.add(0, allPhotosBucket);
    }

    /**
     * The store entry, when AlbumHelper provides one, is renamed, given id 0, and appended at the
     * end.
     */
    private void addStoreBucket(List<MediaBucket> list) {
        MediaBucket storeBucket = AlbumHelper.INSTANCE.getStoreBucket(true);
        if (storeBucket != null) {
            storeBucket.setBucketName(storeName);
            storeBucket.setBucketId(0);
            list.add(list.size(), storeBucket);
        }
    }

    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }else {
            // Request code 101 marks the photo camera request in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 101);
        }
    }

    private void openCamera() {
        File imagePath = new File(Constant.cameraPath);
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        // The file is named after the current time in milliseconds, as "<millis>.jpg" inside the
        // camera directory. The path is stored before launch so the result handler and saved state
        // can find it.
        cameraPhotoPath = imagePath.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
        Uri uri = FileUtil.getFileUri(new File(cameraPhotoPath));
        //启动系统相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // With no app able to take the picture, the exception is only printed and nothing else
        // happens.
        try {
            startActivityForResult(intent, GET_IMAGE_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks only for the permissions not yet granted, all under code 102. Recording starts at once
     * only when both camera and audio are already granted.
     */
    private void requestCameraAndAudioPermission() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean audioGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (audioGranted && cameraGranted) {
            startVideoRecording();
        }else if(!audioGranted&&!cameraGranted){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO}, 102);
        }else if(!audioGranted){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 102);
        }else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
        }
    }

    private void startVideoRecording() {
        // The subclass hook runs before the recording screen opens.
        onBeforeCamera();
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), CameraActivity.class);
        intent.putExtra("feed_id", feedId);
        startActivity(intent);
    }

    /**
     * Progress is shown and hidden only through the handler messages SHOW_PROGRESS and
     * HIDE_PROGRESS.
     */
    private void showProgressAnimation_internal() {
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        progressView.startAnimation(rotateAnim);
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void hideProgressAnimation_internal() {
        progressView.clearAnimation();
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // An empty result array, as when the request is cancelled, counts as denied and
                // shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    ToastUtil.showToast(String.format(getString(R.string.have_no_permission), getString(R.string.camera)));
                }
                break;
            case 102:
                // Any single denial shows the camera-and-audio toast and stops. An empty result
                // array does nothing, and recording starts only if every entry was granted.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if(result!=PackageManager.PERMISSION_GRANTED){
                            ToastUtil.showToast(String.format(getString(R.string.have_no_permission), getString(R.string.camera)+getString(R.string.and)+getString(R.string.audio)));
                            return;
                        }
                    }
                    startVideoRecording();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Shows the next-step bar and sends its taps to onNextStep. An empty or null text keeps the
     * label the view already has.
     */
    protected void showNextStep(String buttonText) {
        View nextView = findViewById(R.id.imageselection_next_layout);
        nextView.setVisibility(View.VISIBLE);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, BaseImageSelectionActivity.class);
                UmengEventTracker.UpLoadPhotoEvents.nextClick();
                onNextStep();
            }
        });
        if (!TextUtils.isEmpty(buttonText)) {
            nextStepView.setText(buttonText);
        }
    }

    /**
     * A count above zero shows the numbered label, for example 3 gives the next-step text
     * formatted with 3. Zero or less shows the plain label.
     */
    protected void updateNextStepCount(int count) {
        if (nextStepView != null) {
            if (count > 0) {
                nextStepView.setText(getString(R.string.next_step_with_number, count));
            } else {
                nextStepView.setText(getString(R.string.next_step));
            }
        }
    }

    /**
     * Called in onCreate and by SkinManager as a listener. When skin changing is enabled it uses
     * skin colours and icons; otherwise it uses fixed white, black and red defaults.
     */
    @Override
    public void refresh() {
        updateBaseActivitySkin();
        updateDetailViewStubSkin();
        if (isChangeSkinEnable()) {
            titleBar.setBackground(SkinManager.getInstance().getTitleBarBackground());
            titleView.setTextColor(SkinManager.getInstance().getTitleTextColor());
            nextStepView.setTextColor(SkinManager.getInstance().getTitleBarAccentColor());
            backButton.setImageResource(SkinManager.getInstance().getBackIcon());
            triangleView.setImageResource(SkinManager.getInstance().getTriangleIcon());
        } else {
            titleBar.setBackground(new ColorDrawable(XApplication.getXResource().getColor(R.color.white)));
            titleView.setTextColor(XApplication.getXResource().getColor(R.color.black));
            nextStepView.setTextColor(XApplication.getXResource().getColor(R.color.ffec232d));
            backButton.setImageResource(R.drawable.action_bar_glyph_back);
            triangleView.setImageResource(R.drawable.triangle_down_new);
        }
    }
}
