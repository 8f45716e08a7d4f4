package net.video.trimmer.natives;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the native (ffmpeg) video trimmer library, which is not available. It hands the
 * work on to the served mp4parser (isoparser): each track keeps the samples that start between
 * start and end (milliseconds) and the result is written to the output MP4. Returns 0 on
 * success, -1 when the input cannot be read or the output cannot be written.
 */
public class VideoTrimmer {

    public int trim_(String inputFile, String outFile, int start, int end) {
        try {
            Movie movie = MovieCreator.build(inputFile);
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new LinkedList<Track>());
            for (Track track : tracks) {
                long timescale = track.getTrackMetaData().getTimescale();
                long time = 0;
                long first = -1;
                long last = 0;
                long[] durations = track.getSampleDurations();
                for (int i = 0; i < durations.length; i++) {
                    long ms = time * 1000 / timescale;
                    if (ms >= start && ms < end) {
                        if (first < 0) {
                            first = i;
                        }
                        last = i + 1;
                    }
                    time += durations[i];
                }
                if (first >= 0) {
                    movie.addTrack(new CroppedTrack(track, first, last));
                }
            }
            if (movie.getTracks().isEmpty()) {
                return -1;
            }
            Container out = new DefaultMp4Builder().build(movie);
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
