package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

/**
 * Covers a screen's content while it loads: a spinner, then either nothing (the content is
 * shown), a failure that a tap retries, or an empty message that takes no tap.
 */
public class LoadingView extends FrameLayout {

    public static final int STATE_HIDDEN = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_EMPTY = 3;

    private final ProgressBar progressBar;
    private final ImageView tipImage;
    private final TextView tipText;
    private OnClickListener retryListener;
    private int state = STATE_HIDDEN;
    private int loadingDrawable;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        tipImage = new ImageView(context);
        tipText = new TextView(context);
        tipText.setGravity(Gravity.CENTER);
        box.addView(progressBar);
        box.addView(tipImage);
        box.addView(tipText);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_FAILED && retryListener != null) {
                    showLoading();
                    retryListener.onClick(v);
                }
            }
        });
        setState(STATE_HIDDEN, null);
    }

    private void setState(int newState, CharSequence text) {
        state = newState;
        setVisibility(newState == STATE_HIDDEN ? GONE : VISIBLE);
        progressBar.setVisibility(newState == STATE_LOADING ? VISIBLE : GONE);
        tipImage.setVisibility((newState == STATE_FAILED || newState == STATE_EMPTY)
                && tipImage.getDrawable() != null ? VISIBLE : GONE);
        tipText.setText(text);
        tipText.setVisibility(text == null ? GONE : VISIBLE);
        setClickable(newState != STATE_HIDDEN);
    }

    public int getState() {
        return state;
    }

    // ---- loading ----

    public void showLoading() {
        setState(STATE_LOADING, getResources().getText(R.string.loading));
    }

    public void startLoading() {
        showLoading();
    }

    public void start() {
        showLoading();
    }

    public void show() {
        showLoading();
    }

    public boolean isLoading() {
        return state == STATE_LOADING;
    }

    public boolean isShowing() {
        return state != STATE_HIDDEN;
    }

    // ---- done: the content shows ----

    public void hideLoading() {
        setState(STATE_HIDDEN, null);
    }

    public void hide() {
        hideLoading();
    }

    public void dismiss() {
        hideLoading();
    }

    public void stopLoading() {
        hideLoading();
    }

    public void stop() {
        hideLoading();
    }

    public void showContent() {
        hideLoading();
    }

    public void loadingComplete() {
        hideLoading();
    }

    public void showComplete() {
        hideLoading();
    }

    public void loadComplete() {
        hideLoading();
    }

    public void finishLoading() {
        hideLoading();
    }

    public void reset() {
        hideLoading();
    }

    public void initState() {
        hideLoading();
    }

    /** Back to the default spinner and no tip image. */
    public void initStyle() {
        tipImage.setImageDrawable(null);
        if (loadingDrawable != 0) {
            loadingDrawable = 0;
            progressBar.setIndeterminateDrawable(new ProgressBar(getContext()).getIndeterminateDrawable());
        }
    }

    // ---- failed: a tap retries ----

    public void showFailed() {
        showFailed(getResources().getString(R.string.network_error));
    }

    public void showFailed(String text) {
        setState(STATE_FAILED, text);
    }

    public void showError() {
        showFailed();
    }

    public void showError(int textRes) {
        showFailedTextRes(textRes);
    }

    public void showNetworkError() {
        showFailed();
    }

    public void showRetry() {
        showFailed();
    }

    public void showLoadFailed() {
        showFailed();
    }

    public void showLoadError() {
        showFailed();
    }

    public void showFailure() {
        showFailed();
    }

    public void loadFailed() {
        showFailed();
    }

    public void showFailedTextRes(int textRes) {
        showFailed(getResources().getString(textRes));
    }

    public void showFailedMessageRes(int textRes) {
        showFailedTextRes(textRes);
    }

    public void showFailedText(String text) {
        showFailed(text);
    }

    public void showFailedMessage(String text) {
        showFailed(text);
    }

    public void showMessage(String text) {
        showFailed(text);
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        retryListener = listener;
    }

    public void setFailedClick(OnClickListener listener) {
        setOnRetryClickListener(listener);
    }

    public void setOnRetryListener(OnClickListener listener) {
        setOnRetryClickListener(listener);
    }

    // ---- empty: no tap ----

    public void showEmpty() {
        showEmpty(R.string.loading_view_empty);
    }

    public void showEmpty(int textRes) {
        setState(STATE_EMPTY, getResources().getString(textRes));
    }

    public void showNoData() {
        showEmpty();
    }

    public void showEmptyTip(int textRes) {
        showEmpty(textRes);
    }

    public void showFailedNotClickable(int textRes) {
        showEmpty(textRes);
    }

    // ---- look ----

    public void setText(int textRes) {
        tipText.setText(textRes);
        tipText.setVisibility(VISIBLE);
    }

    public void setLoadingDrawable(int drawableRes) {
        loadingDrawable = drawableRes;
        progressBar.setIndeterminateDrawable(getResources().getDrawable(drawableRes));
    }

    public void setLoadingImage(int drawableRes) {
        setLoadingDrawable(drawableRes);
    }

    public void setLoadingIcon(int drawableRes) {
        setLoadingDrawable(drawableRes);
    }

    public void setSpinnerDrawable(int drawableRes) {
        setLoadingDrawable(drawableRes);
    }

    public void setFailedDrawable(int drawableRes) {
        tipImage.setImageResource(drawableRes);
    }

    public void setFailedImage(int drawableRes) {
        setFailedDrawable(drawableRes);
    }

    public void setErrorDrawable(int drawableRes) {
        setFailedDrawable(drawableRes);
    }

    public void setFailedIcon(int drawableRes) {
        setFailedDrawable(drawableRes);
    }

    public void setTipImage(int drawableRes) {
        setFailedDrawable(drawableRes);
    }
}
