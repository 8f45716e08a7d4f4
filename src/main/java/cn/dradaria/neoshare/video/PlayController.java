/*
 * A compound playback control bar inflated from play_controller, holding a play/pause button, a
 * zoom button, current-time and duration labels and an AdvancedSeekBar. The player pushes state in
 * through play, pause, setDuration and setPosition. Taps and finished seek drags go out through
 * onPlayControllerListener. The seek bar works in whole seconds because setDuration converts
 * milliseconds to seconds before setting its maximum. mIsSeeking keeps position updates from
 * moving the thumb while the user drags it.
 */
package cn.dradaria.neoshare.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.utils.CommonUtils;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class PlayController extends LinearLayout implements android.view.View.OnClickListener, AdvancedSeekBar.OnSeekBarChangeListener
{

    private final String TAG;
    private AdvancedSeekBar mSeekBar;
    private TextView mTimeTxt;
    private TextView tvDuration;
    private ImageView mPlayBtn;
    private ImageView mZoomoutBtn;
    /**
     * True only between play() and pause(). Separately, the play button's selected state marks a
     * play tap that play() has not yet confirmed.
     */
    private boolean mIsPlaying;
    private boolean mIsSeeking;
    /**
     * Total length in whole seconds, also used as the seek bar maximum.
     */
    private int mDuration;
    private RelativeLayout mOprLayout;
    private onPlayControllerListener mPlayControllerListener;

    public PlayController(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TAG = PlayController.class.getSimpleName();
        LogUtil2.logDebug((new StringBuilder()).append("ct-->").append("PlayController(Context context, AttributeSet attrs, int defStyle)").toString());
        // Each constructor assigns the final TAG and then ends in init, which attaches the layout
        // and listeners.
        init();
    }

    public PlayController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TAG = PlayController.class.getSimpleName();
        LogUtil2.logDebug((new StringBuilder()).append("ct-->").append("PlayController(Context context, AttributeSet attrs)").toString());
        init();
    }

    public PlayController(Context context)
    {
        super(context);
        TAG = PlayController.class.getSimpleName();
        LogUtil2.logDebug((new StringBuilder()).append("ct-->").append("PlayController(Context context)").toString());
        init();
    }

    private void init()
    {
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout, so the lookups below find them inside it.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.play_controller, this);
        mSeekBar = (AdvancedSeekBar)v.findViewById(R.id.advanced_seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mPlayBtn = (ImageView)v.findViewById(R.id.play);
        mPlayBtn.setOnClickListener(this);
        mZoomoutBtn = (ImageView)v.findViewById(R.id.zoomout);
        mZoomoutBtn.setOnClickListener(this);
        mTimeTxt = (TextView)v.findViewById(R.id.time);
        tvDuration = (TextView)v.findViewById(R.id.duration);
        mOprLayout = (RelativeLayout)v.findViewById(R.id.layout_opr);
    }

    /**
     * While playing, a tap pauses and reports onPauseClick. Otherwise the first tap only marks the
     * button selected and reports onPlayClick. Further taps do nothing until play() or pause()
     * clears the selection, so a pending play request is not sent twice.
     */
    public void onClick(View v){
        CrashTrail.getInstance().onClickEventEnter(v, PlayController.class);
        switch(v.getId()){
            case R.id.play:
               if(mIsPlaying){
            	   pause();
            	   if(mPlayControllerListener != null)
                   {
                       mPlayControllerListener.onPauseClick();
                   }
                   
                   break;
               }
               LogUtil2.logErrorTag(TAG, (new StringBuilder()).append("onClick isPressed:").append(mPlayBtn.isSelected()).toString());
               if(!mPlayBtn.isSelected()){
            	   startPlay();
                   if(mPlayControllerListener != null)
                   {
                       mPlayControllerListener.onPlayClick();
                   }
                   
                   break;
               }
               break;
            case R.id.zoomout:
               if(mPlayControllerListener != null)
                   mPlayControllerListener.onZoom();
               break;
            default:
               break;
        }
    }
    
    public void setPosition(int position)
    {
        // The same position value is shown in the label and set as seek bar progress, so it must
        // be in seconds like mDuration.
        String posString = CommonUtils.formatDuration(getContext(), position);
        String durationString = CommonUtils.formatDuration(getContext(), mDuration);
        mTimeTxt.setText(posString);
        tvDuration.setText(durationString);
        LogUtil2.logErrorTag(TAG, (new StringBuilder()).append("setPosition posString:").append(posString).toString());
        // Skipped during a drag so playback updates do not pull the thumb away from the user's
        // finger.
        if(!mIsSeeking)
            mSeekBar.setProgress(position);
    }

    /**
     * Shows start as the current time and end as the total without changing mDuration.
     */
    public void setPosition(int start, int end)
    {
        String posString = CommonUtils.formatDuration(getContext(), start);
        String durationString = CommonUtils.formatDuration(getContext(), end);
        mTimeTxt.setText(posString);
        tvDuration.setText(durationString);
        LogUtil2.logErrorTag(TAG, (new StringBuilder()).append("setPosition xxx posString:").append(posString).toString());
        if(!mIsSeeking)
            mSeekBar.setProgress(start);
    }

    public void setDuration(int duration)
    {
        // Rounds to the nearest second, so 65400 ms gives 65 and 65500 ms gives 66.
        mDuration = Math.round((float)duration / 1000F);
        mSeekBar.setMax(mDuration);
        LogUtil2.logErrorTag(TAG, (new StringBuilder()).append("setDuration mDuration:").append(mDuration).toString());
    }

    /**
     * Feeding the stored seconds back through setDuration keeps mDuration and refreshes the seek
     * bar maximum before the position resets to zero.
     */
    public void onCompletion()
    {
        // mDuration is in seconds, setDuration expects milliseconds
        setDuration(mDuration * 1000);
        setPosition(0);
    }

    public void onCompletion(int start, int end)
    {
        // Does nothing unless both bounds are positive. Otherwise the length end - start in
        // milliseconds becomes the duration. For example, 2000 to 12500 gives 10500 ms, which
        // rounds to 11 s, and the labels then show 0 and 11.
        if(start <= 0 || end <= 0)
        {
            return;
        } else
        {
            LogUtil2.logInfoTag(TAG, "onCompletion xxx");
            setDuration(end - start);
            setPosition(0, mDuration);
            return;
        }
    }

    /**
     * Colours only the operation strip; this view's own background is left unchanged.
     */
    public void setBackgroundColor(int color)
    {
        mOprLayout.setBackgroundColor(color);
    }

    private void startPlay()
    {
        // Selected marks a pending play request; the icon stays the play image until play() swaps
        // it.
        mPlayBtn.setSelected(true);
    }

    public void play()
    {
        mIsPlaying = true;
        mPlayBtn.setImageResource(R.drawable.pause_btn);
        // Both play and pause clear the pending selection, so the next tap is handled again.
        mPlayBtn.setSelected(false);
    }

    public void pause()
    {
        mIsPlaying = false;
        mPlayBtn.setImageResource(R.drawable.play_btn);
        mPlayBtn.setSelected(false);
    }

    public void setZoomIcon(int icon)
    {
        mZoomoutBtn.setImageResource(icon);
    }

    public void setOnPlayControllerListener(onPlayControllerListener controller)
    {
        mPlayControllerListener = controller;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
        mIsSeeking = true;
    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Reports the progress in seconds before clearing the drag flag.
        if(mPlayControllerListener != null)
            mPlayControllerListener.onSeekTo(seekBar.getProgress());
        mIsSeeking = false;
    }

    public void hideWithAnimation()
    {
        // 0 is View.VISIBLE. The view hides only when visible, and its visibility changes before
        // the slide-out animation starts.
        if(getVisibility() == 0)
        {
            setVisibility(View.GONE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_bottom));
        }
    }

    public void showWithAnimation()
    {
        if(getVisibility() != View.VISIBLE)
        {
            setVisibility(View.VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_bottom));
        }
    }

    public void updateSeebarWidth()
    {
        mSeekBar.updateWidth();
    }

    /**
     * User actions leave through these callbacks; onSeekTo receives the seek bar progress in
     * seconds.
     */
    public interface onPlayControllerListener
    {

        public abstract void onPlayClick();

        public abstract void onPauseClick();

        public abstract void onZoom();

        public abstract void onSeekTo(int i);
    }
}
