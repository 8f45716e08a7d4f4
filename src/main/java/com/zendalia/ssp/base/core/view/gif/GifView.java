package com.zendalia.ssp.base.core.view.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * 播放 GIF 的 ImageView: setGifImage decodes the bytes (android.graphics.Movie) and draws the
 * frames scaled to the display size; a bitmap set with setImageBitmap is shown otherwise.
 */
public class GifView extends ImageView {

    /**
     * COVER 在解码完成前先显示第一帧 (或已设置的图片); SYNC_DECODER 解码完成后才显示.
     */
    public enum GifImageType {
        WAIT_FINISH,
        SYNC_DECODER,
        COVER
    }

    private Movie movie;
    private GifImageType imageType = GifImageType.COVER;
    private int displayWidth;
    private int displayHeight;
    private long movieStart;
    private long pausedAt;
    private boolean paused;

    public GifView(Context context) {
        super(context);
    }

    public void setGifImageType(GifImageType type) {
        imageType = type;
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void setSize(int width, int height) {
        setDisplaySize(width, height);
    }

    public void setGifImage(byte[] data) {
        movie = data == null ? null : Movie.decodeByteArray(data, 0, data.length);
        movieStart = 0;
        invalidate();
    }

    public void pauseAnimation() {
        if (!paused) {
            paused = true;
            pausedAt = SystemClock.uptimeMillis();
        }
    }

    public void resumeAnimation() {
        if (paused) {
            paused = false;
            movieStart += SystemClock.uptimeMillis() - pausedAt;
            invalidate();
        }
    }

    public void release() {
        movie = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = paused ? pausedAt : SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        int width = displayWidth > 0 ? displayWidth : getWidth();
        int height = displayHeight > 0 ? displayHeight : getHeight();
        canvas.save();
        canvas.scale(width / (float) movie.width(), height / (float) movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (!paused && duration > 0) {
            invalidate();
        }
    }
}
