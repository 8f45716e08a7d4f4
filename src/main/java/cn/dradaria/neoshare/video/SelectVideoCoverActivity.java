/*
 * Lets the user choose a cover image for a shared video. It shows the first frame fitted to the
 * screen. A background thread then pulls nine evenly spaced frames and posts each to mHandler,
 * which fills the frame strip, preselects the middle frame and opens the slide selector after the
 * last one. Sliding swaps the chosen bitmap. The finish action saves it as a JPEG, points the
 * feed's first photo at that file and notifies observers.
 */
package cn.dradaria.neoshare.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.share.ShareManager;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.video.view.VideoCoverFramesView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class SelectVideoCoverActivity extends AbstractActivity implements VideoCoverFramesView.ISlideListener
{

    private static final int VIDEO_FRAMES_NUM = 9;
    private static final int MSG_GET_VIDEO_FRAME = 0;
    private Bitmap mSelectCoverBmp;
    private Bitmap mLastFrameBmp;
    private Runnable mLoadBmpRunnable;
    private ImageView mSelectCoverView;
    private VideoCoverFramesView mVideoCoverFramesView;
    private String mFeedId;
    private String mVideoPath;
    private Handler mHandler;

    public SelectVideoCoverActivity()
    {
        // The no-argument Handler binds to the looper of the thread that constructs the activity,
        // the UI thread, so handleMessage may touch views.
        mHandler = new Handler()
        {

            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch(msg.what)
                {
                default:
                    break;

                case 0:
                    mVideoCoverFramesView.setFrameBmp(msg.arg1, (Bitmap)msg.obj);
                    int i = msg.arg1;
                    // With nine frames numbered 0 to 8, index 4 is the middle frame and becomes
                    // the default cover. Index 8 is the last, so at that point the strip is full
                    // and the slide view opens on that default.
                    if(i == 4)
                        mSelectCoverBmp = (Bitmap)msg.obj;
                    if(i == 8)
                    {
                        mVideoCoverFramesView.setVideoPath(mVideoPath);
                        mVideoCoverFramesView.showSlideView(mSelectCoverBmp, 9);
                    }
                    break;
                }
            }
        };
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_video_cover_activity);
        // Order matters here. getIntentData supplies the path used by every frame read, and
        // updateVideoCoverSize sets mLastFrameBmp, which getFrames reuses when a frame can't be
        // read.
        getIntentData();
        initTitleBar();
        setupView();
        updateVideoCoverSize();
        loadVideoCoverFrames();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void getIntentData()
    {
        Intent intent = getIntent();
        if(intent != null)
        {
            mFeedId = intent.getStringExtra("feed_id");
            // The path comes from the sender info registered under the feed id in the intent; with
            // no intent both fields stay null.
            mVideoPath = ShareManager.getInstance().getSenderInfo(mFeedId).getVideoUrl();
        }
    }

    private void initTitleBar()
    {
        setWhiteTitleStyle();
        showNext3View(R.string.finish);
    }

    private void setupView()
    {
        mSelectCoverView = (ImageView)findViewById(R.id.video_cover);
        mVideoCoverFramesView = (VideoCoverFramesView)findViewById(R.id.video_cover_frames);
        mVideoCoverFramesView.addFrameView(9);
        mVideoCoverFramesView.setSlideListener(this);
    }

    private void updateVideoCoverSize()
    {
        mLastFrameBmp = VideoFrameUtils.getFrameAtTime(mVideoPath, 0L);
        int deviceWidth = XApplication.getDeviceWidth();
        // Fits the frame's aspect ratio into the usable area. Example: a 1280×720 frame on a
        // 1080×1920 screen leaves 1080×1655, and since 1.78 ≥ 0.65 the height becomes 1080 / 1.78
        // ≈ 607. A 720×1280 frame (ratio 0.5625) takes the other branch and gets a width of 1655 ×
        // 0.5625 ≈ 930.
        int deviceHeight = XApplication.getDeviceHeight() - 144 - 121;
        if(deviceWidth > 0 && deviceHeight > 0)
        {
            float scale = (float)mLastFrameBmp.getWidth() / (float)mLastFrameBmp.getHeight();
            if(scale >= (float)deviceWidth / (float)deviceHeight)
                deviceHeight = (int)((float)deviceWidth / scale);
            else
                deviceWidth = (int)((float)deviceHeight * scale);
            if(deviceWidth > 0 && deviceHeight > 0)
            {
                android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(deviceWidth, deviceHeight);
                // Rule 13 is RelativeLayout.CENTER_IN_PARENT.
                lp.addRule(13);
                mSelectCoverView.setLayoutParams(lp);
                mSelectCoverView.setImageBitmap(mLastFrameBmp);
            }
        }
    }

    private void loadVideoCoverFrames()
    {
        mLoadBmpRunnable = new Runnable() {

            public void run()
            {
                getFrames(mVideoPath, 9);
            }
        };
        (new Thread(mLoadBmpRunnable)).start();
    }

    private void getFrames(String url, int num)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(url);
            // Key 9 is METADATA_KEY_DURATION, the length in milliseconds.
            long time = Long.parseLong(retriever.extractMetadata(9));
            for(int i = 0; i < num; i++)
            {
                // Stops posting frames once the activity is finishing.
                if(!isFinishing()){
                    // getFrameAtTime takes microseconds. 1000 / num is integer division (111 for
                    // 9), so frame i comes from 111 × time × i µs, about i/9 of the way through;
                    // option 2 is OPTION_CLOSEST_SYNC. When a read returns null, the previous
                    // bitmap is posted again, so every slot still gets one.
                    Bitmap bmp = retriever.getFrameAtTime(1000 / num * time * i, 2);
                    if(bmp != null)
                        mLastFrameBmp = bmp;
                    Message msg = new Message();
                    msg.what = MSG_GET_VIDEO_FRAME;
                    msg.obj = mLastFrameBmp;
                    msg.arg1 = i;
                    mHandler.sendMessage(msg);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally{
            // On the SDK the app builds against, release() declares IOException.
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }

    }

    protected void onDestroy()
    {
        // Drops frame messages still queued, so handleMessage does not run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The frame strip calls this as the user slides; it updates both the chosen cover and the
     * large preview.
     */
    public void slideVideoCover(Bitmap bitmap)
    {
        mSelectCoverBmp = bitmap;
        mSelectCoverView.setImageBitmap(mSelectCoverBmp);
    }

    protected void onNextClick()
    {
        super.onNextClick();
        // Nothing is saved when no cover is set. The file gets a timestamp name, and the sender
        // info and observers are updated only if the save succeeds; the screen closes either way.
        if(mSelectCoverBmp != null)
        {
            CommonUtils.ensureDirExists(Constant.IMAGE_SAVE_DIR);
            String coverPath = Constant.IMAGE_SAVE_DIR + System.currentTimeMillis() + ".jpg";
            if(BitmapUtil.saveBitmapWithoutCompress(coverPath, mSelectCoverBmp))
            {
                ShareManager.getInstance().getSenderInfo(mFeedId).getPhotos().get(0).setUrl(coverPath);
                NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(NeoObserverManager.UPDATE_VIDEO_COVER);
            }
        }
        finish();
    }

    public void finish(){
        // This and the following lifecycle overrides wrap the superclass calls in ActivityInfo
        // trace calls.
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    public void onPause(){
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    public void onResume(){
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    public void onStart(){
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    public void onStop(){
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
