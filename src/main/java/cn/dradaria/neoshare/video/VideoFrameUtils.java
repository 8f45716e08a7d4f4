package cn.dradaria.neoshare.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Reads a local video's frames and metadata (duration in ms, size, rotation) through
 * MediaMetadataRetriever. A file that cannot be read gives a null frame or 0.
 */
public class VideoFrameUtils {

    /** The frame closest to timeUs (microseconds). */
    public static Bitmap getFrameAtTime(String path, long timeUs) {
        return getFrame(path, timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
    }

    /** The sync (key) frame closest to timeUs (microseconds). */
    public static Bitmap getSyncFrameAtTime(String path, long timeUs) {
        return getFrame(path, timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    public static long getVideoTime(String path) {
        return getLong(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    public static int getVideoWdith(String path) {
        return (int) getLong(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    public static int getVideoHeight(String path) {
        return (int) getLong(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    public static int getVideoRotation(String path) {
        return (int) getLong(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
    }

    private static Bitmap getFrame(String path, long timeUs, int option) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(timeUs, option);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    private static long getLong(String path, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(key);
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0;
        } finally {
            release(retriever);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing was opened
        }
    }
}
