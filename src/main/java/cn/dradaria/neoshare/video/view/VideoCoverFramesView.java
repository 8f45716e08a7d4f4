/*
 * Shows a row of video frame thumbnails with a draggable thumb for picking a cover frame. The
 * caller sets the video path, which also reads the duration, adds empty frame slots with
 * addFrameView, fills them through setFrameBmp, and then calls showSlideView to place and show the
 * thumb. Once the thumb is visible, horizontal drags move it and its left margin is mapped to a
 * time. A background task then extracts the frame nearest that time, shows it in the thumb and
 * hands it to the slide listener.
 */
package cn.dradaria.neoshare.video.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.video.VideoFrameUtils;

/**
 * 视频封面选择   视频帧
 */
public class VideoCoverFramesView extends FrameLayout {
    
    /**
     * Row holding one ImageView per frame; its width is the range the thumb may slide over and the
     * scale for mapping positions to times.
     */
    private LinearLayout mFramesBmpView;
    private int mFrameNum;
    private ImageView mSlideSelectCoverIv;
    private String mVideoPath;
    private long mVideoDuration;
    /**
     * Last started frame task; a new one starts only when this is null or no longer running.
     */
    private AsyncTask<Long, Void, Bitmap> mSelectCoverFrameTask;
    /**
     * Set by a down event inside the thumb and cleared on up or cancel; move events are ignored
     * while it is false.
     */
    private boolean mCanSlide = false;
    /**
     * Touch X that the next move offset is measured from.
     */
    private int mLastX;
    private int mLastY;
    private ISlideListener mSlideListener;
    private View mShadowView;

    /**
     * Receives each non-null frame a drag extracts, called from onPostExecute on the UI thread.
     */
    public interface ISlideListener {
        void slideVideoCover(Bitmap bmp);
    }

    public VideoCoverFramesView(Context context) {
        super(context);
        init();
    }

    public VideoCoverFramesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoCoverFramesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.video_cover_frames_view, this);
        mFramesBmpView = (LinearLayout) findViewById(R.id.cover_frames_bmp);
        mSlideSelectCoverIv = (ImageView) findViewById(R.id.slide_select_cover);
        mShadowView = findViewById(R.id.shadow);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the thumb is hidden, touches get the default handling; once it is shown, every
        // event is consumed so the whole gesture stays with this view.
        if (mSlideSelectCoverIv.getVisibility() != View.VISIBLE) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = (int) event.getX();
                mLastY = (int) event.getY();
                Rect rect = new Rect();
                mSlideSelectCoverIv.getHitRect(rect);
                // A drag counts only if it starts within the thumb's current bounds, in this
                // view's coordinates.
                if (rect.contains(mLastX, mLastY)) {
                    mCanSlide = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mCanSlide = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCanSlide) {
                    int offsetX = (int) event.getX() - mLastX;
                    FrameLayout.LayoutParams params = (LayoutParams) mSlideSelectCoverIv.getLayoutParams();
                    int left = params.leftMargin + offsetX;
                    // The clamp keeps the thumb inside the row: with a 1080 px row and a 109 px
                    // thumb at margin 950, a move of +50 gives 1000, and 1000 + 109 > 1080, so the
                    // margin becomes 971.
                    if (left < 0) {
                        left = 0;
                    }
                    if (left + mSlideSelectCoverIv.getWidth() > mFramesBmpView.getWidth()) {
                        left = mFramesBmpView.getWidth() - mSlideSelectCoverIv.getWidth();
                    }
                    // mLastX advances only when the margin changes, so a move that is fully
                    // clamped keeps measuring from the earlier point.
                    if (left != params.leftMargin) {
                        params.leftMargin = left;
                        // The time is computed from the new margin before the params are reapplied
                        // to the thumb.
                        startGetCoverIfNeed(getStartTimeFrame(params.leftMargin, mFramesBmpView.getWidth()));
                        mSlideSelectCoverIv.setLayoutParams(params);
                        mLastX = (int) event.getX();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * 增加视频帧的view
     */
    public void addFrameView(int frameNum) {
        this.mFrameNum = frameNum;
        for (int i = 0; i < mFrameNum; i++) {
            // Each call appends frameNum slots, each one the device width / frameNum + 1 wide with
            // a 1 px left margin, e.g. 1080 / 10 + 1 = 109. With frameNum zero the loop body never
            // runs, so no division happens.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(XApplication.getDeviceWidth() / mFrameNum + 1,
                    XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_174));
            lp.setMargins(1, 0, 0, 0);
            ImageView ivFrame = new ImageView(getContext());
            ivFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mFramesBmpView.addView(ivFrame, lp);
        }
    }

    /**
     * 当滑动的时候显示截取视频封面
     * 
     * @param startTime 查找视频封面的时间
     */
    private void startGetCoverIfNeed(long startTime) {
        // A request arriving while a task is still running is dropped, not queued; the next move
        // after that task finishes fetches the thumb's position at that moment.
        if (mSelectCoverFrameTask == null || mSelectCoverFrameTask.getStatus() != AsyncTask.Status.RUNNING) {
            mSelectCoverFrameTask = new SelectCoverFrameTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, startTime);
        }
    }

    private class SelectCoverFrameTask extends AsyncTask<Long, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Long... startTime) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            long realStart = startTime[0];
            Bitmap bmp = null;
            try {
                mmr.setDataSource(mVideoPath);
                // getFrameAtTime takes microseconds, and OPTION_CLOSEST_SYNC returns the sync
                // frame closest to that time rather than the exact frame.
                bmp = mmr.getFrameAtTime(realStart, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Release runs even when setDataSource or frame extraction throws; a failed lookup
                // returns null and leaves the current cover unchanged.
                // On the SDK the app builds against, release() declares IOException.
                try {
                    mmr.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the UI thread; a null result leaves both the thumb and the listener
            // untouched.
            if (result != null) {
                mSlideSelectCoverIv.setImageBitmap(result);
                if (mSlideListener != null) {
                    mSlideListener.slideVideoCover(result);
                }
            }
        }
    }

    /**
     * Maps a thumb margin to a time for getFrameAtTime by spreading duration × 1000 over maxLen
     * pixels, e.g. duration 10000, width 1000 and startX 250 give 10000 × 1000 / 1000 × 250 =
     * 2,500,000. The integer division happens before the multiplication, and maxLen must be
     * non-zero.
     */
    private long getStartTimeFrame(int startX, int maxLen) {
        return mVideoDuration * 1000 / maxLen * startX;
    }

    /**
     * 显示拖动的遮盖层
     * 
     * @param bitmap 所显示的封面
     * @param num 所需要的最终展示的帧数
     */
    public void showSlideView(Bitmap bitmap, int num) {
        // The thumb is one frame slot wide plus a pixel, as tall as this view, and starts at child
        // num / 2 (num 10 puts it at child 5). The row needs at least num / 2 + 1 children and a
        // finished layout for the width and left position to be non-zero.
        mSlideSelectCoverIv.setImageBitmap(bitmap);
        mSlideSelectCoverIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mFramesBmpView.getWidth() / num + 1,
                this.getHeight());
        params.leftMargin = mFramesBmpView.getChildAt(num / 2).getLeft();
        mSlideSelectCoverIv.setLayoutParams(params);
        mSlideSelectCoverIv.setVisibility(View.VISIBLE);
        mShadowView.setVisibility(View.VISIBLE);
    }

    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
        // The duration is read once here; this must run before any drag, since the frame task and
        // the time mapping both use these two fields.
        mVideoDuration = VideoFrameUtils.getVideoTime(mVideoPath);
    }

    public void setSlideListener(ISlideListener listener) {
        mSlideListener = listener;
    }

    public void setFrameBmp(int index, Bitmap frameBmp) {
        // index must name a slot already added by addFrameView; otherwise getChildAt returns null.
        ImageView iv = (ImageView) mFramesBmpView.getChildAt(index);
        iv.setImageBitmap(frameBmp);
    }

}
