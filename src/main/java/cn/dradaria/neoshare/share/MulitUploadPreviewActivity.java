/*
 * Shows a swipeable full-screen preview of album photos for a multi-photo upload, in one of two
 * modes. In the default mode it shows every photo in the bucket and lets the user tick photos up
 * to a limit, then continue to the share screen. In the selected-only mode it shows just the
 * chosen photos and lets the user delete them before returning the list to the caller. The top and
 * bottom bars slide in and out through messages on one Handler, and are hidden again after a
 * delay. Photos can be sent to an editor, and the edited file path is written back into the lists.
 */
package cn.dradaria.neoshare.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.ImageLoaderProvider;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.umeng.UmengEventTracker;

import com.dradaria.photoview.PhotoViewController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 多图选批的图片预览
 */
public class MulitUploadPreviewActivity extends AbstractActivity implements
        PhotoViewController.OnExitListener {

    private static final String TAG = "MulitUploadPreviewActivity";
    private LayoutInflater layoutInflater;
    private NeoViewPager viewPager;
    /**
     * Chooses the mode: when true the pager shows selectedPhotos and offers delete, otherwise it
     * shows allPhotos with a check box.
     */
    boolean showSelectedOnly;
    String title;
    String subject;
    String topicName;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Every photo of the bucket, either taken from the AlbumHelper buffer or loaded on a worker
     * thread, and null until then.
     */
    ArrayList<Photo> allPhotos;
    /**
     * Points at the same list object as either allPhotos or selectedPhotos, so changes to that
     * list show up in the pager.
     */
    ArrayList<Photo> displayedPhotos;
    /**
     * The photos chosen so far; it may be null when the caller passed none, and it is created on
     * the first tick.
     */
    ArrayList<Photo> selectedPhotos;
    String labelId;
    String labelName;
    String contestInnerGroupId;
    boolean fromContestActivity;
    ImageView checkImage;
    private ImageView backImage;
    private TextView leftButton;
    private TextView rightButton;
    private TextView editButton;
    /**
     * Index of the current page in displayedPhotos, set from the intent and updated by
     * onPageSelected.
     */
    int position;
    private int bucketId;
    String feedId;
    /**
     * These animation fields double as busy flags: each is non-null only while its slide is
     * running, and the end listeners reset them to null.
     */
    Animation topInAnimation;
    Animation topOutAnimation;
    Animation bottomInAnimation;
    Animation bottomOutAnimation;

    /**
     * Message codes for the handler; they and MsgPhotoLoaded must stay distinct because
     * handleMessage switches on them.
     */
    final private int msgFadeOut = 0x10;
    final private int msgFadeIn = 0x11;
    /**
     * Upper bound on selectedPhotos in the default mode; a tick is refused once the list size
     * equals it.
     */
    int maxSelectedPhotos;

    OnClickListener operationBarClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (topInAnimation != null || topOutAnimation != null) {
                AppLog.d(TAG, "animation is not ended!");
                return;
            }
            Message msg = null;
            if (topLayout.isShown()) {
                AppLog.d(TAG, "send message to fadeout!");
                msg = handler.obtainMessage(msgFadeOut);
            } else {
                AppLog.d(TAG, "send message to fadein!");
                msg = handler.obtainMessage(msgFadeIn);
            }
            handler.sendMessage(msg);
        }
    };

    /**
     * Reads the launch extras, then builds the views once the photo list is available. Defaults
     * apply when an extra is absent: page 0, a limit of 9 photos and bucket -1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.upload_preview_layout2);

        Intent i = getIntent();
        position = i.getIntExtra("position", 0);
        labelId = i.getStringExtra("label_id");
        labelName = i.getStringExtra("label_name");
        subject = i.getStringExtra("subject");
        topicName = i.getStringExtra("topic_name");
        showSelectedOnly = i.getBooleanExtra("is_show_selected_photos", false);
        maxSelectedPhotos = i.getIntExtra("max_selected_photo_num", 9);
        contestInnerGroupId = i.getStringExtra("contest_innergroup_id");
        fromContestActivity = i.getBooleanExtra("from_contest_activity", false);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedPhotos = i.getParcelableArrayListExtra("selected_photos");
        bucketId = i.getIntExtra("selected_bucket_id", -1);
        feedId = i.getStringExtra("feed_id");
        // A buffered list lets the views be built at once, while a null result means the bucket
        // still has to be loaded.
        allPhotos = AlbumHelper.INSTANCE.getBufferedImages(bucketId);
        if (allPhotos == null) {
            AppLog.d(TAG, "albumHelper getBufferedImages is null!");
            // Loading runs off the main thread, and the result is handed back through
            // MsgPhotoLoaded, so initViews always runs on the main thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    allPhotos = AlbumHelper.INSTANCE.loadImages(bucketId, !fromContestActivity, feedId);
                    // the handler is cleared once the activity is destroyed
                    Handler h = handler;
                    if (h != null) {
                        h.sendEmptyMessage(MsgPhotoLoaded);
                    }
                }

            }).start();
        } else {
            AppLog.d(TAG, "albumHelper getBufferedImages is not null!");
            initViews();
        }

        setStatusBarColor(XApplication.getXResource().getColor(R.color.black));
    }

    /**
     * Checks whether the photo at position in allPhotos is in selectedPhotos by comparing paths in
     * a linear scan. It returns false when nothing is selected or when position is past the end of
     * allPhotos.
     */
    final boolean isCurrentSelected() {
        if (selectedPhotos != null && position < allPhotos.size()) {

            Photo pi = null;
            for (Iterator<Photo> it = selectedPhotos.iterator(); it.hasNext();) {
                pi = it.next();

                AppLog.d(TAG, "updataCheckbox,current photo path=" + allPhotos.get(position).getPath());
                AppLog.d(TAG, "updataCheckbox,selected photo path=" + pi.getPath());
                if (allPhotos.get(position).getPath().equals(pi.getPath())) {
                    return true;
                }
            }
            return false;
        } else return false;
    }

    /**
     * Finds the first selected photo whose path equals that of the displayed photo at position and
     * sets its local path. It stops at the first match, and does nothing when no path matches.
     */
    private void updateSelectedPhotoPath(String path) {
        Photo pi = null;
        for (Iterator<Photo> it = selectedPhotos.iterator(); it.hasNext();) {
            AppLog.d(TAG, "updataCheckbox,current photo path=" + displayedPhotos.get(position).getPath());
            pi = it.next();
            AppLog.d(TAG, "updataCheckbox,selected photo path=" + pi);
            if (displayedPhotos.get(position).getPath().equals(pi.getPath())) {
                pi.setLocalPath(path);
                break;
            }
        }
    }

    /**
     * Shows the plain label when nothing is selected, and otherwise adds the count; with 3
     * selected photos the format string receives 3.
     */
    final void updateNextButton() {
        if (selectedPhotos == null || selectedPhotos.size() == 0) {
            rightButton.setText(R.string.next_step);
        } else {
            rightButton.setText(getString(R.string.next_step_with_number, selectedPhotos.size()));
        }
    }

    /**
     * Converts the zero-based position into one-based text: position 2 of 5 photos passes 3 and 5
     * to the hint string.
     */
    final void updateTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.preview_image_position_hint, position + 1,
                displayedPhotos.size()));
    }

    /**
     * Wires every control for the current mode, points the pager at the right list and starts the
     * auto-hide timer. It needs allPhotos, and selectedPhotos in the selected-only mode, to be set
     * first, because it reads them to fill the pager.
     */
    private void initViews() {
        // A tap on the background only brings the bars back. It does nothing while a slide is
        // running or while the bars are already shown.
        findViewById(R.id.preview_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLog.d(TAG, "------onClick-----");
                if (topInAnimation != null || topOutAnimation != null) {
                    AppLog.d(TAG, "animation is not ended!");
                    return;
                }
                Message msg = null;
                if (!topLayout.isShown()) {
                    AppLog.d(TAG, "send message to fadein!");
                    msg = handler.obtainMessage(msgFadeIn);
                    handler.sendMessage(msg);
                }

            }
        });

        topLayout = findViewById(R.id.top_layout);
        bottomLayout = findViewById(R.id.bottom_layout);

        leftButton = (TextView) findViewById(R.id.bottom_left_btn);
        rightButton = (TextView) findViewById(R.id.bottom_right_btn);
        editButton = (TextView) findViewById(R.id.edit_btn);
        editButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                editPhoto(position);
            }

        });
        checkImage = (ImageView) findViewById(R.id.check);
        backImage = (ImageView) findViewById(R.id.back);
        // Selected-only mode: the back arrow and the left "delete" button replace the check box,
        // and each exit returns the current selection.
        if (showSelectedOnly) {
            backImage.setVisibility(View.VISIBLE);
            checkImage.setVisibility(View.INVISIBLE);
            leftButton.setText(R.string.delete);
            leftButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppLog.d(TAG, "deletItem,position=" + position + "selectedPhotos size="
                            + selectedPhotos.size());
                    // The bounds check stops a removal when position is past the end. After a
                    // removal, notifyDataSetChanged rebuilds the pages, because getItemPosition
                    // reports every page as gone.
                    if (position <= selectedPhotos.size() - 1) {
                        selectedPhotos.remove(position);
                        // Removing the last photo leaves nothing to preview, so the empty list is
                        // returned to the caller right away.
                        if (selectedPhotos.size() > 0) {
                            pagerAdapter.notifyDataSetChanged();
                            updateTitle();
                        } else {
                            finishWithSelection();
                        }
                    }
                }
            });

            rightButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishWithSelection();
                }
            });
            backImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishWithSelection();
                }
            });
        } else {
            // Default mode: the check box toggles selection, the left button returns the
            // selection, and the right button moves on to the share screen.
            backImage.setVisibility(View.INVISIBLE);
            checkImage.setVisibility(View.VISIBLE);
            leftButton.setText(R.string.back);
            leftButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishWithSelection();
                }
            });

            rightButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Moving on needs at least one selected photo; otherwise a toast is shown and
                    // the screen stays open.
                    if (selectedPhotos != null && selectedPhotos.size() > 0) {
                        Intent i = new Intent(MulitUploadPreviewActivity.this,
                                ShareFeedPreActivity.class);
                        Bundle args = new Bundle();
                        args.putParcelableArrayList("selected_photos", selectedPhotos);
                        // The label, contest group, subject and topic extras are forwarded only
                        // when present, and the contest group only when there is also a label.
                        if (!TextUtils.isEmpty(labelId)) {
                            i.putExtra("label_id", labelId);
                            i.putExtra("label_name", labelName);
                            if (!TextUtils.isEmpty(contestInnerGroupId)) {
                                i.putExtra("contest_innergroup_id", contestInnerGroupId);
                            }
                            i.putExtra("from_contest_activity", fromContestActivity);
                        }
                        if (subject != null) {
                            i.putExtra("subject", subject);
                            i.putExtra("topic_name", topicName);
                        }
                        i.putExtras(args);
                        i.putExtra("title", title);
                        i.putExtra("feed_id", feedId);
                        startActivity(i);
                        finish();
                    } else {
                        ToastUtil.show(R.string.no_selected_photo);
                    }
                }
            });
            updateNextButton();

            // Untick removes the first selected entry with the same path. A tick adds the current
            // photo unless the limit is reached: with a limit of 9 and 9 already chosen, only the
            // toast appears.
            checkImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Photo pi = null;
                    if (isCurrentSelected()) {
                        Iterator<Photo> it = selectedPhotos.iterator();
                        for (; it.hasNext();) {
                            AppLog.d(TAG, "updataCheckbox,current photo path=" + displayedPhotos.get(position).getPath());
                            pi = it.next();
                            AppLog.d(TAG, "updataCheckbox,selected photo path=" + pi);
                            if (displayedPhotos.get(position).getPath().equals(pi.getPath())) {
                                it.remove();
                                break;
                            }
                        }
                        checkImage.setImageResource(R.drawable.preview_uncheck);
                    } else {
                        if (selectedPhotos == null) {
                            selectedPhotos = new ArrayList<Photo>();
                        }
                        if (selectedPhotos.size() == maxSelectedPhotos) {
                            ToastUtil.show(R.string.choose_completed_toast);
                        } else {
                            checkImage.setImageResource(R.drawable.preview_check);
                            selectedPhotos.add(allPhotos.get(position));
                        }
                    }
                    updateNextButton();
                }
            });
            // Sets the first check box state for the page that opens, because onPageSelected does
            // not fire for the first page.
            if (isCurrentSelected()) {
                checkImage.setImageResource(R.drawable.preview_check);
            } else {
                checkImage.setImageResource(R.drawable.preview_uncheck);
            }
        }

        if (showSelectedOnly) {
            displayedPhotos = selectedPhotos;
        } else {
            displayedPhotos = allPhotos;
        }
        viewPager = (NeoViewPager) findViewById(R.id.preview_viewpager);
        // The adapter keeps the same list object as displayedPhotos, so deletions in the
        // selected-only mode change its count directly.
        pagerAdapter = new PhotoPagerAdapter(displayedPhotos);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int index) {

            }

            // Any swipe shows the hidden bars, and the guard skips sending a message while they
            // are already on screen.
            @Override
            public void onPageScrolled(int index, float arg1, int arg2) {
                if (topLayout.isShown()) {
                    return;
                }
                Message msg = null;
                msg = handler.obtainMessage(msgFadeIn);
                handler.sendMessage(msg);
            }

            // Keeps position, the title and the check box in step with the page now shown. The
            // check box is updated only in the default mode, where it is visible.
            @Override
            public void onPageSelected(int index) {
                position = index;
                updateTitle();
                if (!showSelectedOnly) {
                    if (isCurrentSelected()) {
                        checkImage.setImageResource(R.drawable.preview_check);
                    } else {
                        checkImage.setImageResource(R.drawable.preview_uncheck);
                    }
                }

            }
        });

        viewPager.setAdapter(pagerAdapter);
        // Jumps to the start page with no scroll animation.
        viewPager.setCurrentItem(position, false);

        updateTitle();
        // Starts the delayed auto-hide only when the bars begin visible.
        if (topLayout.getVisibility() == View.VISIBLE) {
            scheduleFadeOut();
        }

    }

    /**
     * Asks AppUtils for an editable URI for the photo's path, then launches the photo editor
     * action with read permission on it. The result comes back to onActivityResult under request
     * code 1, and an index past the end is ignored.
     */
    protected final void editPhoto(int index) {
        if (index <= displayedPhotos.size() - 1) {
            final String url = displayedPhotos.get(index).getPath();
            AppLog.i("jdoe", "edit item url = " + url);
            AppUtils.getEditUri(
                    url,
                    new OnPhotoEditedListener() {

                        @Override
                        public void onPhotoEdited(Uri newUri) {
                            Intent i = new Intent();
                            i.setDataAndType(newUri, "image/*");
                            i.setAction("action_neoshare_photoeditor");
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(i, 1);
                        }
                    });
        }
    }

    /**
     * Clears pending fade and load messages and nulls the handler, so the loader thread finds null
     * and sends nothing to a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    /**
     * Queues a fade-out 5000 ms ahead; fade-out handling drops any other queued fade-out, so only
     * one of them takes effect.
     */
    final void scheduleFadeOut() {
        AppLog.d(TAG, "triggleToFadeOut");
        Message msg = handler.obtainMessage(msgFadeOut);
        handler.sendMessageDelayed(msg, 5000);
    }

    /**
     * Returns the current selection, which may have been changed here, to the caller with
     * RESULT_OK and closes the screen.
     */
    final void finishWithSelection() {
        Intent i = new Intent();
        Bundle args = new Bundle();
        args.putParcelableArrayList("selected_photos", selectedPhotos);
        i.putExtras(args);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Ignores any result other than RESULT_OK. For request code 1 it turns the returned URI into a
     * file path and stores it on both the matching selected photo and the displayed photo, then
     * rebuilds the pages so the edited image is loaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK != resultCode) {
            return;
        }
        AppLog.i(TAG, "request code = " + requestCode);
        switch (requestCode) {
            case 1:
                UmengEventTracker.PhotoEditEvents.photoEdited();

                final String newUrl = AppUtils.getPathFromUri(this, data.getData());
                AppLog.i(TAG, "edit url = " + newUrl);

                // The path match is done before the displayed entry's local path is set, so it
                // compares against the displayed photo as it was before this update.
                updateSelectedPhotoPath(newUrl);
                displayedPhotos.get(position).setLocalPath(newUrl);

                pagerAdapter.notifyDataSetChanged();
                break;
        }

    }

    /**
     * Pager adapter that inflates one page per photo and uses the page view itself as the item
     * key. Each page loads its image from the local file path and shows the loading, done or error
     * state.
     */
    final class PhotoPagerAdapter extends PagerAdapter {

        private ArrayList<Photo> photos;
        protected ImageLoader imageLoader = ImageLoaderProvider.getImageLoader();

        /**
         * The cast needs the caller to pass an ArrayList. The list is kept by reference, not
         * copied, so the count follows later changes to it.
         */
        public PhotoPagerAdapter(List<Photo> photos) {
            this.photos = (ArrayList<Photo>) photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        /**
         * Works because instantiateItem returns the inflated view as the key object.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Builds a page, hooks a tap that toggles the bars, starts the image load and adds the
         * view to the pager.
         */
        @Override
        public Object instantiateItem(View arg0, int index) {
            View v = layoutInflater.inflate(R.layout.upload_viewpager_item, null);
            ImageView photoView = (ImageView) v.findViewById(R.id.photoview);
            final LoadingView loadingView = (LoadingView) v.findViewById(R.id.loadingview);
            photoView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppLog.d(TAG, "------onClick-----");
                    if (topInAnimation != null || topOutAnimation != null) {
                        AppLog.d(TAG, "animation is not ended!");
                        return;
                    }
                    Message msg = null;
                    if (topLayout.isShown()) {
                        AppLog.d(TAG, "send message to fadeout!");
                        msg = handler.obtainMessage(msgFadeOut);
                    } else {
                        AppLog.d(TAG, "send message to fadein!");
                        msg = handler.obtainMessage(msgFadeIn);
                    }
                    handler.sendMessage(msg);

                }
            });

            // For an empty list or an index past the end the page is still added, but no image
            // load is started.
            if (photos.size() > 0 && index < photos.size()) {
                String localPath = photos.get(index).getPath();
                AppLog.i(TAG, "get Local path " + localPath);

                // Prefixes the local path with the file scheme so the image loader reads from
                // disk; its listener drives the loading indicator's finished, stopped and error
                // states.
                ImageLoaderProvider.getImageLoader().displayImage("file:///" + localPath,
                        photoView, AppUtils.getDisplayOptions(), new ImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                                loadingView.finishLoading();
                            }

                            @Override
                            public void onLoadingCancelled(String arg0, View arg1) {
                                loadingView.stopLoading();
                            }

                            @Override
                            public void onLoadingStarted(String arg0, View arg1) {

                            }

                            @Override
                            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                                loadingView.showLoadError();
                            }

                        });
            }

            ((ViewPager) arg0).addView(v);
            return v;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE, so pages are rebuilt after the data changes
            return -2;
        }

        /**
         * Removes the page view that instantiateItem added, which is possible because the key is
         * that same view.
         */
        @Override
        public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
            View view = (View) arg2;
            ((ViewPager) arg0).removeView(view);
        }

    }

    /**
     * The bar views, assigned in initViews and checked with isShown, which also needs every parent
     * to be visible.
     */
    View topLayout;
    View bottomLayout;

    /**
     * Runs on the main thread and handles the bar fades and the end of the background photo load.
     * It is set to null in onDestroy, so senders elsewhere must check it first.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            AppLog.d(TAG, "handle message,what=" + msg.what);
            switch (msg.what) {
                case msgFadeIn:
                    // A fade-in is skipped when the bars are already shown or when any slide is
                    // running, so quick taps cannot stack animations.
                    if (topLayout.isShown() || topInAnimation != null
                            || topOutAnimation != null) {
                        return;
                    }
                    AppLog.d(TAG, "fadeInOperationBar");
                    AppLog.d(TAG, "initFadeInAnimation");
                    bottomInAnimation = AnimationUtils.loadAnimation(
                            MulitUploadPreviewActivity.this, R.anim.slide_in_from_bottom);
                    topInAnimation = AnimationUtils.loadAnimation(MulitUploadPreviewActivity.this,
                            R.anim.slide_in_from_top);
                    // Only the top slide has an end listener. It makes both bars visible, clears
                    // both in-animations and restarts the auto-hide timer.
                    topInAnimation.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            topLayout.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                            topInAnimation = null;
                            bottomInAnimation = null;
                            scheduleFadeOut();
                            AppLog.d(TAG, "fadein annimation end!!!");
                        }
                    });

                    // Stops any running slide and drops queued fade-ins before starting, so a
                    // single fade-in plays.
                    topLayout.clearAnimation();
                    bottomLayout.clearAnimation();
                    handler.removeMessages(msgFadeIn);
                    topLayout.startAnimation(topInAnimation);
                    bottomLayout.startAnimation(bottomInAnimation);
                    break;
                case msgFadeOut:
                    // A fade-out is skipped when the bars are already hidden or when a fade-out is
                    // still running.
                    if (!topLayout.isShown() || bottomOutAnimation != null
                            || topOutAnimation != null) {
                        return;
                    }
                    AppLog.d(TAG, "initFadeOutAnimation");
                    bottomOutAnimation = AnimationUtils.loadAnimation(
                            MulitUploadPreviewActivity.this, R.anim.slide_out_to_bottom);
                    topOutAnimation = AnimationUtils.loadAnimation(MulitUploadPreviewActivity.this,
                            R.anim.slide_out_to_top);
                    topOutAnimation.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            topLayout.setVisibility(View.INVISIBLE);
                            bottomLayout.setVisibility(View.INVISIBLE);
                            bottomOutAnimation = null;
                            topOutAnimation = null;
                        }
                    });
                    AppLog.d(TAG, "fadeOutOperationBar");
                    topLayout.clearAnimation();
                    bottomLayout.clearAnimation();
                    handler.removeMessages(msgFadeOut);
                    topLayout.startAnimation(topOutAnimation);
                    bottomLayout.startAnimation(bottomOutAnimation);
                    break;
                // Sent by the loader thread once allPhotos is filled; the views can only be built
                // after that.
                case MsgPhotoLoaded:
                    AppLog.d(TAG, "HANDLE_GET_PHOTO_SUCCESS");
                    initViews();
                    break;

            }
        }
    };

    /**
     * Called by the photo view controller when it asks to leave; the screen just closes, without
     * setting a result.
     */
    @Override
    public void onExit() {
        finish();
    }

    /**
     * Being final with a constant initializer makes this a compile-time constant, so it can serve
     * as a case label above even though it is declared after the handler.
     */
    final private int MsgPhotoLoaded = 0x12;
}
