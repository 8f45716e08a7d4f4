package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF file over and over, scaled to fit. The loading view given to it shows until the
 * file is read, and tells of a file that can't be played.
 */
public class GifMovieView extends View {

    private Movie movie;
    private long startTime;
    private LoadingView loadingView;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setLoadingView(LoadingView loadingView) {
        this.loadingView = loadingView;
    }

    /** Starts the GIF at the path; false when it can't be read. */
    public boolean setGifFile(String path) {
        movie = path == null ? null : Movie.decodeFile(path);
        startTime = 0;
        if (loadingView != null) {
            if (movie == null) {
                loadingView.showFailed();
            } else {
                loadingView.hideLoading();
            }
        }
        requestLayout();
        invalidate();
        return movie != null;
    }

    public boolean setGifPath(String path) {
        return setGifFile(path);
    }

    public boolean setMoviePath(String path) {
        return setGifFile(path);
    }

    public boolean isPlaying() {
        return movie != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - startTime) % duration));
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
