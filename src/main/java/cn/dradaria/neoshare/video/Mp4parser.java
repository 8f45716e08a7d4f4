/*
 * Trims an MP4 to a time range, and separately starts a video compression; each job runs on its
 * own new thread. startTrim loads the movie with mp4parser and snaps the requested start and end
 * to the sync samples of the single track that has them. It then walks every track's sample
 * durations to turn those times into sample indices, wraps each track in a CroppedTrack and writes
 * the rebuilt movie to the destination file. getDecodingTimeEntries run-length encodes sample
 * durations for both the trim walk and correctTimeToSyncSample, and getDuration sums them.
 * Listener calls happen on the worker thread, not the caller's.
 */
package cn.dradaria.neoshare.video;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.encode.VideoEncoder;
import cn.dradaria.neoshare.encode.VideoEncoderListener;
import cn.dradaria.neoshare.encode.VideoEncoderStruct;
import cn.dradaria.neoshare.share.FeedSenderManager;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 裁剪mp4视频
 */
public class Mp4parser {

    /**
     * Returns at once. The callback gets onTrimStart, then onTrimEnd on success or onTrimError if
     * any step throws, all on the new thread.
     */
    public static void startTrim(final File src, final File dst, final int startMs, final int endMs, final ITrimListener callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    callback.onTrimStart();
                    // 从源文件存放路径将视频载入Movie类
                    Movie movie = MovieCreator.build(src.getAbsolutePath());

                    // 列出所有 tracks
                    List<Track> tracks = movie.getTracks();
                    // The original track list stays in tracks while the movie is emptied, so only
                    // the cropped tracks added below end up in the output.
                    movie.setTracks(new LinkedList<Track>());
                    // Converts milliseconds to seconds, the unit every comparison below uses;
                    // startMs 1500 becomes 1.5.
                    double startTime = (double) startMs / 1000;
                    double endTime = (double) endMs / 1000;

                    boolean timeCorrected = false;
                    // Here we try to find a track that has sync samples. Since we can only
                    // start decoding
                    // at such a sample we SHOULD make sure that the start of the
                    // new fragment is exactly
                    // such a frame
                    for (Track track : tracks) {
                        // Only a track with sync samples moves the cut points. Start moves forward
                        // to the first sync sample strictly after it, and end moves back, so the
                        // kept range begins on a decodable frame. A second such track throws, and
                        // the catch turns that into onTrimError.
                        if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                            if (timeCorrected) {
                                // This exception here could be a false positive in case we have multiple tracks
                                // with sync samples at exactly the same positions.

                                throw new RuntimeException("The startTime has already been corrected" +
                                                " by another track with SyncSample. Not Supported.");
                            }
                            startTime = correctTimeToSyncSample(track, startTime, true);
                            endTime = correctTimeToSyncSample(track, endTime, false);
                            timeCorrected = true;
                        }
                    }
                    // 获取源文件的每一个track，并裁剪，将链表依次加入movie
                    for (Track track : tracks) {
                        // Times accumulate in seconds as delta / timescale. startSample ends as
                        // the last sample starting at or before startTime, and endSample as the
                        // last starting at or before endTime. Example: timescale 1000 with every
                        // delta 500 gives samples at 0, 0.5, 1.0, 1.5 and 2.0 s, so a startTime of
                        // 2.0 gives startSample 4. Either index stays -1 if no sample starts that
                        // early.
                        long currentSample = 0;
                        double currentTime = 0;
                        long startSample = -1;
                        long endSample = -1;

                        for (int i = 0; i < getDecodingTimeEntries(track).size(); i++) {
                            TimeToSampleBox.Entry entry = getDecodingTimeEntries(track).get(i);
                            for (int j = 0; j < entry.getCount(); j++) {
                                // entry.getDelta() is the amount of time the current
                                // sample covers.
                                if (currentTime <= startTime) {
                                    // current sample is still before the new starttime
                                    startSample = currentSample;
                                }
                                if (currentTime <= endTime) {
                                    // current sample is after the new start time and
                                    // still before the new endtime
                                    endSample = currentSample;
                                } else {
                                    // current sample is after the end of the cropped
                                    // video
                                    break;
                                }
                                currentTime += (double) entry.getDelta() / (double) track.getTrackMetaData().getTimescale();
                                currentSample++;
                            }
                        }
                        // Each track gets its own index pair, because tracks can have different
                        // timescales and sample durations.
                        movie.addTrack(new CroppedTrack(track, startSample, endSample));
                    }
                    // 输出裁剪后的视频文件
                    Container out = new DefaultMp4Builder().build(movie);
                    if (!dst.exists())
                        dst.createNewFile();
                    // The stream writes from the start of dst, replacing whatever an existing file
                    // held.
                    FileOutputStream fos = new FileOutputStream(dst);
                    FileChannel fc = fos.getChannel();
                    out.writeContainer(fc);

                    fc.close();
                    fos.close();
                    double[] startEndTimeArr = new double[] { startTime, endTime };
                    callback.onTrimEnd();
                } catch (Exception e) {
                    callback.onTrimError();
                    e.printStackTrace();
                }

            }
        }).start();

    }

    // The track's sample durations as time-to-sample entries (runs of equal deltas), the form in
    // which the trimming code walks them.
    private static List<TimeToSampleBox.Entry> getDecodingTimeEntries(Track track) {
        // Consecutive equal durations merge into one entry, so durations 40, 40, 40, 33 give (3,
        // 40) and (1, 33); a track with no samples gives an empty list.
        List<TimeToSampleBox.Entry> entries = new LinkedList<TimeToSampleBox.Entry>();
        TimeToSampleBox.Entry last = null;
        for (long delta : track.getSampleDurations()) {
            if (last != null && last.getDelta() == delta) {
                last.setCount(last.getCount() + 1);
            } else {
                last = new TimeToSampleBox.Entry(1, delta);
                entries.add(last);
            }
        }
        return entries;
    }

    // 获取一段视频track的长度
    protected static long getDuration(Track track) {
        // The result is in the track's timescale units, not seconds. For example, 250 samples of
        // delta 40 at timescale 1000 sum to 10000, which is 10 s.
        long duration = 0;
        for (TimeToSampleBox.Entry entry : getDecodingTimeEntries(track)) {
            duration += entry.getCount() * entry.getDelta();
        }
        return duration;
    }

    // 找到最近的同步采样，返回同步采样的时间
    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        // Holds one time per sync sample, in the same order as getSyncSamples(). The binarySearch
        // lookups require that array to be sorted ascending.
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < getDecodingTimeEntries(track).size(); i++) {
            TimeToSampleBox.Entry entry = getDecodingTimeEntries(track).get(i);
            for (int j = 0; j < entry.getCount(); j++) {
                if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                    // samples always start with 1 but we start with zero
                    // therefore +1
                    timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
                }
                currentTime += (double) entry.getDelta() / (double) track.getTrackMetaData().getTimescale();
                currentSample++;
            }
        }
        // With next true, returns the first sync time strictly greater than cutHere; with next
        // false, returns the sync time just before that one, or 0 if the first already exceeds
        // cutHere. If no sync time is greater, both modes return the last one. Example with syncs
        // at 0, 2, 4 and 6 s: cutHere 1.5 gives 2 forward and 0 backward, cutHere 5 gives 6
        // forward and 4 backward, and a cut exactly on 2 moves forward to 4.
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }
    
    /**
     * On a new thread, fills an encoder struct with rescaling on and break-point resume off, hands
     * it the listener, and registers it on the current sender info. It then calls
     * createVideoStruct before encodeVideoStruct on the same struct.
     */
    public static void compressVideo(final String src, final String dst, final int w, final int h, 
                                    		final int rotation, final VideoEncoderListener listener) {
    	new Thread(new Runnable() {

            @Override
            public void run() {
                VideoEncoder videoEncoder = new VideoEncoder();
                VideoEncoderStruct videoEncoderStruct = new VideoEncoderStruct();

                videoEncoderStruct.srcFileName = src;
                videoEncoderStruct.destFileName = dst;
                videoEncoderStruct.width = w;
                videoEncoderStruct.height = h;
                videoEncoderStruct.rescale = true;
                videoEncoderStruct.rotation = rotation;
                videoEncoderStruct.supportBreakPoint = false;
                videoEncoderStruct.videoEncoderListener = listener;
                LogUtil2.logErrorTag("video", "--------->compressVideo rotation: "+ rotation);
                FeedSenderManager.getInstance().getCurrentSenderInfo().setVideoEncoderStruct(videoEncoderStruct);
                videoEncoder.createVideoStruct(videoEncoderStruct);
                videoEncoder.encodeVideoStruct(videoEncoderStruct);
            }
        }).start();
    }

}
