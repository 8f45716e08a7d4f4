// Stand-in for libnubiaffmpeg, the native (ffmpeg) encoder behind VideoEncoder's four JNI methods, which the host
// (Robolectric) cannot load. Its pixel work (crop, rescale, rotation) is not rebuilt: it copies the source's samples with
// the served mp4parser and gives the video track the size that the job asks for.
package cn.dradaria.neoshare.encode;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One job a struct: {@link #create} opens it, {@link #encode} runs it on the caller's thread and reports to the
 * struct's listener (start, progress in percent, then complete, error or stop), {@link #stop} asks a running job to
 * stop, {@link #release} forgets it.
 */
public final class NativeVideoEncoder {

    /** The code that onError reports when the source can't be read or the result can't be written. */
    public static final int ERROR_IO = -1;

    private static final Map<VideoEncoderStruct, Boolean> STOPPED =
            Collections.synchronizedMap(new IdentityHashMap<VideoEncoderStruct, Boolean>());

    private NativeVideoEncoder() {
    }

    public static void create(VideoEncoderStruct job) {
        STOPPED.put(job, Boolean.FALSE);
    }

    public static void stop(VideoEncoderStruct job) {
        if (job != null && STOPPED.containsKey(job)) {
            STOPPED.put(job, Boolean.TRUE);
        }
    }

    public static void release(VideoEncoderStruct job) {
        if (job != null) {
            STOPPED.remove(job);
        }
    }

    public static void encode(VideoEncoderStruct job) {
        VideoEncoderListener listener = job.videoEncoderListener;
        if (!STOPPED.containsKey(job)) {
            listener.onError(ERROR_IO);
            return;
        }
        listener.onStart();
        try {
            Movie movie = MovieCreator.build(job.srcFileName);
            int total = 0;
            for (Track track : movie.getTracks()) {
                total += track.getSamples().size();
            }
            int done = 0;
            for (Track track : movie.getTracks()) {
                if ("vide".equals(track.getHandler()) && job.width > 0 && job.height > 0) {
                    track.getTrackMetaData().setWidth(job.width);
                    track.getTrackMetaData().setHeight(job.height);
                }
                for (int i = 0; i < track.getSamples().size(); i++) {
                    if (Boolean.TRUE.equals(STOPPED.get(job))) {
                        listener.onStop();
                        return;
                    }
                    track.getSamples().get(i).asByteBuffer();
                    listener.onProgress(++done * 100 / total);
                }
            }
            Container out = new DefaultMp4Builder().build(movie);
            FileOutputStream fos = new FileOutputStream(job.destFileName);
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            listener.onError(ERROR_IO);
            return;
        }
        listener.onComplete();
    }
}
