package cn.dradaria.neoshare.view.recyclerview.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

/**
 * The last row of a paged list: a spinner while the next page loads, a note at the end of the
 * list, a note that a tap retries after a network error, or nothing.
 */
public class LoadingFooter extends LinearLayout {

    public enum State {
        /** Ready to load more. */
        Normal,
        /** No more pages. */
        TheEnd,
        /** No more pages; the note keeps a margin below it. */
        THeEndMargin,
        Loading,
        NetWorkError,
        /** Collapsed. */
        HIDE,
        /** Collapsed, and no page is asked for. */
        FooterHide
    }

    /** The states under the name some lists use. */
    public static final class FooterState {
        public static final State Normal = State.Normal;
        public static final State TheEnd = State.TheEnd;
        public static final State Loading = State.Loading;
        public static final State NetWorkError = State.NetWorkError;
        public static final State HIDE = State.HIDE;

        private FooterState() {
        }
    }

    private final ProgressBar progressBar;
    private final TextView textView;
    private State state = State.Normal;

    public LoadingFooter(Context context) {
        this(context, null);
    }

    public LoadingFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(context);
        textView = new TextView(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setState(State.Normal);
    }

    public State getState() {
        return state;
    }

    public void setState(State newState) {
        state = newState;
        boolean shown = newState != State.HIDE && newState != State.FooterHide;
        setVisibility(shown ? VISIBLE : GONE);
        progressBar.setVisibility(newState == State.Loading ? VISIBLE : GONE);
        switch (newState) {
            case Loading:
                textView.setText(R.string.loading);
                break;
            case TheEnd:
            case THeEndMargin:
                textView.setText(R.string.no_more_data);
                break;
            case NetWorkError:
                textView.setText(R.string.xlistview_footer_hint_load_failed);
                break;
            default:
                textView.setText(R.string.xlistview_footer_hint_normal);
                break;
        }
    }

    public void setVisible(boolean visible) {
        setState(visible ? State.Normal : State.HIDE);
    }

    public void show() {
        setState(State.Normal);
    }

    public void startAnimation() {
        setState(State.Loading);
    }

    public void stopAnimation() {
        if (state == State.Loading) {
            setState(State.Normal);
        }
    }
}
