/*
 * A compound LinearLayout that wraps a SeekBar and a time bubble TextView inflated from
 * advance_seekbar, and shows the bubble above the thumb only while the user drags. The view
 * registers itself as the SeekBar's listener, forwards each callback to an optional outer
 * listener, then shows the bubble on touch start, updates its text and position on user-driven
 * changes, and hides it on touch stop. The bubble's left margin is computed from the cached width
 * mWidth. That width is filled on the first global layout, by updateWidth, or lazily in
 * moveProgressHintView.
 */
package cn.dradaria.neoshare.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.utils.CommonUtils;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class AdvancedSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private final String TAG = AdvancedSeekBar.class.getSimpleName();
    private SeekBar mSeekBar;
    private TextView mSeekToHint;
    private int mWidth;
    /**
     * Half the width of the bubble background bitmap, subtracted so the bubble's centre rather
     * than its left edge lands on the progress point.
     */
    private final int SEEK_BUBBLE_OFFSET;

    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    public AdvancedSeekBar(Context context) {
        super(context);
        LogUtil2.logDebugTag(TAG, "ct-->AdvancedSeekBar(Context context)");
        // The bitmap is decoded only to read its width, then recycled at once; each constructor
        // repeats this before init.
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.seekto_bg);
        SEEK_BUBBLE_OFFSET = bitmap.getWidth() / 2;
        bitmap.recycle();
        this.init();
    }

    public AdvancedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil2.logDebugTag(TAG, "ct-->AdvancedSeekBar(Context context, AttributeSet attrs)");
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.seekto_bg);
        SEEK_BUBBLE_OFFSET = bitmap.getWidth() / 2;
        bitmap.recycle();
        this.init();
    }

    public AdvancedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LogUtil2.logDebugTag(TAG, "ct-->AdvancedSeekBar(Context context, AttributeSet attrs, int defStyle)");
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.seekto_bg);
        SEEK_BUBBLE_OFFSET = bitmap.getWidth() / 2;
        bitmap.recycle();
        this.init();
    }

    private void init() {
        // Inflating with this as root attaches the layout's children to this LinearLayout, so the
        // returned view is this and findViewById finds the bubble and bar.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.advance_seekbar, this);
        mSeekToHint = (TextView) view.findViewById(R.id.seekto_time);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);

        // getWidth is zero before layout, so the width is captured once after the first layout
        // pass, and the listener then removes itself.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                mWidth = AdvancedSeekBar.this.getWidth();
                // removeOnGlobalLayoutListener only exists from API 16, so older devices use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    AdvancedSeekBar.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    AdvancedSeekBar.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Re-applies the current progress without showing the bubble.
                setProgress(mSeekBar.getProgress());
            }
        });
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener mOnSeekBarChangeListener) {
        this.mOnSeekBarChangeListener = mOnSeekBarChangeListener;
    }

    /**
     * Programmatic updates never show or move the bubble; only user drags do, through
     * onProgressChanged.
     */
    public void setProgress(int progress) {
        setProgressInner(progress, false);
    }

    public void setMax(int max) {
        mSeekBar.setMax(max);
    }

    public int getMax() {
        return mSeekBar.getMax();
    }

    private void setProgressInner(int progress, boolean show) {
        mSeekBar.setProgress(progress);
        if (show) {
            showProgressTip();
        }
    }

    private void showProgressTip() {
        // The progress value is formatted as a duration, and the bubble is moved before it is made
        // visible.
        mSeekToHint.setText(CommonUtils.formatDuration(this.getContext(), mSeekBar.getProgress()));

        moveProgressHintView(mSeekBar.getProgress());

        mSeekToHint.setVisibility(View.VISIBLE);
    }

    private void hideProgressTip() {
        mSeekToHint.setVisibility(View.INVISIBLE);
    }

    /**
     * Example: progress 500, max 1000, mWidth 720 gives 360, minus a bubble offset of 20 gives a
     * left margin of 340. The result is floored at 0 so the bubble never starts left of the view.
     * If no positive width can be found, the bubble keeps its previous margin.
     */
    private void moveProgressHintView(int progress) {
        if (mWidth <= 0) {
            this.measure(0, 0);
            mWidth = getWidth();
        }
        if (mWidth > 0) {
            LogUtil2.logErrorTag("jhf", "---------->MoveProgressHintView progress: " + progress);
            int offset = (int) (((double) progress / (double) mSeekBar.getMax() * mWidth));

            offset = offset - SEEK_BUBBLE_OFFSET;
            offset = Math.max(offset, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSeekToHint.getLayoutParams();
            params.setMargins(offset, 0, 0, 0);
            mSeekToHint.setLayoutParams(params);
        }
    }

    public void updateWidth() {
        // Takes the application's screen width for the current orientation rather than this view's
        // measured width, so a caller can refresh it after rotation.
        mWidth = XApplication.getScreenWidth(XApplication.getXResource().getConfiguration().orientation);
        LogUtil2.logErrorTag(TAG, "----------------->mWidth:" + mWidth);
        LogUtil2.logErrorTag(TAG, "----------------->orientation:" + XApplication.getXResource().getConfiguration().orientation);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The outer listener is notified first. The bubble follows only changes with fromUser
        // true, so progress set by code leaves it untouched.
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
        if (fromUser) {
            setProgressInner(progress, true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }
        // Shown on touch down so the bubble appears before the thumb moves.
        showProgressTip();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }
        hideProgressTip();
    }

    /**
     * Mirrors SeekBar's own listener, so callers receive the inner SeekBar rather than this
     * wrapper.
     */
    public interface OnSeekBarChangeListener {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        public void onStartTrackingTouch(SeekBar seekBar);

        public void onStopTrackingTouch(SeekBar seekBar);
    }
}
